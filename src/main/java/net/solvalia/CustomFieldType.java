package net.solvalia;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * <p>Custom type for entity fields.
 * <p>Use and only use custom field types which extend this class in your entity classes, once you decided to keep the
 * mechanism of this library.
 * <p><strong>NOTE: These rules must be obeyed:</strong>
 * <ul><li>Keep the name of the methods toFieldValue and toText and their return types unchanged. Specially, be aware to
 *	return a new instance of the subclass in the method toFieldValue.
 *	<li>Write out the correct parsing and composing operations in the two methods.
 * </ul>
 *
 * @param <T> The identity of the custom type.
 */
public abstract class CustomFieldType<T extends CustomFieldType<T>> implements Serializable {
	private static final long serialVersionUID = -768482766627916659L;

	/**
	 * valueOf creates instances with newInstance, so every subclass needs an accessible
	 * no-argument constructor.
	 */
	protected CustomFieldType() {}
	
	/**
	 * Provides the conversion to {@code String}. This method will be invoked by {@code toString()}.
	 * 
	 * @return Textual expression of the value.
	 */
	public abstract String toText();
	
	/**
	 * Creates an instance from the specified {@code String}.
	 *
	 * @param text A value for the field of this type;
	 *This param's value must be the same as {@code toText()}'s returned value.
	 */
	public abstract T toFieldValue(String text);
	
	/**
	 * Returns an instance of the specified type {@code T}.
	 * This method is equivalent to the source below, invoked reflectively:
	 * 	<code>typeClass x = typeClass.newInstance();
	 *	return x.toFieldValue(text);</code>
	 *
	 * @throws DaoException Caused by {@code ReflectiveOperationException}.
	 */
	static <T extends CustomFieldType<T>> T valueOf(Class<T> typeClass, String text) {
		try {
			// getMethod finds only a public toFieldValue(String). The new instance serves only as
			// the receiver.
			Method toFieldValueMethod = typeClass.getMethod("toFieldValue", String.class);
			T receiver = typeClass.newInstance();
			return (T) toFieldValueMethod.invoke(receiver, text);
		} catch(ReflectiveOperationException ex) {
			// An exception thrown inside toFieldValue arrives wrapped, so its cause's message is
			// used. Only the message survives, and the stack trace is lost.
			Throwable cause = ex.getCause() != null? ex.getCause() : ex;
			throw new DaoException(cause.getMessage());
		}
	}
	
	public String toString() {
		return toText();
	}
	
	public final boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		
		T cft = (T) obj;		
		// Equal only for the same class with equal non-null toText. Two distinct objects whose
		// text is null are unequal, and hashCode gives 0 for them.
		return toText() != null && toText().equals(cft.toText())? true : false;
	}
	
	public final int hashCode() {
		return toText() != null? toText().hashCode() : 0;
	}
	
}
