/*
 * Common string fields of list items, all "" by default, plus getMark, which derives n_mark as a
 * name-based UUID of nid and title.
 */
package com.pt.entity;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 列表项的公共字段
 */
public class Items extends BaseType {

	public String title = "";
	public String des = "";
	public String icon = "";
	public String u_date = "";
	/** The item's mark, set by getMark(); the local tables find an item by it. */
	public String n_mark = "";
	public String other = "";
	public String other1 = "";
	public String other2 = "";
	public String show_type = "";

	/**
	 * Sets n_mark from nid and title, so the same item always gets the same mark, and returns it.
	 */
	public String getMark() {
		// The result depends only on the text; the "|" keeps nid "1" with title "23" apart from
		// nid "12" with title "3".
		n_mark = UUID.nameUUIDFromBytes((nid + "|" + title).getBytes(Charset.forName("UTF-8"))).toString();
		return n_mark;
	}
}
