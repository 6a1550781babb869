/*
 * A drop-down menu of strings shown under an anchor view, as a ListView inside a focusable
 * PopupWindow. show sets the popup's width from the anchor and attaches the list. It then sizes
 * the list to at most three rows using a row height measured once. Each row's label reports
 * onSelect and its delete icon reports onDelete to the listener. Both then dismiss the popup,
 * which fires onDismiss.
 */
package com.welneren.project_jsnh.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welneren.project_jsnh.R;

import java.util.ArrayList;

/**
 * 一个弹出框，用于弹出一个菜单
 */
public final class OptionsPopup {

	/**
	 * Package-private so the inner adapter and click listeners can reach it.
	 */
	Context context;

	private PopupWindow popup;
	private OptionsAdapter adapter;

	OptionsListener listener;

	/**
	 * Replaced by each show call; the adapter reads it directly.
	 */
	ArrayList<String> items;

	private ListView listView;

	/** 每个选项卡的高度 */
	private int itemHeight;

	public OptionsPopup(Context context) {
		super();
		this.context = context;
		View view = LayoutInflater.from(this.context).inflate(R.layout.options, null);
		listView = (ListView) view.findViewById(R.id.list);
		adapter = new OptionsAdapter();
		listView.setAdapter(adapter);
		// A width of 0 is a placeholder; show sets the real width from the anchor.
		popup = new PopupWindow(view, 0, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		// A background drawable is needed so outside touches dismiss the popup.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public final void onDismiss() {
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
	}

	public final void show(View anchor, ArrayList<String> items) {
		popup.setWidth(anchor.getWidth());
		// A −3 px vertical offset pulls the popup slightly up over the anchor's bottom edge.
		popup.showAsDropDown(anchor, 0, -3);
		this.items = items;
		adapter.notifyDataSetChanged();
		// On the first show, items must be non-empty, because row 0 is built just to measure the
		// row height. The cached value is reused afterward.
		if (itemHeight == 0) {
			View itemView = adapter.getView(0, null, listView);
			itemView.measure(0, 0);
			itemHeight = itemView.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int count = Math.min(3, adapter.getCount());
		int height = itemHeight * count;
		// For example, with 5 items, a 40 px row height and a 1 px divider, the count is 3 and the
		// height is 120 + 2 = 122.
		height += (count - 1) * listView.getDividerHeight();
		params.height = height;
		listView.setLayoutParams(params);
	}

	public final void dismiss() {
		popup.dismiss();
	}

	private final class OptionsAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			// A null list counts as empty.
			return items != null ? items.size() : 0;
		}
		@Override
		public final Object getItem(int position) {
			// items must be non-null here; getCount guards null, but this method does not.
			return items.get(position).toString();
		}
		@Override
		public final long getItemId(int position) {
			return position;
		}
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.option_item, null);
				holder.label = (TextView) convertView.findViewById(R.id.item_text);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows get the new text and fresh click listeners, so the callbacks always
			// report the currently displayed label.
			holder.label.setText(items.get(position));
			final ViewHolder finalHolder = holder;
			holder.label.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (listener != null) {
						listener.onSelect(finalHolder.label.getText().toString());
					}
					// Both actions notify the listener and then close the popup, which also
					// triggers onDismiss.
					dismiss();
				}
			});
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (listener != null) {
						listener.onDelete(finalHolder.label.getText().toString());
					}
					dismiss();
				}
			});
			return convertView;
		}
	}

	public final void setListener(OptionsListener listener) {
		this.listener = listener;
	}

	public interface OptionsListener {

		public void onSelect(String selection);

		public void onDelete(String text);

		public void onDismiss();
	}

	/**
	 * Caches the row's views in the view tag, so recycled rows skip findViewById.
	 */
	final class ViewHolder {
		TextView label;
		ImageView deleteIcon;
	}
}
