package net.solvalia;

/**
 * A Fuzzy object represents a fuzzy query, in which can only exist strings, for a particular field.
 */
public final class Fuzzy {
	public static final MatchMode MATCH_START = MatchMode.START;
	public static final MatchMode MATCH_END = MatchMode.END;
	public static final MatchMode MATCH_ANYWHERE = MatchMode.ANYWHERE;
	
	/**
	 * Null means fuzzyValue is used as given, so the caller supplies any wildcards.
	 */
	private MatchMode matchMode;
	private Stmt sqlPart = new Stmt();
	private String fieldName;
	private String columnName;
	private String fuzzyValue;
	
	private Fuzzy(String fieldName, String fuzzyValue, MatchMode mode) {
		this.fieldName = fieldName;
		this.fuzzyValue = fuzzyValue;
		this.matchMode = mode;
	}
	
	/**
	 * Creates a fuzzy string that can be referred in a fuzzy query, corresponding to a field of an entity.
	 *
	 * @param fieldName Name of the particular field in an entity class
	 * @param rawFuzzyValue Raw fuzzy string
	 */
	public static Fuzzy of(String fieldName, String rawFuzzyValue) {
		return of(fieldName, rawFuzzyValue, null);
	}
	
	/**
	 * Creates a fuzzy string that can be referred in a fuzzy query, corresponding to a field of an entity.
	 *
	 * @param fieldName Name of the particular field in an entity class
	 * @param fuzzyValue Raw fuzzy string
	 * @param matchMode One of the values in {@code MatchMode}; null is OK, but in this case {@code fuzzyValue} must
	 *include the wildcard chars such as '%'.
	 */
	public static Fuzzy of(String fieldName, String fuzzyValue, MatchMode matchMode) {
		return new Fuzzy(fieldName, fuzzyValue, matchMode);
	}
	
	void buildSqlPart() {
		// columnName must be set first. This appends without clearing, so it is built once.
		sqlPart.append(OpenHelper.dbType.quote(columnName)).append(" like ");
		// A null value becomes an empty pattern, which with ANYWHERE yields "%%".
		StringBuilder value = new StringBuilder(fuzzyValue == null? "" : fuzzyValue);
		
		// For "tom": START gives "tom%", END gives "%tom", and ANYWHERE gives "%tom%".
		if(matchMode != null)
			switch(matchMode) {
			case START:
				value.append("%"); break;
			case END:
				value.insert(0, "%"); break;
			case ANYWHERE:
				value.insert(0, "%").append("%"); break;
			}
		// The pattern goes through set, as Cri values do, rather than through append.
		sqlPart.set(value.toString());
	}
	
	Stmt getSqlPart() {
		return sqlPart;
	}
	
	String getFieldName() {
		return fieldName;
	}
	
	void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	/**
	 * <p>Enumerates the modes for matching string fuzzy.
	 * <p>{@code MatchMode.START} means using fuzzy query of the pattern {@code 'rawFuzzyValue%'}; and {@code
	 * MatchMode.END} the pattern &#39;%rawFuzzyValue&#39;; and {@code MatchMode.ANYWHERE} the pattern
	 * &#39;%rawFuzzyValue%&#39;
	 *
	 */
	private enum MatchMode{
		START, END, ANYWHERE
	}
	
}
