/*
 * Stand-in for xUtils 2's Selector (the library is not served by any registry here):
 * which rows of a bean's table to read, in what order, and how many.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

	private final Class<?> type;
	private String where = "";
	private final List<String> args = new ArrayList<String>();
	private String orderBy;
	private int limit;

	private Selector(Class<?> type) {
		this.type = type;
	}

	public static Selector from(Class<?> type) {
		return new Selector(type);
	}

	public Selector where(WhereBuilder wb) {
		where = "(" + wb.getSql() + ")";
		args.clear();
		args.addAll(wb.getArgs());
		return this;
	}

	public Selector or(WhereBuilder wb) {
		where = where.isEmpty() ? "(" + wb.getSql() + ")" : where + " OR (" + wb.getSql() + ")";
		args.addAll(wb.getArgs());
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy = "\"" + column + "\"" + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getType() {
		return type;
	}

	public String getWhere() {
		return where.isEmpty() ? null : where;
	}

	public String[] getArgs() {
		return args.toArray(new String[0]);
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getLimit() {
		return limit > 0 ? String.valueOf(limit) : null;
	}
}
