/*
 * Entity whose equality and hash code depend only on nid, so two instances with the same nid are
 * equal and hash alike even when ishead or sa differ; ishead holds the text "false" or "true"
 * rather than a boolean.
 */
package com.pt.entity;

public class BaseType extends Entity {
	
	public String ishead = "false";
	
	public String sa = "";
	
	public String nid = "";

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nid == null) ? 0 : nid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseType other = (BaseType) obj;
		if (nid == null) {
			if (other.nid != null)
				return false;
		} else if (!nid.equals(other.nid))
			return false;
		return true;
	}


}
