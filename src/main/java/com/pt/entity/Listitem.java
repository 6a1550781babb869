/*
 * Adds list type, source, author and share image fields to article item data.
 */
package com.pt.entity;

/**
 * 各文章列表数据类
 */
public class Listitem extends Items {
	public String list_type = "";
	public Integer sugfrom = 0;
	public String author = "";
	
	
	public String share_image;
	
	
}
