/*
 * Base type for persistent objects, carrying a database id and a lifecycle status. Identity, hash
 * code and text form all derive from the id. The id may be assigned once, as a positive value;
 * after that, only the same value is accepted.
 */
package net.solvalia;

import java.io.Serializable;

/**
 * <p>An entity should extend this class.
 * <pre>
 * Example:
 * public class User extends Entity {
 * 	private String name;
 * 	private int age;
 * 	//Other fields
 * 	....
 *
 * 	//Getter's and setter's for them
 * 	...
 * }
 * </pre>
 *
 */
public abstract class Entity implements Serializable {
	private static final long serialVersionUID = 1751835412832284151L;
	
	private Integer id;
	/**
	 * New instances start TRANSIENT; only package code can change this through setStatus.
	 */
	private Status status = Status.TRANSIENT;
	
	enum Status {
		PERMANENT,
		TRANSIENT,
		DETACHED
	}

	protected Entity(){}
	
	public String toString() {
		// Gives e.g. "User[new]T" before an id exists, or "User[7]P" for a PERMANENT entity with
		// id 7.
		return new StringBuilder(getClass().getSimpleName()).append("[")
				.append(id == null? "new" : id).append("]")
				.append(status.name().charAt(0)).toString();
	}
	
	public final boolean equals(Object obj) {
		if(obj == null)
			return false;
		
		if(obj.getClass() != this.getClass())
			return false;
	
		Entity en = (Entity) obj;
		// If either side lacks an id, only the same object counts as equal; if both have ids,
		// equal int values decide.
		if(this.id == null || en.id == null) {
			if(this == en) return true;
			else return false;
		}
		
		if(this.id == null || en.id == null || this.id.intValue() != en.id.intValue())
			return false;
		
		return true;
	}
	
	public final int hashCode() {
		return id != null? id : 0;
	}
	
	public final Integer getId() {
		return id;
	}
	
	public void setId(Integer id) throws DaoException {
		if(this.id == null) {
			if(id == null || id <= 0)
				throw new DaoException(new StringBuilder("ID of entity ")
						.append(getClass().getSimpleName())
						.append(" must be positive!").toString());
			else
				this.id = id;
		} else {
			// Passing the current id again is accepted silently; null or any other value throws.
			if(!this.id.equals(id))
				throw new DaoException(new StringBuilder("Changing ID of entity ")
						.append(getClass().getSimpleName())
						.append(" from ").append(this.id)
						.append(" to ").append(id).append(" not allowed!").toString());
		}
	}
	
	public final Status getStatus() {
		return status;
	}
	
	void setStatus(Status status) {
		this.status = status;
	}
	
}
