/*
 * Describes one SQL aggregate call (count, sum, avg, max or min) over a single entity field, along
 * with the Java type its result should be read as. Static factories fix the kind, field name,
 * distinct flag and result type, since the constructor is private. The column name is supplied
 * later through setColumnName. buildSqlPart then renders the quoted SQL text into sqlPart, which
 * getSqlPart exposes to the caller.
 */
package net.solvalia;

/**
 * <p>A aggregation of a table's a column.
 * The methods whose name starts with 'aggr' can accept an instance of this class while performing field aggregations.
 * <p>Actually a Aggr object is actual aggregation of a column in a DB table, like count(a_column), sum(another_column),
 * max(one_more_column), etc.
 *
 * @param <T> Result type: Integer, Long, Double, String and SimpleDate.
 */
public final class Aggr<T extends Comparable<?>> {
	/**
	 * Kind codes stored in type; both getTypeName and buildSqlPart switch on these values, and any
	 * other value yields null or no SQL at all.
	 */
	static final int COUNT = 0;
	static final int SUM = 1;
	static final int AVG = 2;
	static final int MAX = 3;
	static final int MIN = 4;
	
	/**
	 * Receives the rendered aggregate text; buildSqlPart appends to it rather than replacing it.
	 */
	private StringBuilder sqlPart = new StringBuilder();
	
	private boolean distinct;
	private String fieldName;
	private String columnName;
	private int type;
	private Class<T> resultType;
	
	private Aggr(String fieldName, int type) {
		this.fieldName = fieldName;
		this.type = type;
	}
	
	/**
	 * {@code count(*)}
	 */
	public static final Aggr<Integer> count() {
		// A null field name is what makes buildSqlPart emit count(*) instead of count(column).
		return count(null, false);
	}
	
	/**
	 * {@code count([distinct ]name)}
	 */
	public static final Aggr<Integer> count(String fieldName, boolean distinct) {
		Aggr<Integer> ai = new Aggr<Integer>(fieldName, COUNT);
		ai.distinct = distinct;
		ai.resultType = Integer.class;
		return ai;
	}
	
	/**
	 * {@code sum([distinct ]name)}
	 */
	public static final Aggr<Double> sum(String fieldName, boolean distinct) {
		Aggr<Double> ad = new Aggr<Double>(fieldName, SUM);
		ad.distinct = distinct;
		ad.resultType = Double.class;
		return ad;
	}
	
	/**
	 * {@code avg([distinct ]name)}
	 */
	public static final Aggr<Double> avg(String fieldName, boolean distinct) {
		Aggr<Double> ad = new Aggr<Double>(fieldName, AVG);
		ad.distinct = distinct;
		ad.resultType = Double.class;
		return ad;
	}
	
	/**
	 * The max and min factories leave distinct false; buildSqlPart never writes distinct for these
	 * two kinds anyway.
	 */
	public static final Aggr<Integer> maxInt(String fieldName) {
		Aggr<Integer> ai = new Aggr<Integer>(fieldName, MAX);
		ai.resultType = Integer.class;
		return ai;
	}
	
	public static final Aggr<Long> maxLong(String fieldName) {
		Aggr<Long> al = new Aggr<Long>(fieldName, MAX);
		al.resultType = Long.class;
		return al;
	}
	
	public static final Aggr<Double> maxDouble(String fieldName) {
		Aggr<Double> ad = new Aggr<Double>(fieldName, MAX);
		ad.resultType = Double.class;
		return ad;
	}
	
	public static final Aggr<String> maxString(String fieldName) {
		Aggr<String> as = new Aggr<String>(fieldName, MAX);
		as.resultType = String.class;
		return as;
	}
	
	public static final Aggr<SimpleDate> maxDatetime(String fieldName) {
		Aggr<SimpleDate> asd = new Aggr<SimpleDate>(fieldName, MAX);
		asd.resultType = SimpleDate.class;
		return asd;
	}
	
	public static final Aggr<Integer> minInt(String fieldName) {
		Aggr<Integer> ai = new Aggr<Integer>(fieldName, MIN);
		ai.resultType = Integer.class;
		return ai;
	}
	
	public static final Aggr<Long> minLong(String fieldName) {
		Aggr<Long> al = new Aggr<Long>(fieldName, MIN);
		al.resultType = Long.class;
		return al;
	}
	
	public static final Aggr<Double> minDouble(String fieldName) {
		Aggr<Double> ad = new Aggr<Double>(fieldName, MIN);
		ad.resultType = Double.class;
		return ad;
	}
	
	public static final Aggr<String> minString(String fieldName) {
		Aggr<String> as = new Aggr<String>(fieldName, MIN);
		as.resultType = String.class;
		return as;
	}
	
	public static final Aggr<SimpleDate> minDatetime(String fieldName) {
		Aggr<SimpleDate> asd = new Aggr<SimpleDate>(fieldName, MIN);
		asd.resultType = SimpleDate.class;
		return asd;
	}

	StringBuilder getSqlPart() {
		return sqlPart;
	}
	
	String getFieldName() {
		return fieldName;
	}
	
	void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	int getType() {
		return type;
	}

	String getTypeName() {
		switch(type) {
		case COUNT: return "COUNT";
		case SUM: return "SUM";
		case AVG: return "AVG";
		case MAX: return "MAX";
		case MIN: return "MIN";
		default: return null;
		}
	}
	
	Class<T> getResultType() {
		return resultType;
	}
	
	/**
	 * Quotes the column through OpenHelper.dbType. A dotted name is split so each side is quoted
	 * separately, e.g. "t.price" becomes quote("t") + "." + quote("price"). If no column name was
	 * set, the column text stays empty.
	 */
	void buildSqlPart() {
		StringBuilder column = new StringBuilder();
		if(columnName != null) {
			if(columnName.contains(".")){
				String[] ss = columnName.split("[.]");
				column.append(OpenHelper.dbType.quote(ss[0])).append(".")
						.append(OpenHelper.dbType.quote(ss[1]));
			} else column.append(OpenHelper.dbType.quote(columnName));
		}

		switch(type) {
			case COUNT: {
				// Count tests fieldName, not columnName: count() yields count(*), while
				// count("age", true) yields count(distinct <quoted column>).
				if(fieldName == null)
					sqlPart.append("count(*)");
				else
					sqlPart.append("count(")
							.append(distinct? "distinct " : "")
							.append(column)
							.append(")");
				break;
			}
			case SUM: {
				// Sum and avg honour the distinct flag, giving for example sum(distinct <column>).
				sqlPart.append("sum(")
						.append(distinct? "distinct " : "")
						.append(column)
						.append(")");
				break;
			}
			case AVG: {
				sqlPart.append("avg(")
						.append(distinct? "distinct " : "")
						.append(column)
						.append(")");
				break;
			}
			case MAX: {
				sqlPart.append("max(")
						.append(column)
						.append(")");
				break;
			}
			case MIN: {
				sqlPart.append("min(")
						.append(column)
						.append(")");
				break;
			}
		}
	}
	
}
