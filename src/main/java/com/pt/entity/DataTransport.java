/*
 * Pairs a loaded drawable with the url it came from.
 */
package com.pt.entity;

import android.graphics.drawable.Drawable;

public class DataTransport extends Entity {
	
	public Drawable bit;
	
	public String url;
	
	
}
