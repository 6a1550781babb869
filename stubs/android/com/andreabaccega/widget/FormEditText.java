// Plain stand-in for android-form-edittext's FormEditText (not served): a required field; empty (or only
// blanks) is invalid and shows an error on the field (the layout's emptyErrorString, or a plain default).
package com.andreabaccega.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class FormEditText extends EditText {

	private String emptyError;

	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, com.welneren.project_jsnh.R.styleable.FormEditText);
		emptyError = a.getString(com.welneren.project_jsnh.R.styleable.FormEditText_emptyErrorString);
		a.recycle();
	}

	/**
	 * Only emptiness is checked. The library's FormEditText also runs the validator chosen in the
	 * layout (testType, for example email) and honours emptyAllowed, both of which this stub
	 * ignores.
	 */
	public boolean testValidity() {
		if (TextUtils.isEmpty(getText().toString().trim())) {
			setError(emptyError != null ? emptyError : "此项不能为空");
			return false;
		}
		setError(null);
		return true;
	}
}
