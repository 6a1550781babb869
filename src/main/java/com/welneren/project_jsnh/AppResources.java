/*
 * Exposes R.styleable.Titles under a shorter path for the views that read its attributes.
 */
package com.welneren.project_jsnh;

/**
 * 资源索引：the attribute sets (styleables) the views read.
 */
public final class AppResources {

	public static final class Styleable {
		/** The Titles view's attributes; index 4 is its height ratio. */
		public static final int[] Titles = R.styleable.Titles;
	}
}
