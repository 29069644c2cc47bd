/*
 * Builds SQL where-clause conditions as a tree. Static factories create atom conditions over an
 * entity field, and and, or and not wrap existing conditions in Link nodes without changing them.
 * Each atom expects a column name through setColumnName before rendering. buildSqlPart then walks
 * the tree depth-first, quoting columns via OpenHelper.dbType and writing operators as text and
 * values through Stmt.set into each node's Stmt. Conditions from raw skip this and keep the text
 * given at construction.
 */
package net.solvalia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A criteria for querying data from persistence layer.
 * <pre>
 * For example,
 * eq("name", "Tom")
 *	--For the search having field 'name' equal to 'Tom'
 * gt("age", 18)
 *	--For the search having field 'age' bigger than the value '18'
 *
 * They may be combined into a larger criteria
 * gt("age", 18).and(eq("name", "Tom"))
 * eq("name", "Tom").or(ge("price", 18.8).and(lt("price", 99)))
 * </pre>
 * 
 */
public class Cri {
	/**
	 * Operator codes for atom nodes. Link reuses the numbers 1 to 3 for AND, OR and NOT, which
	 * does no harm because buildSqlPart picks its path by class, not by code.
	 */
	static final int EQ = 1;	//=
	static final int NE = 2;	//<>
	static final int LT = 3;	//<
	static final int LE = 4;	//<=
	static final int GT = 5;	//>
	static final int GE = 6;	//>=
	static final int BT = 7;	//between
	static final int NB = 8;	//not between
	static final int LK = 9;	//like
	static final int IN = 10;
	static final int NI = 11;	//not in
	static final int RAW = 12;
	
	private int type;
	//Atom Criteria
	private String fieldName;
	private String columnName;
	private Serializable value1;
	private Serializable value2;
	private Set<? extends Serializable> values;
	private Fuzzy fuzzy;
	
	/**
	 * When set, eq and ne render as like and not like instead of = and <>.
	 */
	transient boolean bigText;
	/**
	 * Holds this node's rendered condition. raw fills it at construction and atoms fill it during
	 * buildAtom, while Link replaces it with a fresh Stmt on each build.
	 */
	private Stmt sqlPart = new Stmt();
	
	private Cri() {}
	
	/**
	 * Chains nest to the left: a.and(b).and(c) renders as ((a and b) and c).
	 */
	public final Cri and(Cri c) {
		return new Link(this, Link.AND, c);
	}
	
	/**
	 * Note that the original criteria remains unchanged; a new criteria linking both is returned.
	 *
	 */
	public final Cri or(Cri c) {
		return new Link(this, Link.OR, c);
	}
	
	/**
	 * NOT keeps only cri1; cri2 stays null, which is why buildLink guards the second operand.
	 */
	public final Cri not() {
		return new Link(this, Link.NOT, null);
	}
	
	//The combinations of atom criterias
	final class Link extends Cri {
		static final int AND = 1;
		static final int OR = 2;
		static final int NOT = 3;
		private Cri cri1;
		private Cri cri2;
		
		private Link(Cri cri1, int linkType, Cri cri2) {
			this.cri1 = cri1;
			super.type = linkType;
			this.cri2 = cri2;
		}
		
		Cri getCri1() {
			return cri1;
		}
		
		Cri getCri2() {
			return cri2;
		}
	}
	
	//--------------------------------------------------------------------------------------------- Atom Methods
	/**
	 * name=value
	 */
	public static final Cri eq(String fieldName, Serializable value) {
		Cri c = new Cri();
		c.type = EQ;
		c.fieldName = fieldName;
		c.value1 = value;
		
		return c;
	}
	
	public static final Cri ne(String fieldName, Serializable value) {
		Cri c = new Cri();
		c.type = NE;
		c.fieldName = fieldName;
		c.value1 = value;
		
		return c;
	}
	
	public static final Cri lt(String fieldName, Comparable<?> value) {
		Cri c = new Cri();
		c.type = LT;
		c.fieldName = fieldName;
		c.value1 = (Serializable) value;
		
		return c;
	}
	
	public static final Cri le(String fieldName, Comparable<?> value) {
		Cri c = new Cri();
		c.type = LE;
		c.fieldName = fieldName;
		c.value1 = (Serializable) value;
		
		return c;
	}
	
	public static final Cri gt(String fieldName, Comparable<?> value) {
		Cri c = new Cri();
		c.type = GT;
		c.fieldName = fieldName;
		c.value1 = (Serializable) value;
		
		return c;
	}
	
	public static final Cri ge(String fieldName, Comparable<?> value) {
		Cri c = new Cri();
		c.type = GE;
		c.fieldName = fieldName;
		c.value1 = (Serializable) value;
		
		return c;
	}
	
	/**
	 * name between lowerBound and upperBound
	 */
	public static final Cri bt(String fieldName, Comparable<?> value1, Comparable<?> value2) {
		Cri c = new Cri();
		c.type = BT;
		c.fieldName = fieldName;
		c.value1 = (Serializable) value1;
		c.value2 = (Serializable) value2;
		
		return c;
	}
	
	public static final Cri nb(String fieldName, Comparable<?> value1, Comparable<?> value2) {
		Cri c = new Cri();
		c.type = NB;
		c.fieldName = fieldName;
		c.value1 = (Serializable) value1;
		c.value2 = (Serializable) value2;
		
		return c;
	}
	
	/**
	 * name like value
	 */
	public static final Cri lk(Fuzzy fuzzy) {
		Cri c = new Cri();
		c.type = LK;
		c.fuzzy = fuzzy;
		c.fieldName = fuzzy.getFieldName();
		
		return c;
	}
	 
	/**
	 * Values are copied into a HashSet, so duplicates collapse. The order of the rendered in-list
	 * follows the set's iteration order, not the argument order.
	 */
	public static final Cri in(String fieldName, Serializable... values) {
		Set<Serializable> set = new HashSet<Serializable>();
		Collections.addAll(set, values);
		return in(fieldName, set);
	}
	
	public static final Cri in(String fieldName, Set<? extends Serializable> values) {
		Cri c = new Cri();
		c.type = IN;
		c.fieldName = fieldName;
		c.values = values;
		
		return c;
	}

	public static final Cri ni(String fieldName, Serializable... values) {
		Set<Serializable> set = new HashSet<Serializable>();
		Collections.addAll(set, values);
		return ni(fieldName, set);
	}
	
	public static final Cri ni(String fieldName, Set<? extends Serializable> values) {
		Cri c = new Cri();
		c.type = NI;
		c.fieldName = fieldName;
		c.values = values;
		
		return c;
	}
	
	/**
	 * Note that using this method should be cautious, unless you know exactly what you are doing.
	 * The criteria passed to this method is expected as just a condition expression.
	 *
	 */
	public static final Cri raw(String rawCri) {
		Cri c = new Cri();
		c.type = RAW;
		// The parentheses keep the raw text as one unit when it is later joined with and or or.
		// buildAtom has no case for RAW, so this text is used unchanged.
		c.sqlPart.append("(").append(rawCri.trim()).append(")");
		
		return c;
	}
	
	//--------------------------------------------------------------------------------------------- Util Methods
	/**
	 * <p>Creates a Cri, using the information in the specified field-value map.
	 *
	 */
	public static final Cri fromFields(Map<String, Serializable> map) {
		Cri cri = null;
		if(map == null || map.isEmpty())
			Logger.warning("DAO", "No field map.");
		else {
			// Conditions are and-ed in the map's iteration order; e.g. {name=Tom, age=18} gives
			// (name = Tom and age = 18). A null or empty map logs a warning and returns null.
			List<Map.Entry<String, Serializable>> list = new ArrayList<Map.Entry<String, Serializable>>(map.entrySet());
			Map.Entry<String, Serializable> entry = list.get(0);
			cri = eq(entry.getKey(), entry.getValue());
			
			for(int i=1; i<list.size(); i++)
				cri = cri.and(eq(list.get(i).getKey(), list.get(i).getValue()));
		}
		
		return cri;
	}
	
	/**
	 * <p>Creates a Cri, using the information in the specified fuzzies. If only one Fuzzy is specified,
	 * it returns the result Cri of {@code lk()} of that Fuzzy, or it returns the result Cri using 'and' to
	 * conject them. Null fuzzies are skipped.
	 *
	 */
	public static final Cri fromFuzzies(Fuzzy... fuzzies) {
		Cri cri = null;
		if(fuzzies != null) {
			int i;
			// The first loop finds the first non-null fuzzy to start the chain, and the second
			// resumes just after it, so nulls anywhere are skipped. If every entry is null, i ends
			// past the last index, the second loop does not run, and cri stays null.
			for(i=0; i<fuzzies.length; i++)
				if(fuzzies[i] != null) {
					cri = lk(fuzzies[i]);
					break;
				}
			for(i++; i<fuzzies.length; i++)
				if(fuzzies[i] != null)
					cri = cri.and(lk(fuzzies[i]));
		}
		
		if(cri == null)
			Logger.warning("DAO", "Nothing fuzzy.");
		return cri;
	}
	
	//--------------------------------------------------------------------------------------------- For Query Execution
	void buildSqlPart() {
		// Call this on the root only after column names are set on the atoms; Link nodes recurse
		// into their operands.
		if(this instanceof Link)
			buildLink();
		else
			buildAtom();
	}

	private void buildAtom() {
		// A name ending in ".id" is split so the prefix and id are quoted separately, e.g.
		// "owner.id" becomes quote("owner") + "." + quote("id"). Any other name is quoted whole.
		// The quoted result overwrites columnName itself.
		if(columnName != null) {
			StringBuilder column = new StringBuilder();
			if(columnName.endsWith(".id")) {
				columnName = columnName.substring(0, columnName.lastIndexOf(".id"));
				column.append(OpenHelper.dbType.quote(columnName)).append(".")
						.append(OpenHelper.dbType.quote("id"));
				columnName = column.toString();
			} else
				columnName = OpenHelper.dbType.quote(columnName);
		}
		switch(type) {
			case EQ: {
				// A null value becomes is null, so eq(f, null) never compares with = against a
				// null parameter.
				if(value1 != null)
					sqlPart.append(columnName)
							.append(bigText? " like " : "=").set(value1);
				else
					sqlPart.append(columnName).append(" is null");
				break;
			}
			case NE: {
				if(value1 != null)
					sqlPart.append(columnName)
							.append(bigText? " not like " : "<>").set(value1);
				else
					sqlPart.append(columnName).append(" is not null");
				break;
			}
			case LT: {
				sqlPart.append(columnName).append("<").set(value1);
				break;
			}
			case LE: {
				sqlPart.append(columnName).append("<=").set(value1);
				break;
			}
			case GT: {
				sqlPart.append(columnName).append(">").set(value1);
				break;
			}
			case GE: {
				sqlPart.append(columnName).append(">=").set(value1);
				break;
			}
			case BT: {
				sqlPart.append(columnName)
						.append(" between ").set(value1)
						.append(" and ").set(value2);
				break;
			}
			case NB: {
				sqlPart.append(columnName)
						.append(" not between ").set(value1)
						.append(" and ").set(value2);
				break;
			}
			case LK: {
				// The like text comes from the Fuzzy's own sqlPart, which must already have been
				// built with its column name.
				sqlPart.append(fuzzy.getSqlPart());
				break;
			}	
			case IN: {
				// An empty set renders as the always-false 0=1, because an empty in () list is not
				// valid SQL.
				if(values.isEmpty())
					sqlPart.append("0=1");
				else {
					sqlPart.append(columnName).append(" in (");
					// Each value is followed by ", ", and delLast(",") is applied before ")"
					// closes the list.
					for(Serializable v : values)
						sqlPart.set(v).append(", ");
					sqlPart.delLast(",").append(")");
				}
				break;
			}
			case NI: {
				// An empty exclusion list excludes nothing, so it renders as the always-true 1=1.
				if(values.isEmpty())
					sqlPart.append("1=1");
				else {
					sqlPart.append(columnName).append(" not in (");
					for(Serializable v : values)
						sqlPart.set(v).append(", ");
					sqlPart.delLast(",").append(")");
				}
				break;
			}
		}
	}
	
	private void buildLink() {
		// A fresh Stmt keeps repeated builds from stacking text on top of an earlier rendering.
		sqlPart = new Stmt();
		Link link = (Link)this;
		// Operands are built before this node so their sqlPart is ready to embed; the recursion
		// renders the whole subtree.
		link.cri1.buildSqlPart();
		if(link.cri2 != null)
			link.cri2.buildSqlPart();
		
		switch(type) {
			case Link.AND: {
				sqlPart.append("(").append(link.cri1.sqlPart)
						.append(" and ").append(link.cri2.sqlPart)
						.append(")");
				break;
			}
			case Link.OR: {
				sqlPart.append("(").append(link.cri1.sqlPart)
						.append(" or ").append(link.cri2.sqlPart)
						.append(")");
				break;
			}
			case Link.NOT: {
				// The operand is not wrapped again. A link already carries parentheses, e.g. not
				// (a and b), while an atom gives not <col>=v.
				sqlPart.append("not ").append(link.cri1.sqlPart);
				break;
			}
		}
	}
	
	Stmt getSqlPart() {
		return sqlPart;
	}
	
	int getType(){
		return type;
	}
	
	/**
	 * RAW and the link codes have no name here and yield null.
	 */
	String getTypeName(){
		switch(type){
		case EQ: return "EQ";
		case NE: return "NE";
		case LT: return "LT";
		case LE: return "LE";
		case GT: return "GT";
		case GE: return "GE";
		case BT: return "BT";
		case NB: return "NB";
		case LK: return "LK";
		case IN: return "IN";
		case NI: return "NI";
		default: return null;
		}
	}
	
	String getFieldName() {
		return fieldName;
	}
	
	void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	Serializable getValue1() {
		return value1;
	}
	
	void setValue1(Serializable value1) {
		this.value1 = value1;
	}
	
	Serializable getValue2() {
		return value2;
	}

	void setValue2(Serializable value2) {
		this.value2 = value2;
	}
	
	Set<? extends Serializable> getValues() {
		return values;
	}

	void setValues(Set<? extends Serializable> values) {
		this.values = values;
	}
	
	Fuzzy getFuzzy() {
		return fuzzy;
	}
	
}
