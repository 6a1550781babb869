/*
 * Settings screen whose ViewFlipper holds the main page (child 0) and a cache-clearing page (child
 * 1). The auto-login and reply-alert checkboxes are loaded from LoginPrefs on create and written
 * back on each click. On the clearing page the user ticks categories, and CacheCleanTask handles
 * each ticked one in turn while a dialog shows progress; back returns to the main page and unticks
 * every category. A long press on the message row copies the app's .db files to the export folder.
 */
package com.welneren.project_jsnh;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ViewFlipper;

import com.welneren.app.ChatManager;
import com.welneren.app.LoginPrefs;
import com.welneren.chat.util.StoragePaths;
import com.pt.loadimage.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;

public class More_SettingActivity extends BaseActivity {

	private ViewFlipper settingsFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_setting);
		settingsFlipper = (ViewFlipper) findViewById(R.id.vfSetting);
		// Checkbox states mirror the stored preferences at start; things() writes them back after
		// each toggle.
		setCheckedById(R.id.cbAutoLogin, LoginPrefs.isAutoLogin());
		setCheckedById(R.id.cbAlertMessageReply, LoginPrefs.isAlertMessageReply());
		
		// long press exports the .db files
		findViewById(R.id.tvMessage).setOnLongClickListener(new View.OnLongClickListener() {@Override public boolean onLongClick(View v) {
			new DatabaseExportTask().execute();
			return false;
		}});
	}

	@Override
	public void onBackPressed() {
		// Child 1 is the cleaning page; back there restores the title, hides the clean button and
		// clears all five choices so the page reopens empty.
		if (settingsFlipper.getDisplayedChild() == 1) {
			setTextById(R.id.tvTitle, "设置");
			setViewVisible(R.id.btnDoCleanCache, false);
			settingsFlipper.setDisplayedChild(0);
			setCheckedById(R.id.cbCleanMessage, false);
			setCheckedById(R.id.cbCleanInfoPages, false);
			setCheckedById(R.id.cbCleanAttendance, false);
			setCheckedById(R.id.cbCleanResults, false);
			setCheckedById(R.id.cbCleanOfflineFiles, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void things(View v) {
		if (v.getId() == R.id.btnCleanCache) {
			settingsFlipper.setDisplayedChild(1);
			setTextById(R.id.tvTitle, "清除缓存");
			setViewVisible(R.id.btnDoCleanCache, true);
		} else if (v.getId() == R.id.btnDoCleanCache) {
			new CacheCleanTask().execute();
		} else if (v.getId() == R.id.btnBack) {
			onBackPressed();
		} else if (v.getId() == R.id.cbAutoLogin) {
			LoginPrefs.setAutoLogin(isCheckedById(R.id.cbAutoLogin));
		} else if (v.getId() == R.id.cbAlertMessageReply) {
			LoginPrefs.setAlertMessageReply(isCheckedById(R.id.cbAlertMessageReply));
		}
	}

	private final class CacheCleanTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog;
		@Override protected void onPreExecute() {progressDialog = ToastUtil.showProgressDialog(More_SettingActivity.this, "清除中...");}
		@Override protected void onProgressUpdate(Object... progress) {
			// progress[0] is the checkbox id published by cleanSelected, so each step shows its
			// own message.
			switch ((Integer) progress[0]) {
			case R.id.cbCleanMessage: progressDialog.setMessage("清除消息中..."); break;
			case R.id.cbCleanInfoPages: progressDialog.setMessage("清除资讯中..."); break;
			case R.id.cbCleanAttendance: progressDialog.setMessage("清除考勤数据中..."); break;
			case R.id.cbCleanResults: progressDialog.setMessage("清除成绩数据中..."); break;
			case R.id.cbCleanOfflineFiles: progressDialog.setMessage("清除离线文件中..."); break;
			}
		}
		@Override protected Object doInBackground(Object... pararmeters) {return cleanSelected();}
		@Override protected void onPostExecute(Object result) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		/**
		 * Steps run in a fixed order, each only if its box is ticked; each publishes its id first,
		 * then does its work, then pauses 200 ms.
		 */
		private Boolean cleanSelected() {
			try {
				if (isCheckedById(R.id.cbCleanMessage)) {publishProgress(R.id.cbCleanMessage); ChatManager.pauseChat(); Thread.sleep(200);}
				if (isCheckedById(R.id.cbCleanInfoPages)) {publishProgress(R.id.cbCleanInfoPages);LoginPrefs.clearInfoPages();Thread.sleep(200);}
				if (isCheckedById(R.id.cbCleanAttendance)) {publishProgress(R.id.cbCleanAttendance);LoginPrefs.releaseHooks();Thread.sleep(200);}
				if (isCheckedById(R.id.cbCleanResults)) {publishProgress(R.id.cbCleanResults);Thread.sleep(200);}
				if (isCheckedById(R.id.cbCleanOfflineFiles)) {publishProgress(R.id.cbCleanOfflineFiles);ChatManager.clearCaches();Thread.sleep(200);}
			} catch (Exception e) {e.printStackTrace();}
			return true;
		}
	}

	/**
	 * 消息数据库复制方法
	 */
	protected final class DatabaseExportTask extends AsyncTask<Object, Void, Object> {
		@Override protected void onPostExecute(Object result) {
			ToastUtil.showToast("消息数据库导出完成！");
		}

		@Override protected Object doInBackground(Object... params) {
			// getDir names its folder with an app_ prefix, so for "databases" it returns <data
			// dir>/app_databases; its parent is the app data folder, so srcDir becomes <data
			// dir>/databases, where SQLite files are kept.
			File dbdir = getApplicationContext().getDir("databases", Context.MODE_PRIVATE);
			File srcDir = new File(dbdir.getParentFile(), "databases");
			
			if (srcDir.exists()) {
				Log.d("", srcDir.toString());
				File[] dbfiles = srcDir.listFiles(new FilenameFilter() {
					// Only names ending in .db are copied, so a file such as chat.db-journal is
					// left out.
					@Override public boolean accept(File dir, String name) {return name.endsWith(".db");}
				});
				if (dbfiles != null && dbfiles.length >0) {
					for (File dbfile : dbfiles) {
						// Each file keeps its name in the export folder; FileOutputStream
						// truncates any existing file of that name.
						File dstFile = new File(StoragePaths.getDbExportPath(), dbfile.getName());
						copyFile(dbfile.getAbsolutePath(), dstFile.getAbsolutePath());
					}
				}
			}
			// The toast in onPostExecute appears even when no file was found.
			return null;
		}

		/** 
		 * 复制单个文件 
		 */
		private void copyFile(String oldPath, String newPath) {
			try {
				if (new File(oldPath).exists()) {
					InputStream inStream = new FileInputStream(oldPath);
					FileOutputStream fs = new FileOutputStream(newPath);
					byte[] buffer = new byte[1444];
					int length;
					while ((length = inStream.read(buffer)) != -1) {
						fs.write(buffer, 0, length);
					}
					inStream.close();
					fs.close();
				}
			} catch (Exception e) {
				Log.d("", "复制单个文件操作出错");
				e.printStackTrace();
			}
		}
	}
}
