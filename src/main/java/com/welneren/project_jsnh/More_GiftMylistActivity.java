/*
 * Lists the gift product orders returned by the server and shows one order's details, using a
 * ViewFlipper whose child 0 is the list and child 1 is the detail page. onCreate sends one
 * authenticated OrderList request, turns each JSON entry into a GiftProductOrder and passes the
 * list to OrderAdapter. A row's confirm button (after a dialog) and the detail page's confirm
 * button both call confirmReceipt, which posts ConfirmOrder and, on success, marks the order as
 * state 2 and redraws both views. selectedOrder links the detail page, back handling and the
 * detail confirm button: showOrderDetail sets it and going back to the list clears it.
 */
package com.welneren.project_jsnh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.util.ApiUrls;
import com.welneren.project_jsnh.entity.GiftProduct;
import com.welneren.project_jsnh.entity.GiftProductOrder;
import com.welneren.project_jsnh.view.CirclePageIndicator;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class More_GiftMylistActivity extends BaseActivity {

	/**
	 * Which child is displayed decides what onBackPressed and refreshOrderState do: 0 means the
	 * list, 1 means the detail page.
	 */
	private ViewFlipper flipper;
	private ListView productList;
	
	protected OrderAdapter adapter;
	/**
	 * Holds the order on the detail page. It is null until a row is tapped and is reset to null
	 * when back returns to the list.
	 */
	protected GiftProductOrder selectedOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_gift_mylist);
		
		productList = (ListView) findViewById(R.id.lvMyProductList);
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The qualified this is needed because the listener's parameter named adapter
				// hides the activity's adapter field.
				showOrderDetail(More_GiftMylistActivity.this.adapter.getOrder(position));
			}
		});
		
		flipper = (ViewFlipper)findViewById(R.id.vfMyGiftList);
		adapter = new OrderAdapter();
		productList.setAdapter(adapter);
		
		ToastUtil.showLoading(this, "加载我的礼品...");
		
		// Asks for up to 1000 orders starting at index 0 in a single request. No further pages are
		// ever requested.
		RequestParams params = new RequestParams();
		params.put("start", "0");
		params.put("take", "1000");
		
		String url = ApiUrls.productApiUrl + "OrderList";
		ChatManager.postAuthenticated(url, params, new TextFailureJsonHandler() {

			@Override
			public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					ToastUtil.hideLoading();
					// A response counts as a success only when result exists and equals 0 and an
					// orders array is present. Any other shape falls through to the failure
					// message below.
					if (response.has("result") && response.getInt("result") == 0) {
						if (response.has("orders")) {
							JSONArray orderArray = response.getJSONArray("orders");
							ArrayList<GiftProductOrder> orders = new ArrayList<GiftProductOrder>();
							for (int i = 0; i < orderArray.length(); i++) {
								GiftProductOrder ret = new GiftProductOrder();
								ret.unformatFrom(orderArray.getJSONObject(i));
								orders.add(ret);
							}
							// The list is installed even when it is empty, so the rows are cleared
							// before the notice is shown.
							adapter.setOrders(orders);
							if (orders.size() == 0) {
								ToastUtil.showMessage(More_GiftMylistActivity.this, "您尚未兑换过礼品！", "我的礼品");
							}
							// Returning here skips the generic failure message that follows.
							return;
						}
					}
					
					String message = response.optString("message");
					// For example, a message of "x" gives "加载失败!x". An absent message makes
					// optString return "", which leaves just "加载失败!".
					message = TextUtils.isEmpty(message) ? "加载失败!" : "加载失败!" + message;
					ToastUtil.showMessage(More_GiftMylistActivity.this, message, "我的礼品");
					
				} catch (JSONException ex) {
					ex.printStackTrace();
					ToastUtil.showMessage(More_GiftMylistActivity.this, "加载失败!", "我的礼品");
				}
			}
			
			@Override
			public final void onFailure(int statusCode, Header[] headers, String json, Throwable e) {
				super.onFailure(statusCode, headers, json, e);
				ToastUtil.hideLoading();
				ToastUtil.showMessage(More_GiftMylistActivity.this, "加载失败，" + (json == null ? "" : json), "我的礼品");
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// While the detail page is showing, back returns to the list and restores its title
		// instead of leaving the activity.
		if (flipper.getDisplayedChild() == 1) {
			flipper.setDisplayedChild(0);
			setTextById(R.id.tvTitle, "我的礼品");
			selectedOrder = null;
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void things(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnConfirmOrderByOrderInfo:
			confirmReceipt(selectedOrder);
			break;
		}
	}
	
	/**
	 * Also acts as the single click listener for every row's confirm button, finding the row's
	 * order through the position stored in the button's tag.
	 */
	final class OrderAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * Stays null until setOrders is called. getCount and getOrder treat null as an empty list.
		 */
		private List<GiftProductOrder> orders;
		
		public OrderAdapter() {
		}
		
		/**
		 * Keeps the caller's list reference, so changes to those order objects appear after the
		 * next notifyDataSetChanged.
		 */
		public final void setOrders(List<GiftProductOrder> os) {
			orders = os;
			notifyDataSetChanged();
		}
		
		@Override
		public final int getCount() {
			return orders != null ? orders.size() : 0;
		}

		public final GiftProductOrder getOrder(int index) {
			// An index at or past the count returns null instead of throwing.
			return index < getCount() && orders != null ? orders.get(index) : null;
		}
		
		@Override
		public final Object getItem(int position) {
			return getOrder(position);
		}

		@Override
		public final long getItemId(int position) {
			GiftProductOrder order = getOrder(position);
			// Falls back to id 0 when there is no order at this position.
			return order != null ? order.getid() : 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			GiftProductOrder order = getOrder(position);
			
			if (convertView == null) {
				// Inflates only when there is no recycled row. Every field below is set on each
				// call, so a reused row does not keep text from its previous position.
				convertView = LayoutInflater.from(More_GiftMylistActivity.this).inflate(R.layout.more_giftmylist_item_layout, null);
			}
			
			setTextInView(convertView, R.id.tvOrderNumber, order.getordernumber());
			setTextInView(convertView, R.id.tvCreateTime, order.getcreatetime());
			setTextInView(convertView, R.id.tvProductNumber, order.getproductnumber() + "");
			
			if (order.getProduct() != null) {
				GiftProduct product = order.getProduct();
				setTextInView(convertView, R.id.tvProductName, product.getname());
				setTextInView(convertView, R.id.tvProductIntegral, product.getcredit() + "分");
				
				ImageView smallImg = (ImageView)convertView.findViewById(R.id.ivGiftSmall);
				if (product.getImages() != null && product.getImages().size() > 0) {
					// The first image's big variant fills the small thumbnail view. An empty URI
					// is passed when the product has no images.
					ImageLoader.getInstance().displayImage(product.getImages().get(0).getBig(More_GiftMylistActivity.this), smallImg);
				} else {
					ImageLoader.getInstance().displayImage("", smallImg);
				}
			} else {
				setTextInView(convertView, R.id.tvProductName, "");
				setTextInView(convertView, R.id.tvProductIntegral, "");
				ImageLoader.getInstance().displayImage("", (ImageView)convertView.findViewById(R.id.ivGiftSmall));
			}
			
			// state 1: awaiting confirmation of receipt, state 2: receipt confirmed
			View btnConfirm = convertView.findViewById(R.id.btnConfirmOrder);
			btnConfirm.setOnClickListener(this);
			// The tag is reset on every bind because a recycled button may have belonged to a
			// different position.
			btnConfirm.setTag(position);
			// State 1 shows the confirm button and state 2 shows the confirmed label. Any other
			// state shows neither.
			btnConfirm.setVisibility(order.getState() == 1 ? View.VISIBLE : View.GONE);
			
			if(order.getState()==2){
				convertView.findViewById(R.id.tvConfirmOrder).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.tvConfirmOrder).setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnConfirmOrder:
				final GiftProductOrder order = getOrder((Integer)v.getTag());
				if (order != null) {
					// Only the positive button sends the request. The negative button has no
					// listener, so it just closes the dialog.
					new AlertDialog.Builder(v.getContext()).setTitle("我的礼品").setMessage("请您确认已收到该礼品！").setPositiveButton("确认", new DialogInterface.OnClickListener() {
						
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							confirmReceipt(order);
						}
					}).setNegativeButton("取消", null).show();
				}
				break;
			}
		}
	}
	
	/**
	 * Fills the detail page, switches the flipper to child 1 and then calls refreshOrderState.
	 * That call must come after the switch, because refreshOrderState does nothing unless child 1
	 * is showing.
	 */
	protected final void showOrderDetail(GiftProductOrder order) {
		selectedOrder = order;
		
		setTextById(R.id.tvOrderAddress, selectedOrder.getaddress());
		setTextById(R.id.tvOrderInfoNumber, selectedOrder.getordernumber());
		setTextById(R.id.tvOrderInfoCreateTime, selectedOrder.getcreatetime());
		setTextById(R.id.tvOrderInfoProductNumber, selectedOrder.getproductnumber() + "");
		
		if (selectedOrder.getProduct() != null) {
			GiftProduct product = selectedOrder.getProduct();
			TextView tvGiftDescription = (TextView)findViewById(R.id.tvProductDescription);
			// A missing description and the literal text "null" both show the fallback sentence.
			if(product.getdescription()==null||product.getdescription().equals("null")){
				tvGiftDescription.setText("无产品功能特点介绍！");
			}else{
				// The description is rendered as HTML after a heading and a line break.
				tvGiftDescription.setText(Html.fromHtml("产品功能特点：<br/>"+product.getdescription()));
			}
			
			
			ViewPager scrollImages = (ViewPager)findViewById(R.id.vpGiftProductImages);
			// Reuses the image pager adapter defined in More_GiftOrderActivity for this product's
			// images.
			More_GiftOrderActivity.GiftImagePagerAdapter imgAdapter = new More_GiftOrderActivity.GiftImagePagerAdapter(this, product.getImages());
			scrollImages.setAdapter(imgAdapter);
			CirclePageIndicator cpiIndicator = (CirclePageIndicator)findViewById(R.id.cpiProductImages);
			cpiIndicator.setViewPager(scrollImages);
			// The indicator is moved to the first page only when there is at least one image.
			if(product.getImages().size()>0){
				cpiIndicator.setCurrentItem(0);
			}
		}
		
		boolean isShipped = selectedOrder.isShipped();
		setViewVisible(R.id.btnConfirmOrderByOrderInfo, isShipped);
		// Logistics text is filled only for shipped orders. For unshipped orders,
		// refreshOrderState hides the logistics block.
		if (isShipped) {
			setTextById(R.id.tvOrderLogistics, selectedOrder.getlogistics());
			setTextById(R.id.tvOrderLogisticsNumber, selectedOrder.getlogisticsnumber());
		}
		
		flipper.setDisplayedChild(1);
		setTextById(R.id.tvTitle, "订单详情");
		
		refreshOrderState();
	}
	
	private void refreshOrderState() {
		// Does nothing while the list is showing. A confirmation made from the list therefore
		// updates only the row.
		if (flipper.getDisplayedChild() == 1) {
			
			// The state text and the confirmed label exclude each other: state 2 shows only the
			// label.
			setViewVisible(R.id.tvOrderState, 2 != selectedOrder.getState());
			setTextById(R.id.tvOrderState, selectedOrder.getStateString());
			setViewVisible(R.id.tvConfirmOrderByOrderInfo, 2 == selectedOrder.getState());
			setViewVisible(R.id.btnConfirmOrderByOrderInfo, selectedOrder.isShipped());
			setViewVisible(R.id.llLogistics, selectedOrder.isShipped());
		}
	}
	
	/**
	 * The order must not be null, because its id is read right away to build the orderId
	 * parameter.
	 */
	protected final void confirmReceipt(final GiftProductOrder order) {
		ToastUtil.showLoading(this, "确认收货中...");
		
		RequestParams params = new RequestParams();
		params.put("orderId", order.getid() + "");
		
		String url = ApiUrls.productApiUrl + "ConfirmOrder";
		ChatManager.postAuthenticated(url, params, new TextFailureJsonHandler() {

			@Override
			public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					ToastUtil.hideLoading();
					if (response.has("result") && response.getInt("result") == 0) {
						// Updates the order locally instead of reloading. The same object is in
						// the adapter's list, so notifyDataSetChanged redraws its row with the
						// confirmed label.
						order.setState(2);
						More_GiftMylistActivity.this.adapter.notifyDataSetChanged();
						// Also updates the detail page if it is open on this order.
						refreshOrderState();
						
					} else {
						String message = response.optString("message");
						message = TextUtils.isEmpty(message) ? "确认失败!" : "确认失败!" + message;
						ToastUtil.showMessage(More_GiftMylistActivity.this, message, "我的礼品");
					}
					
				} catch (JSONException ex) {
					ex.printStackTrace();
					ToastUtil.showMessage(More_GiftMylistActivity.this, "确认失败!", "我的礼品");
				}
			}
			
			@Override
			public final void onFailure(int statusCode, Header[] headers, String json, Throwable e) {
				super.onFailure(statusCode, headers, json, e);
				ToastUtil.hideLoading();
				// A null body leaves only the prefix "确认失败，".
				ToastUtil.showMessage(More_GiftMylistActivity.this, "确认失败，" + (json == null ? "" : json), "我的礼品");
			}
		});
	}
}
