package net.solvalia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provide select result for a table
 */
public final class ResultList implements Iterable<ResultList.Row> {
	/**
	 * Column names and count are fixed when the list is built; every Row sizes and reads its
	 * values against them.
	 */
	private String[] columnNames;
	private int columnCount;

	/**
	 * Filled by the package that builds the result; iteration goes straight over this list.
	 */
	List<Row> rows = new ArrayList<Row>();

	/**
	 * Constructor with a String array parameter
	 *
	 * @param columnNames
	 *            the result's fields names
	 */
	ResultList(String[] columnNames) {
		this.columnNames = columnNames;
		columnCount = columnNames.length;
	}

	String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Columns: {");
		for (int i = 0; i < columnCount; i++) {
			sb.append(i).append(":").append(columnNames[i]).append(", ");
		}
		// Cuts the trailing ", " after the last column, e.g. "Columns: {0:id, 1:name, " becomes
		// "Columns: {0:id, 1:name".
		sb.delete(sb.lastIndexOf(","), sb.length());
		sb.append("}, ColumnCount=").append(columnCount).append(", RowCount=").append(rows.size());
		sb.append(", use for-each to print each row.");
		return sb.toString();
	}

	/**
	 * One record of the result; values[i] belongs to columnNames[i], and a null value means the
	 * column has no value.
	 */
	public final class Row {
		private String[] values;

		/**
		 * Starts with every column null until setValues replaces the array.
		 */
		Row() {
			values = new String[columnCount];
		}

		/**
		 * Gets a boolean value from a record,if value not exists in the record will return a
		 * null.A numeric string is true when its value is at least 1.0 or at most -1.0, otherwise
		 * false; any other string is true only if it equals "true" ignoring case
		 *
		 * @param columnIndex
		 *            the column index
		 * @return a <code>Boolean</code> value or a null
		 */
		public Boolean getBoolean(int columnIndex) {
			// A negative index is what getIndex returns for a missing or null column, so it reads
			// as "no value"; an index at or past columnCount throws
			// ArrayIndexOutOfBoundsException.
			if (columnIndex >= 0) {
				if (values[columnIndex] == null) {
					return null;
				}

				try {
					// Numeric text is tried first: "2" and "-1" give true, "0" and "0.5" give
					// false.
					double v = Double.parseDouble(values[columnIndex]);
					if (v >= 1.0) {
						return true;
					} else if (v <= -1.0) {
						return true;
					} else {
						return false;
					}
				} catch (NumberFormatException e) {
					// Only non-numeric text gets here, so "yes" or "on" give false.
					return Boolean.parseBoolean(values[columnIndex]);
				}
			}
			return null;
		}

		/**
		 * Gets a boolean value from a record,if value not exists in the record will return a
		 * null.A numeric string is true when its value is at least 1.0 or at most -1.0, otherwise
		 * false; any other string is true only if it equals "true" ignoring case
		 *
		 * @param columnName
		 *            a field name which bind to an entity field
		 * @return a <code>Boolean</code> value or a null
		 */
		public Boolean getBoolean(String columnName) {
			return getBoolean(getIndex(columnName));
		}

		/**
		 * Function getInt() can get integer value from a record,if value not exists the record
		 * will return a null
		 *
		 * @param columnIndex
		 *            index of column
		 * @return integer or null
		 * @throws DaoException
		 *             if cannot parse value as int
		 */
		public Integer getInt(int columnIndex) throws DaoException {
			if (columnIndex < 0) {
				return null;
			}
			try {
				// Integer.parseInt takes no decimals or spaces, so "1.0" or " 1" become a
				// DaoException.
				return values[columnIndex] != null ? Integer.parseInt(values[columnIndex]) : null;
			} catch (NumberFormatException e) {
				throw new DaoException(e.getMessage());
			}
		}

		/**
		 * Function getInt() can get integer value from a record,if value not exists the record
		 * will return a null
		 *
		 * @param columnName
		 *            a field name which bind to an entity field
		 * @return integer or null
		 * @throws DaoException
		 *             if cannot parse value as int
		 */
		public Integer getInt(String columnName) throws DaoException {
			return getInt(getIndex(columnName));
		}

		/**
		 * Function getLong() can get long from a record,if value not exists the record will
		 * return a null
		 *
		 * @param columnIndex
		 *            index of column
		 * @return long or null
		 * @throws DaoException
		 *             - if cannot parse value as long
		 */
		public Long getLong(int columnIndex) throws DaoException {
			if (columnIndex < 0) {
				return null;
			}
			try {
				return values[columnIndex] != null ? Long.parseLong(values[columnIndex]) : null;
			} catch (NumberFormatException e) {
				throw new DaoException(e.getMessage());
			}
		}

		/**
		 * Function getLong() can get long from a record,if value not exists the record will
		 * return a null
		 *
		 * @param columnName
		 *            a field name which bind to an entity field
		 * @return long or null
		 * @throws DaoException
		 *             if cannot parse value as long
		 */
		public Long getLong(String columnName) throws DaoException {
			return getLong(getIndex(columnName));
		}

		/**
		 * Function getDouble() can get double from a record,if value not exists the record will
		 * return a null
		 *
		 * @param columnIndex
		 *            index of column
		 * @return double or null
		 * @throws DaoException
		 *             - if cannot parse value as double
		 */
		public Double getDouble(int columnIndex) throws DaoException {
			if (columnIndex < 0) {
				return null;
			}
			try {
				return values[columnIndex] != null ? Double.parseDouble(values[columnIndex]) : null;
			} catch (NumberFormatException e) {
				throw new DaoException(e.getMessage());
			}
		}

		/**
		 * Function getDouble() can get double from a record,if value not exists the record will
		 * return a null
		 *
		 * @param columnName
		 *            field name
		 * @return double or null
		 * @throws DaoException
		 *             - if cannot parse value as double
		 */
		public Double getDouble(String columnName) throws DaoException {
			return getDouble(getIndex(columnName));
		}

		/**
		 * Function getString() can get string from a record,if value not exists the record will
		 * return a null
		 *
		 * @param columnIndex
		 *            index of column
		 * @return String or null
		 */
		public String getString(int columnIndex) {
			// Unlike the numeric getters, the stored text is returned as is, without parsing.
			return columnIndex >= 0 ? values[columnIndex] : null;
		}

		/**
		 * Function getString() can get String from a record,if value not exists the record will
		 * return a null
		 *
		 * @param columnName
		 *            a field name which bind to an entity field
		 * @return String or null
		 */
		public String getString(String columnName) {
			return getString(getIndex(columnName));
		}

		/**
		 * Function getDateTime() can get a SimpleDate object from a record,if value not
		 * exists the record will return a null
		 *
		 * @param columnIndex
		 *            index of column
		 * @return SimpleDate or null
		 */
		public SimpleDate getDateTime(int columnIndex) throws DateTimeException {
			if (columnIndex < 0) {
				return null;
			}
			return values[columnIndex] != null ? new SimpleDate(values[columnIndex]) : null;
		}

		/**
		 * Function getDateTime() can get a SimpleDate object from a record,if value not
		 * exists the record will return a null
		 *
		 * @param columnName
		 *            a field name which bind to an entity field
		 * @return SimpleDate or null
		 */
		public SimpleDate getDateTime(String columnName) throws DateTimeException {
			return getDateTime(getIndex(columnName));
		}

		/**
		 * Function getEnum() can get an <code>enum</code> value from a record,if value not exists
		 * the record will return a null
		 *
		 * @param enumType
		 *            enum type
		 * @param columnIndex
		 *            index of column
		 * @return Enum or null
		 */
		public <T extends Enum<T>> T getEnum(Class<T> enumType, int columnIndex) throws DaoException {
			if (columnIndex < 0) {
				return null;
			}
			// Enum.valueOf needs the exact constant name, case included; an unknown name throws
			// IllegalArgumentException, which is not turned into a DaoException.
			return values[columnIndex] != null ? Enum.valueOf(enumType, values[columnIndex]) : null;
		}

		/**
		 * Function getEnum() can get an <code>enum</code> value from a record,if value not exists
		 * the record will return a null
		 *
		 * @param enumType
		 *            enum type
		 * @param columnName
		 *            a field name which bind to an entity field
		 * @return Enum or null
		 */
		public <T extends Enum<T>> T getEnum(Class<T> enumType, String columnName) throws DaoException {
			return getEnum(enumType, getIndex(columnName));
		}

		/**
		 * Function getCustomTypeValue() can get a custom type object from a record,if value not
		 * exists the record will return a null
		 *
		 * @param typeClass
		 *            custom class type
		 * @param columnIndex
		 *            index of column
		 * @return CustomFieldType or null
		 */
		public <T extends CustomFieldType<T>> T getCustomTypeValue(Class<T> typeClass, int columnIndex) throws DaoException {
			if (columnIndex < 0) {
				return null;
			}
			return values[columnIndex] != null ? CustomFieldType.valueOf(typeClass, values[columnIndex]) : null;
		}

		/**
		 * Function getCustomTypeValue() can get a custom type object from a record,if value not
		 * exists the record will return a null
		 *
		 * @param typeClass
		 *            custom class type
		 * @param columnName
		 *            a field name which bind to an entity field
		 * @return CustomFieldType or null
		 */
		public <T extends CustomFieldType<T>> T getCustomTypeValue(Class<T> typeClass, String columnName) throws DaoException {
			return getCustomTypeValue(typeClass, getIndex(columnName));
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("Row: {");
			for (int i = 0; i < columnCount; i++) {
				sb.append(i).append(":").append(columnNames[i]).append("=");
				sb.append(values[i]).append(", ");
			}
			sb.delete(sb.lastIndexOf(","), sb.length());
			sb.append("}");
			return sb.toString();
		}

		/**
		 * Matches names ignoring case, but skips columns whose value is null, so a null column
		 * gives -1 just like an unknown name. With duplicate names the first non-null one wins. A
		 * null columnName throws NullPointerException.
		 */
		private int getIndex(String columnName) {
			for (int i = 0; i < columnNames.length; i++) {
				if (columnName.equalsIgnoreCase(columnNames[i]) && values[i] != null) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Set the values
		 *
		 * @param values
		 *            values
		 */
		void setValues(String[] values) {
			// Stores the given array itself, so later writes such as setNull change the caller's
			// array too.
			this.values = values;
		}

		/**
		 * Set values[i] to null
		 *
		 * @param columnName
		 *            ColumnName
		 */
		void setNull(String columnName) {
			// A column that is already null is not found, so this does nothing for it.
			int index = getIndex(columnName);
			if (index >= 0) {
				values[index] = null;
			}
		}
	} // class
}
