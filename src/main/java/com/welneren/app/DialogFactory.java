/*
 * Builds, but does not show, a dialog from the add-group layout with a title, two action buttons
 * and a cancel control. Each action button reports its index to the listener before closing, and
 * the window is sized to the screen width less 100 pixels.
 */
package com.welneren.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welneren.project_jsnh.R;

public final class DialogFactory {

	/**
	 * The listener is called without a null check, so it must not be null.
	 */
	public static Dialog createTwoButtonDialog(Context context, String title, String button1Title,
			String button2Title, final DialogInterface.OnClickListener listener) {

		final Dialog dialog = new Dialog(context, R.style.twice_part_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.addgrouplayout, null);

		Button btn_1 = (Button) view.findViewById(R.id.addgrouplayout_button1);
		btn_1.setText(button1Title);
		btn_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 0 is the index of the first button
				listener.onClick(dialog, 0);
				dialog.dismiss();
			}
		});

		Button btn_2 = (Button) view.findViewById(R.id.addgrouplayout_button2);
		btn_2.setText(button2Title);
		btn_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 1 is the index of the second button
				listener.onClick(dialog, 1);
				// Button 2 and the cancel control call cancel() before dismiss(), which runs any
				// cancel listener; button 1 only dismisses.
				dialog.cancel();
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.addgrouplayout_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.cancel();
						dialog.dismiss();
					}
				});

		TextView title_tv = (TextView) view.findViewById(R.id.addgrouplayout_title);
		title_tv.setText(title);

		dialog.setContentView(view);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// A display 1080 pixels wide gives a dialog 980 pixels wide.
		params.width = (context.getResources()).getDisplayMetrics().widthPixels - 100;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		return dialog;
	}
}
