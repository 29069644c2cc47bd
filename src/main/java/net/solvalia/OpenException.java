package net.solvalia;

/**
 * <p>An unchecked exception used to represent errors that occur while opening a database.
 *
 */
final class OpenException extends RuntimeException {
	private static final long serialVersionUID = 2871258339474152826L;
	
	/**
	 * Unchecked, so callers need not declare it. Only a message is kept, with no cause.
	 */
	OpenException(String msg) {
		super(msg);
	}
	
}
