/*
 * Holds SQL text with ? placeholders, the value for each placeholder in phs, and in pos the offset
 * of each ? in the text, kept sorted so the i-th offset pairs with the i-th value. Every edit that
 * moves text shifts the offsets after it. toSql rebuilds literal SQL by putting Dao.checkValue of
 * each value where its ? stands.
 */
package net.solvalia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Stmt {
	private StringBuilder psql;
	List<Serializable> phs;
	private List<Integer> pos;

	Stmt() {
		phs = new ArrayList<>();
		pos = new ArrayList<>();
		psql = new StringBuilder();
	}

	Stmt(CharSequence s) {
		phs = new ArrayList<>();
		pos = new ArrayList<>();
		psql = new StringBuilder(s);
	}

	Stmt(Stmt stmt) {
		phs = new ArrayList<>(stmt.phs);
		pos = new ArrayList<>(stmt.pos);
		psql = new StringBuilder(stmt.psql);
	}

	String toPsql() {
		return psql.toString();
	}

	String toSql() {
		StringBuilder sql = new StringBuilder();
		Integer po = 0;
		// For "a=? and b=?" with pos [2, 10], each slice ends at a ? and the next starts one past
		// it.
		for (int i = 0; i < pos.size(); i++) {
			Integer p = pos.get(i);
			String s = psql.substring(po, p);
			sql.append(s).append(Dao.checkValue(phs.get(i)));
			po = p + 1;
		}
		sql.append(psql.substring(po, psql.length()));
		return sql.toString();
	}

	Stmt append(CharSequence s) {
		psql.append(s);
		return this;
	}

	Stmt append(Stmt stmt) {
		phs.addAll(stmt.phs);
		int len = psql.length();
		for (Integer po : stmt.pos) {
			pos.add(po + len);
		}
		psql.append(stmt.psql);
		return this;
	}

	Stmt delLast(CharSequence c) {
		psql.delete(psql.lastIndexOf(c.toString()), psql.length());
		return this;
	}

	Stmt insert(int po, CharSequence s) {
		int len = s.length();
		for (int i = 0; i < pos.size(); i++) {
			Integer p = pos.get(i);
			if (po <= p) {
				pos.set(i, p + len);
			}
		}
		psql.insert(po, s);
		return this;
	}

	Stmt insert(int po, Stmt stmt) {
		int inspo = 0;
		int len = stmt.length();
		// inspo counts the placeholders before po, so the inserted values go in at that index and
		// stay in the same order as the sorted offsets.
		for (int i = 0; i < pos.size(); i++) {
			Integer p = pos.get(i);
			if (po <= p) {
				pos.set(i, p + len);
			} else {
				inspo++;
			}
		}

		for (Serializable ph : stmt.phs) {
			phs.add(inspo++, ph);
		}
		for (Integer p : stmt.pos) {
			pos.add(p + po);
		}
		Collections.sort(pos);
		psql.insert(po, stmt.psql);
		return this;
	}

	Stmt set(Serializable value) {
		phs.add(value);
		pos.add(psql.length());
		psql.append("?");
		return this;
	}

	Stmt replace(int po1, int po2, CharSequence s) {
		// Offsets at or after po1 move by the change in length; replacing 3 characters with 5 adds
		// 2.
		int len = s.length() - (po2 - po1);
		for (int i = 0; i < pos.size(); i++) {
			Integer p = pos.get(i);
			if (po1 <= p) {
				pos.set(i, p + len);
			}
		}
		psql.replace(po1, po2, s.toString());
		return this;
	}

	int length() {
		return psql.length();
	}

	boolean isEmpty() {
		if (length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove the leading whitespace of the sql stmt
	 *
	 * @return Stmt
	 */
	Stmt trim() {
		String s = psql.toString().trim();
		// Only leading whitespace is cut: off is its length and is taken off every offset. An
		// empty or all-blank text makes charAt(0) throw.
		int off = psql.indexOf(String.valueOf(s.charAt(0)));
		if (off > 0) {
			psql.replace(0, off, "");
			for (int i = 0; i < pos.size(); i++) {
				pos.set(i, pos.get(i) - off);
			}
			return this;
		} else {
			return this;
		}
	}
}
