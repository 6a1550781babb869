/*
 * Shows a paged list of information articles for one section, fetched from the server or, for tags
 * prefixed FAV_TAG, through ListDataLoader. loadData asks for the page after nextStartId, caches
 * the raw response in the listinfo table and advances nextStartId to the last item's id; parseData
 * turns the response into Listitem objects whose other fields carry the image count and ids, which
 * bindItemView reads back to show none, one or several thumbnails. reset clears the paging cursor,
 * and a broadcast matching refreshFilter triggers refresh.
 */
package com.welneren.project_jsnh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welneren.app.image.ImageLoader;
import com.welneren.util.ApiUrls;
import com.welneren.util.DateFormatter;
import com.welneren.basefragment.BaseFragment;
import com.welneren.basefragment.LoadMoreListFragment;
import com.welneren.project_jsnh.ArticleActivity;
import com.welneren.project_jsnh.R;
import com.pt.net.DatabaseHelper;
import com.pt.net2.ListDataLoader;
import com.pt.entity.BaseType;
import com.pt.entity.Data;
import com.pt.entity.Listitem;
import com.pt.loadimage.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZX_ListFragment extends LoadMoreListFragment {

	/**
	 * Factory that hands the title and page URL to the base class's setup before returning the
	 * fragment.
	 */
	public static BaseFragment<Listitem> newInstance(String title,
			String pageUrl) {
		ZX_ListFragment frg = new ZX_ListFragment();
		frg.setup(title, pageUrl);
		return frg;
	}

	// 获取listitem的布局
	@Override
	public final View getItemView(View convertView, BaseType listitem, int position) {
		return this.bindItemView(convertView, (Listitem) listitem);
	}

	// 获取item点击后的操作
	@Override
	public final boolean onItemClick(BaseType listitem, int position) {
		// Opens ArticleActivity with the whole tapped item as the "item" extra; returning true
		// reports the click as handled.
		Listitem item = (Listitem) listitem;
		Intent intent = new Intent();
		intent.setClass(context, ArticleActivity.class);
		intent.putExtra("item", item);
		startActivity(intent);
		return true;
	}

	// 刷新完成时的提示
	@Override
	public final void onRefreshComplete() {
		super.onRefreshComplete();
		// The toast is posted 500 ms later on the base class's handler rather than shown at once.
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				ToastUtil.showToast("刷新完成！");
			}
		}, 500);
	}

	/* 当前listview的id，与文章id相关 */
	String nextStartId = "";
	/* Item中图片的布局参数 */
	LinearLayout.LayoutParams itemImageParams;

	@Override
	public final void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Scales 50 px on a 480 px-wide screen to the real width, multiplying first to keep
		// precision: a 1080 px screen gives 50*1080/480 = 112 after integer division.
		int imageWidth = 50 * dm.widthPixels / 480;
		itemImageParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		super.initView();
	}

	/**
	 * 接收广播 更新新数据
	 */
	IntentFilter refreshFilter = new IntentFilter("2biyaoqiudianjishuaxin");
	/**
	 * Registered on the host activity in onCreate and unregistered in onDestroy, so refresh
	 * broadcasts reach the fragment for its whole lifetime, not only while it is visible.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			System.err.println("refreshIntentReceiver.onReceive");
			ZX_ListFragment.this.refresh();
			ToastUtil.showToast("正在刷新...");
		}
	};

	View emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().registerReceiver(refreshReceiver, refreshFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(refreshReceiver);
	}

	@Override
	public final View getEmptyView(BaseType item) {
		// The progress indicator is hidden before the empty view is handed to the base class.
		this.progressView.setVisibility(View.GONE);
		return emptyView;
	}

	@Override
	public final void reset() {
		// 重置nextStartId
		nextStartId = "";
		// With the cursor cleared before super.reset(), the next loadData call asks for the first
		// page again.
		super.reset();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// 添加对nextStartId的持久化存储
		outState.putString("page_id_key", nextStartId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private View bindItemView(View convertView, Listitem item) {
		// Views built here are tagged "1"; a recycled view without that tag is replaced by a fresh
		// inflation so the lookups below find their children.
		if (convertView == null || !"1".equals(convertView.getTag())) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_singlerlist, null);
			convertView.setTag("1");
		}

		TextView title = (TextView) convertView.findViewById(R.id.listitem_title);
		TextView des = (TextView) convertView.findViewById(R.id.listitem_des);
		ImageView icon = (ImageView) convertView.findViewById(R.id.listitem_icon);
		TextView date = (TextView) convertView.findViewById(R.id.listitem_date);
		
		//当前时间
		long timeNow=System.currentTimeMillis();
		//新建时间格式
		SimpleDateFormat geshi=new SimpleDateFormat("yyyy年MM月dd日HH:mm");
		try {
			Date dateBef=new Date();
			// The arithmetic reduces to the parsed time itself; u_date is read without a space
			// between date and time and shown with one. If parsing fails the date view keeps its
			// old text, which for a recycled view is the previous item's date.
			long shownTime=timeNow-(timeNow-geshi.parse(item.u_date).getTime());
			dateBef.setTime(shownTime);
			String dateText=new DateFormatter("@", "yyyy年MM月dd日 HH:mm").format(dateBef);
			date.setText(dateText);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		
		des.setText(item.des);
		
		LinearLayout imagecontent = (LinearLayout) convertView.findViewById(R.id.imagecontent);
		// other holds the image count as text set by parseData: "0" or empty shows no images, "1"
		// a single icon loaded from other1, and larger counts a row built from the files JSON in
		// other2.
		if ("0".equals(item.other) || "".equals(item.other)) {
			imagecontent.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
		} else {
			if("1".equals(item.other)) {
				String url = ApiUrls.fileApiUrl + "Get?id=" + item.other1 + "&" + "width=150&height=150";
				ImageLoader.get(context).display(url, icon, 150);
				icon.setVisibility(View.VISIBLE);
				imagecontent.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.GONE);
				imagecontent.setVisibility(View.VISIBLE);
				int count = Integer.parseInt(item.other);
				// The row is cleared first because a recycled view still holds the previous item's
				// images; then one ImageView per counted image is added, each sized with
				// itemImageParams.
				imagecontent.removeAllViews();
				try {
					JSONArray jr = new JSONArray(item.other2);
					for (int i = 0; i < count; i++) {
						ImageView itemImage = (ImageView) LayoutInflater.from(context).inflate(R.layout.listitem_single_imageitem, null);
						String url = ApiUrls.fileApiUrl + "Get?id=" + jr.getJSONObject(i).getString("id") + "&" + "width=150&height=150";
						ImageLoader.get(context).display(url, itemImage, 150);
						itemImage.setLayoutParams(itemImageParams);
						imagecontent.addView(itemImage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		title.setText(item.title);

		return convertView;
	}

	@Override
	public final Data loadData(String url, String tag, int start_i, int page_size_i, boolean shouldClearOldData, String nextStartIdString) throws Exception {

		Data listData;

		if (tag.startsWith("FAV_TAG")) {
			// Favourite tags are loaded through ListDataLoader with the prefix stripped, using
			// plain start offsets and no caching.
			listData = ListDataLoader.loadPage(tag.replace("FAV_TAG", ""), start_i, page_size_i);
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The server pages by id: start is the last id of the previous page, held in
			// nextStartId, and take is the page size.
			params.add(new BasicNameValuePair("start", nextStartId));
			params.add(new BasicNameValuePair("take", page_size_i + ""));
			params.add(new BasicNameValuePair("sectionid", tag));
			String response = ApiUrls.postSignedForm(ApiUrls.infoApiUrl + "InformationList", params);
			listData = parseData(response);

			// 对网络请求到的数据进行持久化储存
			if (listData != null && listData.list != null && listData.list.size() > 0) {
				//当前是刷新页面
				if(shouldClearOldData){
					//删除对应标志的内容
					DatabaseHelper.getInstance().deleteWhere("listinfo", "listtype=?", new String[]{tag});
				}
				System.err.println("----");
				// On refresh the section's cached rows are deleted before this insert; the
				// response is stored under tag plus the current cursor, before the cursor moves.
				// For tag "5" the first page is keyed "5"; if its last id is "120" the next
				// request sends start=120 and is keyed "5120". An empty page leaves the cursor and
				// cache unchanged.
				DatabaseHelper.getInstance().insertRecord(tag + nextStartId, response, tag);
				// 设置nextId
				nextStartId = ((Listitem) listData.list.get(listData.list.size() - 1)).nid;
			}
		}

		return listData;
	}

	@Override
	public final Data parseData(String json) throws Exception {
		Data listData = new Data();
		JSONObject jo = new JSONObject(json);
		// A result other than "0" yields an empty Data rather than an error.
		if (jo.getString("result").equals("0")) {
			JSONArray ja = jo.getJSONArray("informations");
			for (int i = 0, length = ja.length(); i < length; i++) {
				Listitem listitem = new Listitem();
				JSONObject jb = ja.getJSONObject(i);
				listitem.nid = jb.getString("id");
				listitem.title = jb.getString("title");
				try {
					// files is a JSON array held as a string; if it cannot be parsed the exception
					// is caught, the item keeps its default other fields and the remaining fields
					// are still read.
					JSONArray imagejs = new JSONArray(jb.getString("files"));
					int imageCount = imagejs.length();
					if (imageCount == 1) {
						listitem.other1 = imagejs.getJSONObject(0).getString("id");
						listitem.other = imageCount + "";
					} else if (imageCount > 1) {
						listitem.other = imageCount + "";
						listitem.other2 = jb.getString("files");
					} else{
						listitem.other = imageCount + "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Unlike files, a missing introduce, sectionid or time field throws and aborts the
				// whole parse.
				listitem.des = jb.getString("introduce");
				listitem.list_type = jb.getString("sectionid");
				listitem.u_date = jb.getString("time");

				listData.list.add(listitem);
			}
		}
		return listData;
	}

}
