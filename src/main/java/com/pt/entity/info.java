/*
 * Carries a message and a code, both as strings.
 */
package com.pt.entity;

public class info extends Entity {

	public String msg;
	public String code;
}
