package net.solvalia;

/**
 * <p>An unchecked exception used to represent errors that occur while performing mapping object to database
 * table and vice versa.
 *
 */
final class MappingException extends RuntimeException {
	private static final long serialVersionUID = -7842986074812626469L;
	
	/**
	 * Unchecked, so callers need not declare it. Only a message is kept, with no cause.
	 */
	MappingException(String msg) {
		super(msg);
	}
	
}
