/*
 * Shows one gift product and lets the user order it with points, on a ViewFlipper whose children
 * are the details page (0), the shipping form (1) and the success page (2). onCreate fills the
 * details and image pager from the GiftProduct in the intent, and builds one radio button per
 * saved address of the current user. A separate new-address button shows a text field, and two
 * listeners keep it and the saved-address group from both being checked. The create-order click
 * opens page 1, resets the amount to 1 and preselects an address. The commit click posts product
 * id, amount and address to the CreateOrder endpoint, and a zero result moves to page 2.
 */
package com.welneren.project_jsnh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welneren.app.ChatManager;
import com.welneren.app.TextFailureJsonHandler;
import com.welneren.project_jsnh.entity.GiftProduct;
import com.welneren.project_jsnh.entity.UserInfo;
import com.welneren.project_jsnh.view.CirclePageIndicator;
import com.welneren.util.ApiUrls;
import com.pt.loadimage.ToastUtil;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class More_GiftOrderActivity extends BaseActivity {
    
    /**
     * Read from the intent in onCreate and used without a null check there and in the order
     * clicks.
     */
    protected GiftProduct product;
    
    protected InputMethodManager inputMethodManager;
    
    protected RadioGroup addressGroup;
    
    protected RadioButton newAddressButton;
    
    /**
     * Children are switched with setDisplayedChild: 0 details, 1 shipping form, 2 success, each
     * paired with a title change.
     */
    protected ViewFlipper flipper;
    
    /** Set while the address group is cleared, so its listener leaves the new-address button alone. */
    protected boolean suppressAddressCheck;
    
    /** 产品数量 */
    private int productAmount;
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_giftinfo_order);
        product = (GiftProduct) getIntent().getSerializableExtra("extra_key_gift_product");
        setRootClickListener();
        
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        addressGroup = (RadioGroup) findViewById(R.id.rgGiftOrderAddressList);
        flipper = (ViewFlipper) findViewById(R.id.vfGiftInfo);
        
        setTextById(R.id.tvProductName, product.getname());
        TextView description = (TextView) findViewById(R.id.tvProductDescription);
        // A literal "null" string counts as no description; otherwise the text is rendered as HTML
        // after a heading and a line break.
        if (product.getdescription() == null || product.getdescription().equals("null")) {
            description.setText("无产品功能特点介绍！");
        } else {
            description.setText(Html.fromHtml("产品功能特点：<br/>" + product.getdescription()));
        }
        setTextById(R.id.tvProductIntegral, product.getcredit() + "分");
        
        newAddressButton = (RadioButton) findViewById(R.id.rbNewAddress);
        newAddressButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The group is cleared with suppressAddressCheck set so its listener cannot
                // uncheck this button again during the clear. Focus and the soft keyboard are
                // posted so they run after the current check-change pass, when the field below has
                // been made visible.
                if (isChecked) {
                    suppressAddressCheck = true;
                    addressGroup.clearCheck();
                    suppressAddressCheck = false;
                    newAddressButton.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            View view = findViewById(R.id.etNewAddress);
                            view.setFocusable(true);
                            view.setFocusableInTouchMode(true);
                            view.requestFocus();
                            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                    // The top background is used while the field sits below the button; the single
                    // background is used when the button stands alone.
                    newAddressButton.setBackgroundResource(R.drawable.gift_order_address_top_bg);
                } else {
                    newAddressButton.setBackgroundResource(R.drawable.gift_order_address_single_bg);
                }
                // The new-address field is visible only while this button is checked.
                setViewVisible(R.id.etNewAddress, isChecked);
            }
            
        });
        
        addressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A real selection (id >= 0) unchecks the new-address button, so a saved address
                // and a new one are never both chosen; clearCheck reports -1, which also fails
                // this test.
                if (group.getCheckedRadioButtonId() >= 0 && !suppressAddressCheck) {
                    newAddressButton.setChecked(false);
                }
                
            }
        });
        
        if (ChatManager.getCurrentUser().getAddress() != null) {
            UserInfo.Address[] addressArray = ChatManager.getCurrentUser().getAddress();
            for (int i = 0; i < addressArray.length; i++) {
                int background;
                // Backgrounds join the buttons into one block: with 3 addresses they get top,
                // middle, bottom; with 1 address it gets the single background.
                if (addressArray.length > 1) {
                    if (i == 0) {
                        background = R.drawable.gift_order_address_top_bg;
                    } else if (i == addressArray.length - 1) {
                        background = R.drawable.gift_order_address_bottom_bg;
                    } else {
                        background = R.drawable.gift_order_address_middle_bg;
                    }
                } else {
                    background = R.drawable.gift_order_address_single_bg;
                }
                final RadioButton address = (RadioButton) LayoutInflater.from(this).inflate(R.layout.template_radio_button, null);
                address.setBackgroundResource(background);
                // Ids start at 1 so that commit can map id - 1 back to the array index and so
                // btnCreateOrder can select the first address with check(1).
                address.setId(i + 1);
                address.setText(addressArray[i].getAddress());
                address.setTag(Integer.valueOf(addressArray[i].getId()));
                addressGroup.addView(address, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        
        ViewPager pager = (ViewPager) findViewById(R.id.vpGiftProductImages);
        pager.setAdapter(new GiftImagePagerAdapter(this, product.getImages()));
        pager.setCurrentItem(0);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.cpiProductImages);
        indicator.setViewPager(pager);
    }
    
    @Override
    public final void onBackPressed() {
        // On the shipping form, Back returns to the details, hides the keyboard and unchecks the
        // new address; on the details or success page it leaves the activity.
        if (flipper.getDisplayedChild() == 1) {
            flipper.setDisplayedChild(0);
            setTextById(R.id.tvTitle, "商品详情");
            inputMethodManager.hideSoftInputFromWindow(newAddressButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            newAddressButton.setChecked(false);
            newAddressButton.requestFocus();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public final void things(final View v) {
        // Routes the activity's clicks by view id.
        switch (v.getId()) {
        case R.id.btnBack:
            onBackPressed();
            break;
        case R.id.btnViewGiftMyList:
            startActivity(new Intent(this, More_GiftMylistActivity.class));
            finish();
            break;
        case R.id.btnBackToGiftList:
            finish();
            break;
        case R.id.btnDecreaseProductAmount:
            // Clamped at 1: from 1 the decrement gives 0 and max restores 1. The decrease button
            // is enabled only above 1, and increase has no upper bound.
            productAmount--;
            productAmount = Math.max(1, productAmount);
            setTextById(R.id.tvOrderProductAmount, productAmount + "");
            findViewById(R.id.btnDecreaseProductAmount).setEnabled(productAmount > 1);
            break;
        case R.id.btnIncreaseProductAmount:
            productAmount++;
            setTextById(R.id.tvOrderProductAmount, productAmount + "");
            findViewById(R.id.btnDecreaseProductAmount).setEnabled(productAmount > 1);
            break;
        case R.id.btnCommitOrder:
            // Nothing is sent when isRapidClick returns true. The loading toast is hidden on every
            // early return below.
            if (!isRapidClick()) {
                ToastUtil.showLoading(this, "兑换礼品中...");
                final RequestParams params = new RequestParams();
                params.put("productId", product.getid() + "");
                params.put("number", productAmount + "");
                
                // A new address is sent with addressid "0" and the typed text, after validateViews
                // passes on the button's parent.
                if (newAddressButton.isChecked()) {
                    if (validateViews((View) newAddressButton.getParent())) {
                        params.put("addressid", "0");
                        params.put("address", getTextById(R.id.etNewAddress));
                    } else {
                        ToastUtil.hideLoading();
                        return;
                    }
                } else {
                    UserInfo.Address[] addressArray = ChatManager.getCurrentUser().getAddress();
                    // A checked id of 2 gives index 1. With nothing checked the id is -1, so the
                    // index is -2 and the invalid-address toast is shown.
                    int checkedRadioButtonIndex = addressGroup.getCheckedRadioButtonId() - 1;
                    if (addressArray == null || checkedRadioButtonIndex < 0 || checkedRadioButtonIndex >= addressArray.length) {
                        ToastUtil.hideLoading();
                        ToastUtil.showToast("收货地址无效!");
                        return;
                    }
                    params.put("addressid", addressArray[checkedRadioButtonIndex].getId() + "");
                    params.put("address", addressArray[checkedRadioButtonIndex].getAddress());
                }
                
                final String url = ApiUrls.productApiUrl + "CreateOrder";
                ChatManager.postAuthenticated(url, params, new TextFailureJsonHandler() {
                    
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                        try {
                            ToastUtil.hideLoading();
                            // Only a present result of 0 counts as success. Otherwise any server
                            // message is appended to the failure text. A JSONException, such as a
                            // non-integer result, shows the plain failure dialog.
                            if (json.has("result") && json.getInt("result") == 0) {
                                onExchangeSuccess(json);
                            } else {
                                String message = json.optString("message");
                                message = TextUtils.isEmpty(message) ? "兑换礼品失败!" : "兑换礼品失败!" + message;
                                ToastUtil.showDialog(More_GiftOrderActivity.this, message, "礼品屋");
                            }
                        } catch (JSONException e) {
                            ToastUtil.showDialog(More_GiftOrderActivity.this, "兑换礼品失败!", "礼品屋");
                        }
                    }
                    
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        ToastUtil.hideLoading();
                        // A null response body adds nothing after the failure prefix.
                        ToastUtil.showDialog(More_GiftOrderActivity.this, "兑换礼品失败，" + (responseString == null ? "" : responseString), "礼品屋");
                    }
                });
            }
            break;
        case R.id.btnCreateOrder:
            // Opening the form always restarts at amount 1 with the decrease button disabled.
            flipper.setDisplayedChild(1);
            setTextById(R.id.tvTitle, "收货信息");
            productAmount = 1;
            setTextById(R.id.tvOrderProductAmount, productAmount + "");
            findViewById(R.id.btnDecreaseProductAmount).setEnabled(false);
            setTextById(R.id.tvOrderProductName, product.getname());
            setTextById(R.id.tvOrderProductIntegral, product.getcredit() + "分");
            // With no saved addresses the new-address field opens at once. Otherwise the first
            // saved address (id 1) is checked, and the group listener then unchecks the
            // new-address button.
            if (addressGroup.getChildCount() == 0) {
                newAddressButton.setChecked(true);
            } else {
                addressGroup.check(1);
            }
            break;
        }
    }
    
    /**
     * Shows the success page and passes the response JSON to the current user's applyChanged.
     */
    protected final void onExchangeSuccess(JSONObject json) {
        flipper.setDisplayedChild(2);
        setTextById(R.id.tvTitle, "兑换成功");
        ChatManager.getCurrentUser().applyChanged(json);
    }
    
    /**
     * Supplies one page per product image. Each page inflates a layout with an ImageView and a
     * progress bar and loads the big image through Universal Image Loader. The options cache on
     * disk, reset the view before loading, scale exactly and fade in over 300 ms.
     */
    static final class GiftImagePagerAdapter extends PagerAdapter {
        
        private List<GiftProduct.GiftProductImage> images;
        
        private LayoutInflater inflater;
        
        private DisplayImageOptions displayOptions;
        
        GiftImagePagerAdapter(Context context, List<GiftProduct.GiftProductImage> images) {
            this.images = images;
            inflater = LayoutInflater.from(context);
            
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.transplant).resetViewBeforeLoading(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888)
                    .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the inflated view itself, so it can be removed directly.
            // isViewFromObject relies on the same identity.
            container.removeView((View) object);
        }
        
        @Override
        public int getCount() {
            return images.size();
        }
        
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.more_gift_product_item_image, view, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.ivProductImage);
            final ProgressBar loadingBar = (ProgressBar) imageLayout.findViewById(R.id.pbLoading);
            
            // The big-image address is built with the pager's context.
            String uri = images.get(position).getBig(view.getContext());
            // The progress bar is shown in onLoadingStarted and hidden in onLoadingFailed and onLoadingComplete.
            ImageLoader.getInstance().displayImage(uri, imageView, displayOptions, new SimpleImageLoadingListener() {
                
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingBar.setVisibility(View.VISIBLE);
                    
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadingBar.setVisibility(View.GONE);
                    
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingBar.setVisibility(View.GONE);
                    
                }
                
            });
            
            // The page is added to the container before being returned as its own key object.
            view.addView(imageLayout, 0);
            return imageLayout;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        
        /**
         * No pager state is kept, so nothing is restored and saveState returns null.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            
        }
        
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
    
}
