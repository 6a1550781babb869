/*
 * Describes a part by name, id, type, choice, index, update time and sa.
 */
package com.pt.entity;

public class part extends Entity {
	public String part_name;
	public Integer c_id;
	public String part_type;
	public String part_choise;
	public Integer part_index;
	public String part_updatetime;
	public String part_sa;

}
