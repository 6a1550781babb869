// Plain stand-in for android-form-edittext's FormEditText (not served): a required field; empty (or only
// blanks) is invalid and shows an error on the field.
package com.andreabaccega.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class FormEditText extends EditText {

	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean testValidity() {
		if (TextUtils.isEmpty(getText().toString().trim())) {
			setError("此项不能为空");
			return false;
		}
		setError(null);
		return true;
	}

	/** testValidity */
	public boolean a() {
		return testValidity();
	}
}
