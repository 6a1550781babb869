/*
 * Result of a parsed list response: list holds the items, obj an optional head item or list, and
 * headtype and loadmorestate carry the parser's flags.
 */
package com.pt.entity;

import java.util.ArrayList;
import java.util.List;

public class Data<T> extends Entity {

	public String date;
	public Object obj;
	public Object obj1;
	public int type = 1;
	public List list = new ArrayList();
	public int headtype = -1;
	//0 为单个 head，2 为轮播
	public int loadmorestate = 1;
	//是否有加载下一页
}
