/*
 * Lists gift products that can be exchanged for points. onCreate closes the screen for students or
 * when nobody is logged in, then posts to ProductList and fills GiftAdapter from the products
 * array. Tapping a row opens the order screen with that GiftProduct as an extra, and onResume
 * shows the user's current points. A transport error, a nonzero result or a malformed product
 * shows a message titled 礼品屋 instead of filling the list.
 */
package com.welneren.project_jsnh;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.util.ApiUrls;
import com.welneren.project_jsnh.entity.GiftProduct;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼品兑换
 * 
 */
public class More_GiftActivity extends BaseActivity {
	GiftAdapter adapter;

	private ListView productList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_gift);
		
		// Students and logged-out users leave before any view or request is set up.
		if (ChatManager.getCurrentUser() == null || ChatManager.getCurrentUser().isStudent()) {
			this.finish();
			return;
		}
		
		productList = (ListView) this.findViewById(R.id.lvProductList);
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads through the adapter, which holds products only after a successful load.
				GiftProduct product = adapter.getProduct(position);
				Intent intent = new Intent(More_GiftActivity.this, More_GiftOrderActivity.class);
				intent.putExtra("extra_key_gift_product", product);
				startActivity(intent);
			}
		});
		
		adapter = new GiftAdapter();
		productList.setAdapter(adapter);
		
		// Shown before the request; the success path hides it at the start of parsing and
		// onFailure hides it after the base handler runs.
		ToastUtil.showLoading(More_GiftActivity.this, "加载礼品中...");
		RequestParams params = new RequestParams();
		
		ChatManager.postAuthenticated(ApiUrls.productApiUrl
				+ "ProductList", params,
				new TextFailureJsonHandler() {


					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						try {
							
							ToastUtil.hideLoading();
							
							// The list is filled only when result is present and equal to 0 and a
							// products array exists. Otherwise any non-empty server message is
							// appended to the failure prompt.
							if (json.has("result") && json.getInt("result") == 0 && json.has("products")) {
								JSONArray products = json.getJSONArray("products");
								List<GiftProduct> records = new ArrayList<GiftProduct>();
								
								for (int i = 0; i < products.length(); ++i)
								{
									GiftProduct product = new GiftProduct();
									// Each product fills itself from its JSON object. A
									// JSONException on any item skips setProducts for the whole
									// batch and shows the failure message instead.
									product.unformatFrom(products.getJSONObject(i));
									records.add(product);
								}
								
								adapter.setProducts(records);
							}
							else
							{
								String prompt = "加载礼品失败!";
								String message = json.optString("message");
								if (!TextUtils.isEmpty(message)) {
									prompt += message;
								}
								ToastUtil.showMessage(More_GiftActivity.this,
										prompt, "礼品屋");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.showMessage(More_GiftActivity.this,
									"加载礼品失败!", "礼品屋");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String message, Throwable error) {
						super.onFailure(statusCode, headers, message, error);
						
						ToastUtil.hideLoading();
						ToastUtil.showMessage(More_GiftActivity.this,
								"加载礼品失败，" + (message == null ? "" : message), "礼品屋");
					}
				});
	}
	
	@Override
	protected void onResume() {
		// Set on every resume, not only at creation, so the points shown are read again each time
		// the screen returns to the front, such as after placing an order.
		setTextById(R.id.tvIntegral, ChatManager.getCurrentUser().getUserIntegral() + "分");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void things(View button) {
		switch (button.getId()) {
		case R.id.btnBack:
			this.onBackPressed();
			break;
		case R.id.btnMyGift:
			startActivity(new Intent(this, More_GiftMylistActivity.class));
			break;
		default:
			break;
		}

	}

	final class GiftAdapter extends BaseAdapter {
		private List<GiftProduct> products;

		@Override
		public Object getItem(int position) {
			return getProduct(position);
		}
		
		public void setProducts(List<GiftProduct> records) {
			this.products = records;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return products != null ? products.size() : 0;
		}
		
		public GiftProduct getProduct(int position) {
			// Returns null before products are loaded; getView then leaves the row's views
			// untouched.
			return products != null ? products.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Uses the product's own id, or 0 before products are loaded.
			return products != null ? products.get(position).getid() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			if (convertView == null) {
				result = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.more_giftlist_item_layout, null);
			}
			
			// 设置数据
			GiftProduct data = getProduct(position);
			
			if (data != null) {
				setTextInView(result, R.id.tvProductName, data.getname());
				setTextInView(result, R.id.tvProductIntegral, data.getcredit() + "分");
				ImageView iv = (ImageView) result.findViewById(R.id.ivGiftSmall);
				
				// Only the small version of the first image is shown, built with this activity as
				// context. With no images, an empty URI is given to the loader for this row.
				if (data.getImages() != null && data.getImages().size() > 0) {
					ImageLoader.getInstance().displayImage(data.getImages().get(0).getSmall(More_GiftActivity.this),
							iv);
				} else {
					ImageLoader.getInstance().displayImage("",
							iv);
				}
			}

			return result;
		}
	}
}
