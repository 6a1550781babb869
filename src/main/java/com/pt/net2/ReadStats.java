/*
 * Writes one column value for the row keyed by nMark through TableUpdater.
 */
package com.pt.net2;

import com.pt.dao.TableUpdater;

/**
 * 记录文章阅读信息（写入本地表）
 */
public final class ReadStats {

	public static void report(String table, String nMark, String column, String value) {
		TableUpdater.update(table, nMark, column, value);
	}
}
