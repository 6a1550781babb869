/*
 * Updates one column of a local table for the rows with the given n_mark, through
 * DatabaseHelper.update.
 */
package com.pt.dao;

import com.pt.net.DatabaseHelper;

/**
 * 按 n_mark 更新表中一列
 */
public final class TableUpdater {

	/** Sets column to value in the table's rows whose n_mark is nMark; no row is added. */
	public static void update(String table, String nMark, String column, String value) {
		DatabaseHelper.getInstance().update(table, "n_mark", nMark, column, value);
	}
}
