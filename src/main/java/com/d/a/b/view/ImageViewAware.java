package com.d.a.b.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.utils.L;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Wraps an {@link ImageView} through a weak reference.
 */
public final class ImageViewAware implements ImageAware {

	/**
	 * Held weakly so this wrapper never keeps the view alive; every accessor re-reads it and
	 * handles null.
	 */
	protected Reference<ImageView>	imageRef;

	protected boolean				checkActualSize;

	/** Returns the wrapped view, or null once it was collected. */
	@Override
	public final View getWrappedView() {

		return imageRef.get();
	}


	/**
	 * @param imageView
	 *            {@link ImageView ImageView} to work with
	 */
	public ImageViewAware(ImageView imageView) {

		this(imageView, true);
	}


	/**
	 * Constructor
	 * 
	 * @param imageView
	 *            {@link ImageView ImageView} to work with
	 * @param checkActualViewSize
	 *            ignored; the actual ImageView size is always checked
	 */
	private ImageViewAware(ImageView imageView, boolean checkActualViewSize) {

		this.imageRef = new WeakReference<ImageView>(imageView);
		// The argument is ignored, so the view's own getWidth()/getHeight() step in getWidth() and
		// getHeight() runs whenever the layout params allow it.
		this.checkActualSize = true;
	}


	/**
	 * Width of the view. Size computing algorithm (go by steps until get non-zero value):<br />
	 * 1) Get the actual drawn <b>getWidth()</b> of the View unless it is wrap_content<br />
	 * 2) Get <b>layout_width</b><br />
	 * 3) Get <b>maxWidth</b>
	 */
	@Override
	public final int getWidth() {

		int width = 0;
		ImageView imageView = imageRef.get();
		if (imageView != null) {
			final ViewGroup.LayoutParams params = imageView.getLayoutParams();
			// With WRAP_CONTENT the drawn width is skipped. The layout width is then the negative
			// constant, so it fails the next check and maxWidth decides.
			if (checkActualSize && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
				width = imageView.getWidth(); // Get actual image width
			}
			// getWidth() is 0 before layout, and MATCH_PARENT and WRAP_CONTENT are both negative,
			// so the <= 0 test lets each fallback run.
			if (width <= 0 && null != params) {
				width = params.width;
			}// Get layout width parameter
			if (width <= 0) {
				width = getViewFieldValue(imageView, "mMaxWidth");
			}// Check maxWidth parameter
		}
		// 0 means no positive width was found or the view was collected. defineTargetSize treats
		// any value <= 0 as unknown.
		return width;
	}


	/**
	 * Height of the view. Size computing algorithm (go by steps until get non-zero value):<br />
	 * 1) Get the actual drawn <b>getHeight()</b> of the View unless it is wrap_content<br />
	 * 2) Get <b>layout_height</b><br />
	 * 3) Get <b>maxHeight</b>
	 */
	@Override
	public final int getHeight() {

		int height = 0;
		ImageView imageView = imageRef.get();
		// Same fallback order as getWidth(): drawn height, then layout height, then maxHeight.
		if (imageView != null) {
			final ViewGroup.LayoutParams params = imageView.getLayoutParams();
			if (checkActualSize && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				height = imageView.getHeight(); // Get actual image height
			}
			if (height <= 0 && null != params) {
				height = params.height;
			} // Get layout height parameter
			if (height <= 0) {
				height = getViewFieldValue(imageView, "mMaxHeight");
			}// Check maxHeight parameter

		}
		return height;
	}


	/** Returns the scale type of the view, or null once it was collected. */
	@Override
	public final ViewScaleType getScaleType() {

		ImageView imageView = imageRef.get();
		if (imageView != null) {
			return ViewScaleType.fromImageView(imageView);
		}
		return null;
	}


	/** Returns whether the view was garbage collected. */
	@Override
	public final boolean isCollected() {

		return imageRef.get() == null;
	}


	/** Returns an identifier based on the hash code of the view. */
	@Override
	public final int getId() {

		ImageView imageView = imageRef.get();
		// Once the view is collected this falls back to the wrapper's own hash, so the id changes
		// at that point.
		return imageView == null ? super.hashCode() : imageView.hashCode();
	}


	private static int getViewFieldValue(Object object, String fieldName) {

		int value = 0;
		try {
			// Looked up on ImageView.class rather than object.getClass(), so subclasses still find
			// the field declared on ImageView.
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = (Integer) field.get(object);
			// Non-positive values and Integer.MAX_VALUE count as unset and give 0. Any reflection
			// failure is passed to L.e and also gives 0.
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				value = fieldValue;
			}
		} catch (Exception e) {
			L.e(e);
		}
		return value;
	}


	/** Sets the drawable on the view; returns false once the view was collected. */
	@Override
	public final boolean setImageDrawable(Drawable drawable) {

		ImageView imageView = imageRef.get();
		if (imageView != null) {
			imageView.setImageDrawable(drawable);
			return true;
		} else {
			return false;
		}
	}


	/** Sets the bitmap on the view; returns false once the view was collected. */
	@Override
	public final boolean setImageBitmap(Bitmap bitmap) {

		ImageView imageView = imageRef.get();
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
			return true;
		} else
			return false;
	}
}
