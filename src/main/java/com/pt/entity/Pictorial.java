/*
 * Groups a list of article items under one nid-compared BaseType.
 */
package com.pt.entity;

import java.util.List;

public class Pictorial extends BaseType {

	public List<Listitem> piclist;
	
}
