/*
 * Screen for composing an information item with title, summary and body, plus either one picture
 * or up to ten captioned pictures, depending on the "type" extra. Pictures come from the camera or
 * the gallery through onActivityResult. It decodes them down-sampled and either keeps the single
 * pick in selectedBitmaps or adds a thumbnail view to gridItems and imageContainer. On save, the
 * upload tasks post each picture to the file API and hand the returned ids to PublishTask, which
 * posts the item and, on success, stores it in the local listitemfa table and closes the screen.
 * Each thumbnail view's tag holds its caption, and the icon inside holds the file path.
 */
package com.welneren.project_jsnh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welneren.util.ApiUrls;
import com.welneren.util.ImageCompressor;
import com.welneren.util.ImageLoader;
import com.pt.app.MultipartHttpClient;
import com.pt.app.UploadFilePart;
import com.pt.net.DatabaseHelper;
import com.pt.entity.Listitem;
import com.pt.loadimage.ToastUtil;
import com.utils.AppStorage;
import com.utils.PrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ZX_ReleseSingleTextActivity extends BaseActivity{
	EditText multiContentInput,contentInput,titleInput,summaryInput;	
	ImageView  imageView,deleteImageButton;
	View multiImageLayout,singleImageLayout,selectedItem;
	TextView titleView;
	LinearLayout imageContainer;
	/**
	 * Holds the single chosen picture; gallery picks for the multi-picture strip also overwrite
	 * its one slot.
	 */
	Bitmap[] selectedBitmaps = new Bitmap[1];
	 /**
	  * Section id from the "choise_part" extra, sent as sectionid when publishing.
	  */
	 String sectionId = "";
	
	 Handler handler = new Handler();
	 /**
	  * The context must be an Activity, since it is cast to one to find the focused view; the hide
	  * runs on the handler 200 ms after the call.
	  */
	 public final void hideKeyboardDelayed(final Context context, final long delay) {
			  handler.postDelayed(new Runnable() {
				   @Override
				   public void run() {
				    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				    if (imm != null && imm.isActive()) {
				     // 隐藏键盘
				     Activity activity = (Activity) context;
				     View currentFocus = activity.getWindow().getCurrentFocus();
				     if (currentFocus != null) {
				      imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
				        0);
				     }
				    }
				   }
				  }, 200L);
			 }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before super.onCreate and setContentView, because
		// Android requires window features to be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zx_release_singletext);
		
		findViewById(R.id.text_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardDelayed(ZX_ReleseSingleTextActivity.this, 200);
			}
		});
		
		titleInput =  (EditText)findViewById(R.id.zx_relese_title);
		summaryInput =  (EditText)findViewById(R.id.zx_relese_des);
		contentInput =  (EditText)findViewById(R.id.zx_relese_content);
		imageView =(ImageView)findViewById(R.id.image_show);
		sectionId = getIntent().getStringExtra("choise_part");
		
		singleImageLayout = findViewById(R.id.single_image);
		
		titleView = (TextView)findViewById(R.id.title);
		multiImageLayout = findViewById(R.id.mul_image);
		multiContentInput =  (EditText)findViewById(R.id.zx_relese_mulimage_content);
		deleteImageButton = (ImageView)findViewById(R.id.del_img_mul_btn);
		// Type "1" shows neither picture area, "2" the single-picture area and "3" the
		// multi-picture strip; imageContainer is looked up only for type 3, and the multi-picture
		// handlers below read it.
		if("1".equals(getIntent().getStringExtra("type"))){
			singleImageLayout.setVisibility(View.GONE);;
			multiImageLayout.setVisibility(View.GONE);
		}else if("2".equals(getIntent().getStringExtra("type"))){
			titleView.setText("单图文资讯");
			singleImageLayout.setVisibility(View.VISIBLE);;
			multiImageLayout.setVisibility(View.GONE);
		}else if("3".equals(getIntent().getStringExtra("type"))){
			singleImageLayout.setVisibility(View.GONE);;
			multiImageLayout.setVisibility(View.VISIBLE);
			titleView.setText("多图文资讯");
			imageContainer = (LinearLayout)findViewById(R.id.imagecontent);
		}
		
	}
	@Override
	public void things(View v) {
		// Dispatches on the clicked view's id; save checks title, summary and content in that
		// order and stops with a toast at the first empty one.
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.save:
				if("".equals(titleInput.getText().toString())){
					ToastUtil.showToast("标题不能为空");
					break;
				}
				if("".equals(summaryInput.getText().toString())){
					ToastUtil.showToast("摘要不能为空");
					break;
				}
				if("".equals(contentInput.getText().toString())){
					ToastUtil.showToast("内容不能为空");
					break;
				}
				
				// Multi-image items take precedence over the single bitmap. Either path uploads
				// first and then publishes with the returned ids. With no image at all, it
				// publishes at once with an empty filesid. The caption being typed goes to the
				// selected picture first.
				if(selectedItem!=null)selectedItem.setTag(multiContentInput.getText().toString());
				if(gridItems.size()>0){
					new MultiImageUploadTask().execute();
				}else if(selectedBitmaps[0] != null){
					if(selectedBitmaps.length == 1){
						new ImageUploadTask(selectedBitmaps[0], System.currentTimeMillis() + ".jpg","").execute();;
					}
				}else{
					new PublishTask().execute("");
				}
				break;
			case R.id.photo_img_btn:
				// The camera writes to a timestamped file in the temp folder, and its path is kept
				// in preferences under "image" because the result handler reads it from there
				// rather than from the returned intent.
				String savePath = AppStorage.basePath;
				File relFile = new File(savePath, "/temp/");
				if (!relFile.exists()) {
					relFile.mkdirs();
				}
				v.requestFocus();

				// 调用第三方拍照API

				File file = new File(savePath, "/temp/"
						+ System.currentTimeMillis() + ".jpg");
				Uri uri = Uri.fromFile(file);
				Intent mIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				PrefsHelper.putString("image",
						file.getAbsolutePath());
				mIntent.putExtra("return-data", false);
				// Request codes 1 and 2 feed the single picture, and 11 and 12 feed the
				// multi-picture strip.
				startActivityForResult(mIntent, 2);
				break;
			case R.id.select_img_btn:
				Intent intent = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 1);
				break;
				
			case R.id.photo_img_mul_btn:
				// The ten-picture limit counts views already in imageContainer, so it is checked
				// before the camera or gallery is opened, not on return.
				if(imageContainer.getChildCount()>=10){
					ToastUtil.showToast("一次最多添加10张图片");
					break;
				}
				String multiSavePath = AppStorage.basePath;
				File multiTempDir = new File(multiSavePath, "/temp/");
				if (!multiTempDir.exists()) {
					multiTempDir.mkdirs();
				}
				v.requestFocus();

				// 调用第三方拍照API

				File multiFile = new File(multiSavePath, "/temp/"
						+ System.currentTimeMillis() + ".jpg");
				Uri multiUri = Uri.fromFile(multiFile);
				Intent multiCaptureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				multiCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, multiUri);

				PrefsHelper.putString("image",
						multiFile.getAbsolutePath());
				multiCaptureIntent.putExtra("return-data", false);
				startActivityForResult(multiCaptureIntent, 12);
				break;
			case R.id.select_img_mul_btn:
				if(imageContainer.getChildCount()>=10){
					ToastUtil.showToast("一次最多添加10张图片");
					break;
				}
				Intent mlIntent = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(mlIntent, 11);
				break;
			case R.id.del_img_mul_btn:
				// gridItems is keyed by file path, which is the tag of the icon inside the
				// thumbnail; the outer view's tag is the caption, so the key must come from the
				// icon.
				if(selectedItem!=null && gridItems.containsValue(selectedItem)){
					gridItems.remove(selectedItem.findViewById(R.id.listitem_icon).getTag().toString());
					imageContainer.removeView(selectedItem);
					selectedItem = null;
					v.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Single-picture camera result: the stored path is cleared, then the file is compressed in
		// place and decoded down-sampled for the preview.
		if(requestCode == 2){
			String path = PrefsHelper.getString("image");
			try {

				PrefsHelper.putString("image", "");
				ImageCompressor.compressImage(path, path, false);

				Bitmap bm = decodeSampledBitmap(path, 500, 500);
				if (bm != null) {
					selectedBitmaps[0] = bm;
					imageView.setImageBitmap(bm);
					imageView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (requestCode == 1) {
			Bitmap bm = null;
			
			try {
				Uri originalUri = data.getData();
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(originalUri, null, null, null,
						null);
				// If data is null, as on a cancelled pick, the failure here is only logged.
				cursor.moveToFirst();
				// Reads the file path from the media row's DATA column.
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				bm = decodeSampledBitmap(path,
						500, 500);
				selectedBitmaps[0] = bm;
				if (bm != null) {
					imageView.setImageBitmap(bm);
					imageView.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}else if(requestCode==11){
			// 取消选择时没有返回数据
			if(data == null){
				return;
			}
			Uri originalUri = data.getData();
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(originalUri, null, null, null,
					null);
			cursor.moveToFirst();
			String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			// A path already in gridItems is rejected, so a gallery file can be added only once;
			// camera shots get a fresh timestamped name each time.
			if(gridItems.containsKey(path)){
				ToastUtil.showToast("这个图片已经存在，不能重复添加");
				return;
			}
			Bitmap bm = decodeSampledBitmap(path,
					500, 500);
			selectedBitmaps[0] = bm;
			if (bm != null) {
				// Thumbnail size comes from the screen width: on a 1080-pixel-wide screen it is
				// (1080-50)/7 = 147 wide and (1080-50)/8 = 128 high.
				LayoutParams ys = new LayoutParams( (getResources().getDisplayMetrics().widthPixels-50)/7, (getResources().getDisplayMetrics().widthPixels-50)/8);
				ys.setMargins(0, 8, 10, 0);
				View view = LayoutInflater.from(this).inflate(R.layout.listitem_griditem, null);
				ImageView icon = (ImageView)view.findViewById(R.id.listitem_icon);
				icon.setScaleType(ScaleType.CENTER_CROP);
				view.setLayoutParams(ys);
				icon.setImageBitmap(bm);
				icon.setTag(path);
					
				gridItems.put(path, view);
				view.setOnClickListener(gridItemClickListener);
				imageContainer.addView(view);
				// For the first thumbnail, selecting it here and then calling the listener makes
				// the listener store the caption box's current text as this picture's caption.
				// Later thumbnails instead save the box into the previous selection and start with
				// an empty caption.
				if(selectedItem==null){
					selectedItem = view;
					
					view.findViewById(R.id.listitem_select_flag).setVisibility(View.VISIBLE);
				}
				gridItemClickListener.onClick(view);
			}
		}else if(requestCode == 12 && resultCode == RESULT_OK){
			String path = PrefsHelper.getString("image");
			try {

				PrefsHelper.putString("image", "");
				System.err.println(new File(path).lastModified());
				System.err.println(path);
				ImageCompressor.compressImage(path, path, false);
				System.err.println(new File(path).lastModified());
				LayoutParams ys = new LayoutParams( (getResources().getDisplayMetrics().widthPixels-50)/7, (getResources().getDisplayMetrics().widthPixels-50)/8);
				ys.setMargins(0, 8, 10, 0);
				View view = LayoutInflater.from(this).inflate(R.layout.listitem_griditem, null);
				ImageView icon = (ImageView)view.findViewById(R.id.listitem_icon);
				icon.setScaleType(ScaleType.CENTER_CROP);
				view.setLayoutParams(ys);
				icon.setTag(path);
				ImageLoader.display(path, icon);
				
				gridItems.put(path, view);
				view.setOnClickListener(gridItemClickListener);
				imageContainer.addView(view);
				if(selectedItem==null){
					selectedItem = view;
					
					view.findViewById(R.id.listitem_select_flag).setVisibility(View.VISIBLE);
				}
				gridItemClickListener.onClick(view);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the form to CreateInformation with the uploaded file ids as its one parameter, empty
	 * when there are no pictures, and handles the reply on the UI thread.
	 */
	public final class PublishTask extends AsyncTask<String,Integer,String>{
		
		/**
		 * Built on the UI thread, so the keyboard is hidden before the request starts.
		 */
		public PublishTask(){
			InputMethodManager inputManager =  
	                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
	        inputManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
		}
		
		private String publish(String... params) {
			List<NameValuePair> request = new ArrayList<NameValuePair>();
			request.add(new BasicNameValuePair("title",titleInput.getText().toString()));
			request.add(new BasicNameValuePair("content", contentInput.getText().toString()));
			request.add(new BasicNameValuePair("ispublic", "1"));
			request.add(new BasicNameValuePair("introduce", summaryInput.getText().toString()));
			request.add(new BasicNameValuePair("sectionid", sectionId));
			request.add(new BasicNameValuePair("filesid", params[0]));
			String response = null;

			try {
				// A failed request leaves response null, which onPostExecute then fails to parse;
				// that failure is only logged.
				response = ApiUrls.postSignedForm(ApiUrls.infoApiUrl + "CreateInformation",
						request);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected String doInBackground(String... params) {
			return publish(params);
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				JSONObject json = new JSONObject(result);
				// A "result" of "0" means success; any other reply shows the server's message and
				// keeps the screen open.
				if (json.has("result") && "0".equals(json.getString("result"))) {
					ToastUtil.showToast("发布成功");
					Listitem fileItem = new Listitem();
					JSONObject jo = json.getJSONObject("informations");
					fileItem.nid = jo.getString("id");
					fileItem.title = jo.getString("title");
					try{
						// The files field is a JSON array string. One file stores its id in
						// other1, several store the whole string in other2, and other holds the
						// count, e.g. "2" for two files.
						JSONArray fatherArray = new JSONArray(jo.getString("files"));
						int length = fatherArray.length();
						if (length == 1){
							fileItem.other1 = fatherArray.getJSONObject(0).getString("id");
							fileItem.other = String.valueOf(length);
						} else if (length > 1) {
							fileItem.other = String.valueOf(length);
							fileItem.other2 = jo.getString("files");
						}else{
							fileItem.other = String.valueOf(length);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
					fileItem.des = jo.getString("introduce");
					fileItem.list_type = jo.getString("sectionid");
					fileItem.u_date = jo.getString("time");
					fileItem.getMark();
					// Any cached row with the same n_mark is deleted before the insert, so
					// publishing leaves one local row for that mark; show_type records the current
					// user id.
					if (DatabaseHelper.getInstance().count("listitemfa", "n_mark=" + DatabaseUtils.sqlEscapeString(String.valueOf(fileItem.n_mark))) > 0) {
						DatabaseHelper.getInstance().delete("listitemfa",
								"n_mark=?",
								new String[] { fileItem.n_mark });
					}
					try {
						fileItem.show_type = "" + PrefsHelper.getString("current_user_id_key");
						DatabaseHelper.getInstance().insert(fileItem,"listitemfa");
					} catch (Exception e) {
						e.printStackTrace();
					}
					finish();
				} else {
					ToastUtil.showToast(json.getString("message"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();

			}

			// Runs on every path, so the progress shown by an upload task is dismissed whether
			// publishing succeeded, was refused or threw.
			ToastUtil.dismissProgress();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Uploads one bitmap and, if the server accepts it, starts PublishTask with the returned id.
	 */
	public final class ImageUploadTask extends AsyncTask<String,Integer,String>{
		public int imageIndex;
		public Bitmap bitmap;
		public String fileName, introduce;
		
		public ImageUploadTask(Bitmap bitmap, String fileName,String introduce){
			ToastUtil.showProgress(ZX_ReleseSingleTextActivity.this,"正在上传图片...");
			this.bitmap = bitmap;
			this.fileName = fileName;
			this.introduce = introduce;
		}
		
		private String uploadImage(){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is re-encoded as JPEG at quality 60 and sent as a single "content" part.
			bitmap.compress(CompressFormat.JPEG, 60, baos);
			UploadFilePart[] files = { new UploadFilePart(
					"content", baos.toByteArray(),"content", "image/jpeg") };
			Map<String,String> params = new HashMap<String,String>();
			
			String paswordMd5 = PrefsHelper.getString("current_user_pwd_md5_key");
			
			String time = LoginActivity.currentTimestamp();
			String userName = PrefsHelper.getString("current_user_name_key");
			
			// The password field carries the signature built from the user name, the value under
			// current_user_pwd_md5_key and the timestamp, and that same timestamp is sent
			// alongside it.
			String signature = LoginActivity.buildSignature(userName, paswordMd5, time);
			
			params.put("username", userName);
			params.put("password", signature);
			params.put("fileType", "jpg");
			params.put("userid", PrefsHelper.getString("current_user_id_key"));
			params.put("timestamp", time);
			params.put("introduce", introduce);
			params.put("fileName", fileName);
			params.put("type", "0");
			try {
				InputStream is = MultipartHttpClient.post(ApiUrls.fileApiUrl+"set", params, files);
				byte[] rdata =UploadFilePart.readBytes(is);
				return new String(rdata);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected String doInBackground(String... params) {
			return uploadImage();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				System.out.println(result+"===");
				JSONObject json = new JSONObject(result);
				if(json.has("result") && "0".equals(json.getString("result"))){
					// imageIndex keeps its default 0 here and selectedBitmaps has one slot, so 0
					// == 0 and an accepted upload leads to publishing.
					if(imageIndex == selectedBitmaps.length - 1){
						new PublishTask().execute(json.getString("id"));
					}
				}else{
					ToastUtil.dismissProgress();
					ToastUtil.showToast(json.getString("message"));
				}
				
			} catch (Exception e) {
				// Unparsable or null replies land here, closing the progress and showing a generic
				// failure.
				e.printStackTrace();
				ToastUtil.dismissProgress();
				ToastUtil.showToast("图片上传失败");
			}
		}
		
	}
	
	/**
	 * Uploads every picture in gridItems one after another in the background and joins the
	 * returned ids.
	 */
	public final class MultiImageUploadTask extends AsyncTask<Object,Object,String>{
		
		public MultiImageUploadTask(){
			ToastUtil.showProgress(ZX_ReleseSingleTextActivity.this,"正在上传图片...");
		}
		
		private String uploadAllImages(){
			String nfiles = "";
			// HashMap iteration does not follow insertion order, so files upload in no set order;
			// each is decoded again from its path rather than taken from its thumbnail.
			for(Entry<String, View> bit : gridItems.entrySet()){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				decodeSampledBitmap(bit.getKey(), 500, 500).compress(CompressFormat.JPEG, 60, baos);
				System.err.println(bit.getValue().getTag());
				UploadFilePart[] files = { new UploadFilePart(
						"content", baos.toByteArray(),"content", "image/jpeg") };
				Map<String,String> params = new HashMap<String,String>();
				
				String paswordMd5 = PrefsHelper.getString("current_user_pwd_md5_key");
				
				String time = LoginActivity.currentTimestamp();
				String userName = PrefsHelper.getString("current_user_name_key");
				
				String signature = LoginActivity.buildSignature(userName, paswordMd5, time);
				
				params.put("username", userName);
				params.put("password", signature);
				params.put("fileType", "jpg");
				params.put("userid", PrefsHelper.getString("current_user_id_key"));
				params.put("timestamp", time);
				// The caption comes from the thumbnail view's tag, and an untagged picture gets an
				// empty introduce.
				params.put("introduce", bit.getValue().getTag()==null?"":bit.getValue().getTag().toString());
				params.put("fileName", bit.getKey());
				params.put("type", "0");
				
				try {
					InputStream is = MultipartHttpClient.post(ApiUrls.fileApiUrl+"set", params, files);
					byte[] rdata =UploadFilePart.readBytes(is);
					String response = new String(rdata);
					JSONObject json = new JSONObject(response);
					// Ids are joined with a trailing comma, e.g. 12 and 15 give "12,15,"; a
					// picture whose upload or reply parse fails adds nothing.
					nfiles+=json.getString("id")+",";
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return nfiles;
		}

		@Override
		protected String doInBackground(Object... params) {
			return uploadAllImages();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Publishing goes ahead if at least one id came back; an empty string means no
				// upload produced an id.
				if(result.length()>0){
					new PublishTask().execute(result);
				}else{
					ToastUtil.dismissProgress();
					ToastUtil.showToast("图片上传失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.dismissProgress();
				ToastUtil.showToast("图片上传失败");
			}
		}
		
	}

	/**
	 * Starts from the ratio on the shorter side, then raises it until the sampled pixel count is
	 * at most twice the target area. For a 2000x1500 image at 500x500, the ratios are 3 and 4, and
	 * width is larger, so 3 is taken; 3,000,000/9 = 333,333 is under 500,000, so 3 is returned.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 原始图片的高宽
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// 选择宽和高中较小的比率作为inSampleSize的初始值
			inSampleSize = width > height ? heightRatio : widthRatio;

			 final float totalPixels = width * height;

			 final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			 while (totalPixels / (inSampleSize * inSampleSize) >
			 totalReqPixelsCap)
			 {
			 inSampleSize++;
			 }
		}
		return inSampleSize;
	}

	/**
	 * 根据计算的inSampleSize，得到压缩后图片
	 */
	public static synchronized Bitmap decodeSampledBitmap(String filePath,
			int reqWidth, int reqHeight) {
		// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options without allocating pixels, and the
		// second decodes at the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = calculateInSampleSize(options, 500, 500);
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		// Returns null when the file can't be decoded.
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	/**
	 * Thumbnail views keyed by their picture's file path; the keys drive the duplicate check,
	 * deletion and the multi-picture upload.
	 */
	HashMap<String, View> gridItems = new HashMap<String, View>();
	
	/**
	 * Switches the selected thumbnail. The caption box is saved into the old selection's tag and
	 * its flag is hidden; then the new view's caption is loaded and its flag and the delete button
	 * are shown.
	 */
	public OnClickListener gridItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(selectedItem!=null){
				selectedItem.setTag(multiContentInput.getText().toString());
				selectedItem.findViewById(R.id.listitem_select_flag).setVisibility(View.GONE);
			}
			multiContentInput.setText("");
			selectedItem = v;
			deleteImageButton.setVisibility(View.VISIBLE);
			if(v.getTag()!=null)multiContentInput.setText(v.getTag().toString());
			selectedItem.findViewById(R.id.listitem_select_flag).setVisibility(View.VISIBLE);
		}
	};
}
