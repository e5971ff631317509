/*
 * Callback interface with one method, run when a verification finishes; it takes no arguments.
 */
package api;

public interface VerificationFinishedListener {
	void onVerificationFinished();
}
