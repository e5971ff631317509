/*
 * A one-method callback taking a result flag and an error text.
 */
package listeners;

public interface SetupFinishedListener {
	void onSetupFinished(Boolean result, String error);
}
