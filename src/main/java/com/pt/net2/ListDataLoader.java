/*
 * Reads one page of favourite items from the local table listitemfa through the shared
 * DatabaseHelper and wraps the rows in a Data object for list screens.
 */
package com.pt.net2;

import com.pt.entity.Data;
import com.pt.entity.Listitem;
import com.pt.net.DatabaseHelper;

import java.util.Collections;
import java.util.List;

/**
 * 从本地收藏表 listitemfa 读取一页
 */
public final class ListDataLoader {

	/** Rows offset..offset+count-1 whose show_type matches, last stored first. */
	public static Data<Listitem> loadPage(String showType, int offset, int count) {
		Data<Listitem> data = new Data<Listitem>();
		List<Listitem> list = DatabaseHelper.getInstance().query("listitemfa", Listitem.class, "show_type=?",
				new String[] { showType }, offset, count);
		// The reversal acts only within the fetched page. With offset 0 and count 10, the rows
		// come back as 9..0, and the next page is reversed on its own.
		Collections.reverse(list);
		data.list = list;
		return data;
	}
}
