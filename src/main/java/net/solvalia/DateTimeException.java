/*
 * An unchecked exception that holds only a message and can be built only inside this package.
 */
package net.solvalia;

final class DateTimeException extends RuntimeException {
	private static final long serialVersionUID = -1992849762420724565L;
	
	DateTimeException(String msg) {
		super(msg);
	}
	
}
