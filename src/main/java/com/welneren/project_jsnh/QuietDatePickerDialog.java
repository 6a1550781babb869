/*
 * Date picker dialog whose onStop override is empty and does not call the superclass, so nothing
 * runs when it stops.
 */
package com.welneren.project_jsnh;

import android.app.DatePickerDialog;
import android.content.Context;

final class QuietDatePickerDialog extends DatePickerDialog {
    public QuietDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    @Override
    protected final void onStop() {
    }
}
