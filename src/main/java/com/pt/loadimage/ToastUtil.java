/*
 * Routes every toast, dialog and message box through runOnMain, which runs the work at once on the
 * main thread and otherwise posts it to the shared main-thread handler. Two pieces of shared state
 * are kept: the current progress dialog and the last toast that can be cancelled. Most public
 * methods are aliases that forward to showToast, showProgressDialog, dismissProgressDialog or
 * showMessage.
 */
package com.pt.loadimage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pt.app.ShareApplication;
import com.welneren.util.NetworkUtil;

/**
 * 提示工具：Toast、进度框和消息框。可在任意线程调用，显示总在主线程进行
 */
public final class ToastUtil {

	/**
	 * ImageWorker also uses this handler to hand bitmaps to the main thread.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper());

	/** The one progress dialog shown by showProgressDialog and its aliases. */
	private static ProgressDialog progressDialog;

	/** The toast last shown by show(Context, String). */
	private static Toast toast;

	private static void runOnMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// On the main thread the task finishes before the call returns; from other threads it
			// runs later, in the order posted.
			task.run();
		} else {
			handler.post(task);
		}
	}

	public static void showToast(final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so these toasts need no activity.
				Toast.makeText(ShareApplication.instance, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void show(String text) {
		showToast(text);
	}

	public static void showText(String text) {
		showToast(text);
	}

	public static void showResource(int resId) {
		showToast(ShareApplication.instance.getString(resId));
	}

	public static void show(int resId) {
		showResource(resId);
	}

	/** A toast that dismiss() can take away before its time is up. */
	public static void show(final Context context, final String text) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Cancelling the earlier toast first makes the new text replace it instead of
				// waiting in line.
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public static void dismiss() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
			}
		});
	}

	/**
	 * Shows a progress dialog with the message in place of the one already shown. Call it on the
	 * main thread.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		// On the main thread this dismiss runs at once, so the old dialog is gone before the new
		// one is stored.
		dismissProgressDialog();
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// Not cancelable: only dismissProgressDialog or one of its aliases closes it.
		dialog.setCancelable(false);
		dialog.show();
		progressDialog = dialog;
		return dialog;
	}

	public static void dismissProgressDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						// the activity that showed it is already gone
					}
					// Cleared even when dismiss failed, so the next dialog starts fresh.
					progressDialog = null;
				}
			}
		});
	}

	public static void showLoading(final Context context, final String message) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Wraps the main-thread-only showProgressDialog so it may be called from any
				// thread.
				showProgressDialog(context, message);
			}
		});
	}

	public static void showProgress(Context context, String message) {
		showLoading(context, message);
	}

	public static void hideLoading() {
		dismissProgressDialog();
	}

	public static void dismissLoading() {
		dismissProgressDialog();
	}

	public static void dismissProgress() {
		dismissProgressDialog();
	}

	/** A message box with the title and one OK button. */
	public static void showMessage(final Context context, final String message, final String title) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The "确定" button has a null listener, so it only closes the box.
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton("确定", null).show();
			}
		});
	}

	public static void showAlert(Context context, String message, String title) {
		showMessage(context, message, title);
	}

	public static void showDialog(Context context, String message, String title) {
		showMessage(context, message, title);
	}

	public static boolean isNetworkAvailable() {
		return NetworkUtil.isNetworkAvailable(ShareApplication.instance);
	}

	/** Clicks on the page reach the host only while the network is up. */
	public static boolean isClickEnabled() {
		return isNetworkAvailable();
	}
}
