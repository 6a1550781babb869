// Stands in for com.loopj.android.http.RequestParams (android-async-http) under the obfuscated name the
// app calls; toString() gives the query string.
package com.c.a.a;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class g extends RequestParams {

	public g() {
	}

	public g(String key, String value) {
		super(key, value);
	}

	/** put */
	public void a(String key, String value) {
		put(key, value);
	}

	/** put a file to upload */
	public void a(String key, File file) throws FileNotFoundException {
		put(key, file);
	}
}
