/*
 * Holds user id, user name, mark and sname strings.
 */
package com.pt.entity;

public class webinfo extends Entity {
	public String userid;
	public String username;
	public String mark;
	public String sname;
}
