/*
 * Shows the device's local images in a grid and returns the ones the user picks. onCreate starts a
 * background scan, and its resulting list of string maps feeds ImageGridAdapter. Each item is
 * keyed by its "data" value, which is used as both key and value in selectedItems. That map is
 * shared by the adapter's selection marks and the click handler. The save button, or a single tap
 * in single-select mode, puts the map into the launching intent and finishes with result code 1.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.util.ImageLoader;
import com.welneren.util.ImageScanner;
import com.pt.loadimage.ToastUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 手机本地图片浏览器
 */
public class ImageGridActivity extends BaseActivity {
	GridView gridView;
	HashMap<String, String> selectedItems;
	public static String titleExtraKey = "extra_key_title";
	public static String singleSelectExtraKey = "extra_key_single_select";
	boolean singleSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zx_imagegrid);
		gridView = (GridView) findViewById(R.id.imagegrid);

		// selectedItems is created after this line. That is fine because onPostExecute runs on the
		// main thread only after onCreate has returned, so the map exists before the adapter or
		// click handler uses it.
		new LoadImagesTask().execute();
		selectedItems = new HashMap<>();

		String title = getIntent().getStringExtra(titleExtraKey);
		if (!TextUtils.isEmpty(title)) {
			((TextView)findViewById(R.id.title)).setText(title);
		}
		// When this is false or absent, taps toggle selections and the user confirms with the save
		// button.
		singleSelect = getIntent().getBooleanExtra(singleSelectExtraKey, false);
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.save://保存选中的图片
				// The launching intent is reused as the result, so its original extras travel back
				// along with "items".
				Intent data = getIntent();
				data.putExtra("items", selectedItems);
				setResult(1, data);
				finish();
				break;
		}
	}

	/*********************************填充GridView的Adapter************************************/
	public final class ImageGridAdapter extends BaseAdapter {
		List<HashMap<String, String>> items;
		AbsListView.LayoutParams itemParams;

		public ImageGridAdapter(List<HashMap<String, String>> items) {
			this.items = items;
			// Five columns, with 50 px reserved for spacing. On a 1080 px wide screen each cell is
			// (1080 - 50) / 5 = 206 px square.
			itemParams = new AbsListView.LayoutParams((getResources().getDisplayMetrics().widthPixels - 50) / 5,
					(getResources().getDisplayMetrics().widthPixels - 50) / 5);//设置正方形
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageGridActivity.this).inflate(R.layout.listitem_griditem, null);
				ImageView iv = (ImageView) convertView.findViewById(R.id.listitem_icon);
				iv.setImageResource(R.drawable.baocun_btn);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// The tag holds the image's "data" value. A recycled view that already shows the same
			// image is not reloaded. A view reused for a different image is cleared first, so the
			// old bitmap is not visible while ImageLoader works.
			if (convertView.getTag() == null || !convertView.getTag().equals(items.get(position).get("data"))) {
				convertView.setTag(items.get(position).get("data"));
				ImageView iv = (ImageView) convertView.findViewById(R.id.listitem_icon);
				iv.setImageBitmap(null);
				convertView.setLayoutParams(itemParams);
				ImageLoader.display(items.get(position).get("data"), iv);
			}
			View selectFlag = convertView.findViewById(R.id.listitem_select_flag);
			// The mark is set on every call, even when the image was not reloaded, because the
			// same view may now show an item with a different selection state.
			if (selectedItems.containsKey(items.get(position).get("data"))) {
				selectFlag.setVisibility(View.VISIBLE);
			} else {
				selectFlag.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/*********************************加载图片列表的任务************************************/
	public final class LoadImagesTask extends AsyncTask {
		public LoadImagesTask() {
			// This runs when the task is constructed in onCreate, on the main thread and before
			// the scan starts. onPostExecute dismisses it.
			ToastUtil.showLoading(ImageGridActivity.this, "正在加载图片...");
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return new ImageScanner(ImageGridActivity.this).scan();
		}

		@Override
		protected final void onPostExecute(Object dataObj) {
			List<HashMap<String, String>> data = (List<HashMap<String, String>>) dataObj;
			ToastUtil.dismissLoading();
			gridView.setAdapter(new ImageGridAdapter(data));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
					// In single-select mode the tapped image is added and save is triggered at
					// once, which returns the result and closes the screen.
					if (singleSelect) {
						selectedItems.put(item.get("data"), item.get("data"));
						things(findViewById(R.id.save));
					} else {
						// Toggles the mark on the tapped view directly instead of refreshing the
						// whole adapter.
						View selectFlag = view.findViewById(R.id.listitem_select_flag);
						if (selectedItems.containsKey(item.get("data"))) {
							selectedItems.remove(item.get("data"));
							selectFlag.setVisibility(View.GONE);
						} else {
							selectFlag.setVisibility(View.VISIBLE);
							selectedItems.put(item.get("data"), item.get("data"));
						}
					}
				}
			});
			super.onPostExecute(data);
		}
	}
}
