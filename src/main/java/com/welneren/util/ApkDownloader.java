/*
 * Downloads an APK over HTTP on a background task and opens the system package installer on it.
 * start() runs DownloadTask only when external storage is mounted. The task shows a progress
 * dialog, saves the body into the public Downloads directory under a name taken from the URL, then
 * dismisses the dialog. On success it fires a VIEW intent for that file. The file name is shared
 * through the apkName field: doInBackground sets it and onPostExecute, which AsyncTask runs
 * afterwards on the UI thread, reads it.
 */
package com.welneren.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.pt.loadimage.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ApkDownloader {
	Context context;
	String url;
	/**
	 * Set only by downloadApk and stays null until a download has begun parsing its URL.
	 */
	String apkName;

	public ApkDownloader(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public final void start() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			new DownloadTask().execute(url);
		else 
			ToastUtil.showToast("SD卡不可用，无法进行下载");
	}

	public final class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
		    return downloadApk(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            ToastUtil.showProgressDialog(context, "正在下载,请稍后...");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ToastUtil.dismissProgressDialog();
			
			// "1" means the file was downloaded or was already complete and "-1" means failure;
			// null, from an empty URL, just closes the dialog with no message.
			if (TextUtils.equals("1", result)) {
				Intent intent = new Intent("android.intent.action.VIEW");
                // Required because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(intent);
			} else if (TextUtils.equals("-1", result)) {
				ToastUtil.showToast("下载失败");
			}
		}
		
	    private String downloadApk(final String... params) {
	        if (params == null || TextUtils.isEmpty(params[0])) return null;
	        
	        final String url = params[0];
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(url);
	        InputStream inputStream = null;
            FileOutputStream outputStream = null;
            String result = null;
            
            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                
                // getContentLength() is -1 when the server sends no length, so the size check
                // below then never matches an existing file.
                float length = entity.getContentLength();
                inputStream = entity.getContent();
                int dot = url.lastIndexOf(".");
                // Takes the text between the last slash and the last dot, e.g.
                // ".../files/app_v3.apk" gives "app_v3.apk". A URL with no dot after its last
                // slash throws here and is reported as "-1".
                apkName = url.substring(url.lastIndexOf("/") + 1, dot) + ".apk";
                if (inputStream != null) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
                    }
                    
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
                    
                    // already downloaded in full
                    if (file.exists()) {
                    	// A file of exactly the advertised size is treated as complete and reused
                    	// without reading the body.
                    	if (file.length() == length) {
                    		return "1";
                    	}
                    }
                    
                    // Checked only after the reuse test, so a cached file is still installed even
                    // when the server answers with an error status.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return "-1";
                    
                    outputStream = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                }

                outputStream.flush();
                if (outputStream != null) outputStream.close();
                
                result = "1";
            } catch (Exception e) {
            	result = "-1";
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception e) {
                }
                // Runs on every path, including the early returns, releasing the client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
	        
			return result;
	    }
	}
}
