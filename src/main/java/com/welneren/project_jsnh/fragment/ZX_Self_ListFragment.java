/*
 * Lists articles in one of two modes, chosen by the list type string. A type starting with FAV_TAG
 * reads saved favourites from the local listitemfa table and shows a checkbox on each row, with
 * ticks tracked in checkedStates. Pressing the activity's save button deletes the ticked rows and
 * refreshes the list. Any other type is treated as a section id: it is posted to the
 * InformationList endpoint, paged by the id of the last loaded item in lastId, and the raw
 * response is cached locally. parseData turns that JSON into Listitem objects, and tapping a row
 * opens ArticleActivity with that item.
 */
package com.welneren.project_jsnh.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welneren.app.image.ImageLoader;
import com.welneren.util.DateFormatter;
import com.welneren.util.ApiUrls;
import com.welneren.basefragment.BaseFragment;
import com.welneren.basefragment.LoadMoreListFragment;
import com.welneren.project_jsnh.ArticleActivity;
import com.welneren.project_jsnh.R;
import com.pt.net.DatabaseHelper;
import com.pt.entity.BaseType;
import com.pt.entity.Data;
import com.pt.entity.Listitem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZX_Self_ListFragment extends LoadMoreListFragment {

	LinearLayout.LayoutParams imageParams;

	TextView saveButton;

	View emptyView;

	/**
	 * Maps each favourite's n_mark to whether its checkbox is ticked. loadData seeds every loaded
	 * favourite with false, and the checkbox listener keeps the value current.
	 */
	HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();

	/**
	 * Uses the checkbox's tag as the key; bindItemView sets that tag to the row's n_mark.
	 */
	CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				ZX_Self_ListFragment.this.checkedStates.put(buttonView.getTag().toString(), true);

			} else {
				ZX_Self_ListFragment.this.checkedStates.put(buttonView.getTag().toString(), false);

			}

		}
	};

	@Override
	public final View bindItemView(View convertView, BaseType data, int position) {

		return bindItemView(convertView, (Listitem) data);
	}

	@Override
	public final View bindEmptyView(BaseType data) {
		progressView.setVisibility(View.GONE);

		return emptyView;
	}

	@Override
	public final boolean onItemClick(BaseType data, int position) {
		Listitem listitem = (Listitem) data;
		Intent intent = new Intent();
		intent.setClass(context, ArticleActivity.class);
		intent.putExtra("item", listitem);
		startActivity(intent);
		return true;
	}

	public static BaseFragment<Listitem> newInstance(String id, String keyWord) {
		ZX_Self_ListFragment fragment = new ZX_Self_ListFragment();
		fragment.setParams(id, keyWord);
		return fragment;

	}

	private View bindItemView(View itemView, Listitem listitem) {

		// A recycled view is reused only when it carries the tag "1", which marks this layout. Any
		// other convertView is replaced by a fresh inflation.
		if ((itemView == null) || !"1".equals(itemView.getTag())) {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.listitem_singlerlist, null);
			itemView.setTag("1");
		}
		
		TextView listitem_title = (TextView) itemView
				.findViewById(R.id.listitem_title);


		TextView listitem_des = (TextView)

		itemView.findViewById(R.id.listitem_des);

		ImageView listitem_icon = (ImageView)

		itemView.findViewById(R.id.listitem_icon);

		TextView listitem_date = (TextView)

		itemView.findViewById(R.id.listitem_date);

		long cuShiJian = System.currentTimeMillis();

		// Parses u_date in the server's pattern. Subtracting its age from the current time gives
		// back the same instant, which is then reformatted with a space before the time. If
		// parsing fails, the error is logged and the date text keeps whatever the recycled view
		// held.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy" + "年" + "MM" + "月" + "dd" + "日" + "HH:mm");
		try {
			Date uDate = simpleDateFormat.parse(listitem.u_date);
			long jianX = cuShiJian - uDate.getTime();
			uDate = new Date(cuShiJian - jianX);
			listitem_date.setText(new DateFormatter("@", "yyyy年MM月dd日 HH:mm")
					.format(uDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		listitem_des.setText(listitem.des);

		LinearLayout imageContent = (LinearLayout)

		itemView.findViewById(R.id.imagecontent);

		// favourites list: show a checkbox for deleting entries
		if (listType.startsWith("FAV_TAG")) {
			CheckBox checkBox = (CheckBox) itemView
					.findViewById(R.id.checkbox);

			// The tag is set before setChecked, so when setChecked fires the listener it writes
			// under this row's n_mark and not under the recycled row's key.
			checkBox.setOnCheckedChangeListener(this.listener);
			checkBox.setTag(listitem.n_mark);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(this.checkedStates.get(listitem.n_mark));

		}

		// "other" holds the number of attached images
		if ("0".equals(listitem.other) || "".equals(listitem.other)) {
			imageContent.setVisibility(View.GONE);
			listitem_icon.setVisibility(View.GONE);
		} else if ("1".equals(listitem.other)) {
			String photo = ApiUrls.fileApiUrl + "Get?id="
					+ listitem.other1 + "&width=150&height=150";
			ImageLoader.getInstance(context).displayImage(photo,
					listitem_icon, 150);

			listitem_icon.setVisibility(View.VISIBLE);
			imageContent.setVisibility(View.GONE);
		}

		else {
			listitem_icon.setVisibility(View.GONE);
			imageContent.setVisibility(View.VISIBLE);

			// For example, other "3" adds three 150x150 thumbnails. If the array holds fewer
			// entries than the count, getJSONObject throws, the exception is logged and the
			// remaining thumbnails are not added.
			int coutNumber = Integer.parseInt(listitem.other);

			// Clears thumbnails left over from a recycled row before adding this row's.
			imageContent.removeAllViews();

			try {
				JSONArray jsonArray = new JSONArray(listitem.other2);

				for (int i = 0; i < coutNumber; i++) {
					ImageView imageView = (ImageView)

					LayoutInflater.from(context).inflate(
							R.layout.listitem_single_imageitem, null);

					String imageString = ApiUrls.fileApiUrl + "Get?id="
							+ jsonArray.getJSONObject(i).getString("id")
							+ "&width=150&height=150";

					ImageLoader.getInstance(context)
							.displayImage(imageString, imageView, 150);

					imageView.setLayoutParams(imageParams);
					imageContent.addView(imageView);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		listitem_title.setText(listitem.title);

		return itemView;
	}

	@Override
	public final void initViews() {

		// Thumbnail size scales with screen width against a 480 px baseline. For example, a 1080
		// px screen gives 1080*50/480 = 112 px squares.
		int imgWidth = (getResources().getDisplayMetrics().widthPixels) * 50 / 480;

		imageParams = new LinearLayout.LayoutParams(imgWidth, imgWidth);

		super.initViews();
		// Load-more is turned off only after super.initViews has set up listView.
		listView.setLoadMoreEnabled(false);
	}




	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("page_id_key", lastId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The save button belongs to the hosting activity's layout, so context must be that
		// Activity. The click listener is attached again on every resume.
		saveButton = (TextView) ((Activity) context).findViewById(R.id.self_rel_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				// remove all checked favourites, then reload the list
				for (Map.Entry<String, Boolean> entry : ZX_Self_ListFragment.this.checkedStates.entrySet()) {
					// Only ticked entries are deleted, matched by n_mark. refresh then clears
					// lastId before the base class reloads the list.
					if (entry.getValue().booleanValue()) {
						DatabaseHelper.getInstance().delete("listitemfa",
								"n_mark=?", new String[] { entry.getKey() });
					}
				}
				ZX_Self_ListFragment.this.refresh();
			}
		});
	}

	String lastId = "";

	@Override
	public final Data loadData(String url, String type, int offset, int count,
			boolean isPullRefresh, String lastId) throws Exception {

		Data result;

		if (type.startsWith("FAV_TAG")) {

			// The part of the type after FAV_TAG selects show_type; for example, FAV_TAGabc
			// queries show_type='abc'. The rows are then shown in the reverse of the query's
			// order.
			ArrayList list = DatabaseHelper
					.getInstance().query(
							"listitemfa",
							Listitem.class,
							"show_type='"
									+ type.replace("FAV_TAG", "")
									+ "'", offset, count);

			result = new Data();
			
			if (list != null) {
				result.list = list;
				Collections.reverse(result.list);
			}
			
			for (int i = 0; i < result.list.size(); i++) {

				Listitem listitem = (Listitem) result.list.get(i);
				this.checkedStates.put(listitem.n_mark,false);
			}

		} else {

			Log.e("-------", "11111");

			List<org.apache.http.NameValuePair> params = new ArrayList<org.apache.http.NameValuePair>();

			// start is the id of the last item on the previous page, and is empty for the first
			// page or after a refresh. take is the page size.
			params.add(new BasicNameValuePair("start",
					this.lastId));
			params.add(new BasicNameValuePair("take", count + ""));
			params.add(new BasicNameValuePair(
					"sectionid", type));


			String response = ApiUrls
					.postSignedForm(ApiUrls.infoApiUrl
							+ "InformationList", params);
			result = parseData(response);
			
			if ((result != null) && (result.list != null)
					&& (result.list.size() > 0)) {
				// A pull refresh first drops the cached rows for this type. The response is then
				// cached under the type joined with the start id used for this page.
				if (isPullRefresh) {
					DatabaseHelper.getInstance().delete("listinfo",
							"listtype=?", new String[] { type });
				}
				DatabaseHelper.getInstance().saveCache(type + this.lastId, response,
						type);
				// next page starts after the last loaded item
				this.lastId = ((Listitem) result.list
						.get(result.list.size() - 1)).nid;
			}
		}
		return result;
	}

	@Override
	public final void refresh() {
		lastId = "";
		super.refresh();
	}

	@Override
	public final Data parseData(String json) throws Exception {


		Data data = new Data();
		JSONObject myObject = new JSONObject(json);
		// Any result other than "0" yields an empty Data, and a missing required key makes
		// parseData throw.
		String jgString = myObject.getString("result");
		if (jgString.equals("0")) {

			JSONArray jsonArray = myObject.getJSONArray("informations");
			int counnum = jsonArray.length();
			for (int i = 0; i < counnum; i++) {

				Listitem listitem = new Listitem();

				JSONObject jsonObject = jsonArray.getJSONObject(i);

				listitem.nid = jsonObject.getString("id");
				listitem.title = jsonObject.getString("title");

				// files is itself a JSON array string. A single entry stores its id in other1,
				// several keep the whole string in other2 for bindItemView, and other always
				// receives the count. A files value that fails to parse is logged and leaves other
				// unset.
				try {
					JSONArray imgPathArray = new JSONArray(
							jsonObject.getString("files"));

					int number = imgPathArray.length();

					if (number == 1) {
						listitem.other1 = imgPathArray.getJSONObject(0)
								.getString("id");
						listitem.other = number + "";

					} else if (number > 1) {
						listitem.other = number + "";
						listitem.other2 = jsonObject.getString("files");

					} else {
						listitem.other = number + "";
					}
				} catch (Exception e) {
					e.printStackTrace();

				}

				listitem.des = jsonObject.getString("introduce");
				listitem.list_type = jsonObject.getString("sectionid");

				listitem.u_date = jsonObject.getString("time");

				data.list.add(listitem);

			}

		}

		return data;
	}

}
