/*
 * An EditText that shows a clear button as its right compound drawable only while it is focused
 * and has text. A touch inside that button's area presses it on down and empties the field on up.
 * The constructor disables the clear feature when the IME action is GO. onFinishInflate,
 * onFocusChanged and onTextChanged all re-run updateClearIcon. While the clear feature is on, from
 * API 18 up, drawable changes call forceLayout and requestLayout is swallowed, so toggling the
 * icon does not request a parent layout.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.welneren.project_jsnh.R;

/**
 * 可以添加清除按钮的EditText
 * 
 */
public class ExtEditText extends EditText {

	/**
	 * True when the field should present a Done action key; it also switches off the clear button.
	 */
	private boolean doneAction;
	private boolean clearEnabled;
	/**
	 * Replaced by any non-null right drawable passed to setCompoundDrawablesWithIntrinsicBounds.
	 */
	private Drawable clearDrawable;

	private TextChangeCallback listener;

	public ExtEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		doneAction = getImeOptions() == EditorInfo.IME_ACTION_GO;
		if (!doneAction) {
			clearDrawable = context.getResources().getDrawable(R.drawable.login_del_btn);
			clearEnabled = true;
		} else {
			clearEnabled = false;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			if (clearEnabled && clearDrawable != null && isFocused()) {
				Rect bounds = clearDrawable.getBounds();
				// 判定按到删除按钮
				if ((int) event.getX() > getWidth() - getPaddingRight() - bounds.width()) {
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
						// 按下时模拟按下效果
						int[] stateSet = { android.R.attr.state_pressed };
						clearDrawable.setState(stateSet);
					} else {
						// 抬起时模拟onClick效果，清除内容
						setText("");
						clearDrawable.setState(null);
						// Turning the up event into a cancel makes the superclass end the gesture
						// without treating it as a normal tap.
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		updateClearIcon();
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * 根据是否有焦点更新清除按钮
	 */
	private void updateClearIcon() {
		// When clearEnabled is false, the compound drawables set from XML or code are left
		// untouched.
		if (clearEnabled) {
			/* 有焦点时才添加清除按钮 */
			if (getText().toString().length() != 0 && isFocused()) {
				/* 有内容的时候才添加 */
				setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
			} else {
				/* 清除按钮 */
				setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
		if (doneAction) {
			final int variation = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
			// This is a bit test against DONE (6), not an equality test. For example, GO (2) gives
			// 2 & 6 = 2, so the action bits are cleared and replaced with DONE.
			if ((variation & EditorInfo.IME_ACTION_DONE) != 0) {
				outAttrs.imeOptions ^= variation;
				outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
			}
			if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
				// Removing this flag lets the keyboard show the action key instead of a plain
				// enter.
				outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
			}
		}
		return inputConnection;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClearIcon();
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// When the clear feature is off, the call is ignored and no drawables are set.
		if (clearEnabled) {
			if (right != null) {
				clearDrawable = right;
			}
			super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				forceLayout();
			}
		}
	}

	@Override
	public void requestLayout() {
		// Paired with forceLayout above; while the clear feature is on, from API 18 the layout
		// request is dropped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !clearEnabled) {
			super.requestLayout();
		}
	}

	@Override
	public void setImeOptions(int imeOptions) {
		// Only an exact DONE value enables doneAction. clearEnabled, which was fixed in the
		// constructor, does not change.
		doneAction = (EditorInfo.IME_ACTION_DONE == imeOptions);
		super.setImeOptions(imeOptions);
	}

	public interface TextChangeCallback {
	}
}
