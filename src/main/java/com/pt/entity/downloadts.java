/*
 * Holds two texts plus a count and a length, all public.
 */
package com.pt.entity;

public class downloadts extends Entity {

	public String text1;

	public String text2;

	public int count;
	
	public int length;

}
