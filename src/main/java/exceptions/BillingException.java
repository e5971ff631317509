/*
 * A checked exception that carries only a message, handed to Exception.
 */
package exceptions;

public class BillingException extends Exception {
	public BillingException(String message) {
		super(message);
	}
}
