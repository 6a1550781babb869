/*
 * A title bar layout. It reads an integer height ratio from XML and makes a child with id
 * title_back finish the host Activity. After its first global layout, it sets its own height as
 * that ratio scaled to the screen width on a 480 px baseline. The listener removes itself, so the
 * resize happens once.
 */
package com.welneren.project_jsnh.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.welneren.project_jsnh.AppResources;
import com.welneren.project_jsnh.R;

/**
 * 标题栏
 * 
 */
public class Titles extends RelativeLayout {

	int heightRatio;

	public Titles(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.Styleable.Titles);
		// Defaults to 0 when the attribute is missing, which gives the bar zero height.
		heightRatio = attributes.getInt(R.styleable.Titles_titlesHeight, 0);
		attributes.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View backView = findViewById(R.id.title_back);
		if (backView != null) {
			// The context must be an Activity for the cast in the click handler.
			backView.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					((Activity) getContext()).finish();
				}
			});
		}

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public final void onGlobalLayout() {
				int screen_width = getContext().getResources().getDisplayMetrics().widthPixels;
				// For example, a ratio of 80 on a 1080 px wide screen gives 80 × 1080 / 480 = 180
				// px.
				int height = heightRatio * screen_width / 480;
				// New RelativeLayout params replace any rules or margins from the existing layout
				// params.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
				setLayoutParams(params);
				// Removing the listener keeps the new layout params from triggering the resize
				// again on every later layout.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
}
