package net.solvalia;

/**
 * <p>An unchecked exception used to represent every errors that occur while performing DB operations and managing POJO entities.
 *
 */
final class DaoException extends RuntimeException {
	private static final long serialVersionUID = -1622334234957414440L;
	
	/**
	 * Unchecked, so callers need not declare it. Only a message is kept, with no cause.
	 */
	DaoException(String msg) {
		super(msg);
	}
	
}
