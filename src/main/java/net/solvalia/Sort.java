/*
 * Builds an ORDER BY clause from a chain of Sort nodes, each holding one field, its direction and
 * the column name that setColumnName gives it. asc and desc fill the head node first, then append
 * new nodes at the tail. buildOrder is called on the head once every node has its column, and
 * getSqlPart then trims the trailing comma.
 */
package net.solvalia;

/**
 * Sort class
 *
 * <pre>
 *   new Sort().desc("binding field name").asc("binding field name");
 * </pre>
 *
 * if need sort by a id, using this format:<code> new Sort().desc("id")</code>
 */
public final class Sort {
	public static final int FIRST = 0;
	public static final int MAX = Integer.MIN_VALUE;
	private String fieldName; // here is field name
	private String columnName;
	private boolean desc;
	private Sort next;
	private StringBuilder orderBy = new StringBuilder();

	public Sort asc(String fieldName) {
		if (this.fieldName == null) {
			this.fieldName = fieldName;
		} else {
			Sort sort = this;
			while (sort.next != null)
				sort = sort.next;
			sort.next = new Sort();
			sort.next.fieldName = fieldName;
		}
		return this;
	}

	public Sort desc(String fieldName) {
		if (this.fieldName == null) {
			this.fieldName = fieldName;
			this.desc = true;
		} else {
			Sort sort = this;
			while (sort.next != null)
				sort = sort.next;
			sort.next = new Sort();
			sort.next.desc = true;
			sort.next.fieldName = fieldName;
		}
		return this;
	}

	void buildOrder() {
		if (columnName != null) {
			// For example "target.id" becomes quote("target") + "." + quote("id"), so the table
			// part and id are quoted apart.
			if (columnName.endsWith(".id")) { // <- if Sort.desc("this.id") or Sort.desc("target.id") ...etc
				columnName = columnName.substring(0, columnName.lastIndexOf(".id"));
				StringBuilder cn = new StringBuilder(OpenHelper.dbType.quote(columnName));
				cn.append(".").append(OpenHelper.dbType.quote("id"));
				columnName = cn.toString();
			} else {
				columnName = OpenHelper.dbType.quote(columnName);
			}
		}

		// Each node ends its entry with a comma: desc("a").asc("b") gives quote(a) desc, quote(b),
		// with a trailing comma that getSqlPart removes.
		orderBy.append(columnName).append(desc ? " desc, " : ", ");
		if (next != null) {
			next.buildOrder();
			orderBy.append(next.orderBy);
		}
	}

	StringBuilder getSqlPart() {
		return orderBy.delete(orderBy.lastIndexOf(","), orderBy.length());
	}

	String getFieldName() {
		return fieldName;
	}

	Sort getNext() {
		return next;
	}

	void setColumnName(String columnName) {
		this.columnName = columnName;
	}
}
