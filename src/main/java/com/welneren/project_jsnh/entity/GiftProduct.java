/*
 * Represents a gift that can be redeemed for credit, with its name, virtual flag, credit cost,
 * stock count, description and a list of images. unformatFrom fills it from a JSON object, turning
 * the numeric isvirtual value into a boolean and appending one GiftProductImage per entry of the
 * images array. Each image holds an id and optional small and big URLs. When a URL is missing, the
 * image getters build one from the id and a pixel size taken from the app's dimension resources,
 * then keep it for later calls.
 */
package com.welneren.project_jsnh.entity;

import android.content.Context;
import android.text.TextUtils;

import com.welneren.util.ApiUrls;
import com.welneren.chat.entity.IJsonFormater;
import com.welneren.project_jsnh.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftProduct implements IJsonFormater,Serializable {
	
	private static final long serialVersionUID = 2818417234801790209L;
    
    //定义成员变量
    private int m_id;
    // 商品名
    private String m_name;
    // 是否是虚拟商品
    private boolean m_isvirtual;
    // 商品兑换分数
    private int m_credit;
    // 商品库存
    private int m_inventory;
    // 商品详情
    private String m_description;

    private ArrayList<GiftProductImage> m_lstGiftProductImages = new ArrayList<GiftProductImage>();
    
    public int getid(){
        return m_id;
    }
    public void setid(int value){
        this.m_id = value;
    }

    public String getname(){
        return m_name;
    }
    public void setname(String value){
        this.m_name = value;
    }

    public boolean getisvirtual(){
        return m_isvirtual;
    }
    public void setisvirtual(boolean value){
        this.m_isvirtual = value;
    }

    public int getcredit(){
        return m_credit;
    }
    public void setcredit(int value){
        this.m_credit = value;
    }

    public int getinventory(){
        return m_inventory;
    }
    public void setinventory(int value){
        this.m_inventory = value;
    }

    public String getdescription(){
        return m_description;
    }
    public void setdescription(String value){
        this.m_description = value;
    }

    /**
     * Returns the live list typed as List, so callers can change this product's images through it.
     */
    public List<GiftProductImage> getImages(){
        return m_lstGiftProductImages;
    }
	
    public GiftProduct() {
        super();
        
    }
    
    /**
     * The boolean from unformatFrom is ignored, so a malformed object yields a product holding
     * only the fields read before the error.
     */
    public GiftProduct(JSONObject obj) {
        super();
        unformatFrom(obj);
    }

    public GiftProduct(GiftProduct value) {
        super();
        copyFrom(value);
        
    }

    /**
     * Copies the six scalar fields by assignment. It returns false only when an exception is
     * thrown, for example when value is null.
     */
    public boolean copyFrom(GiftProduct value) {
        boolean bSuccess = false;
        try{
            m_id = value.m_id;
            
            m_name = value.m_name;
            
            m_isvirtual = value.m_isvirtual;
            
            m_credit = value.m_credit;
            
            m_inventory = value.m_inventory;
            
            m_description = value.m_description;
            
            bSuccess = true;
        }catch(Exception ex){
            
        }

        return bSuccess;
    }
    
    public JSONObject GetJsonObject() {
        
        JSONObject job = new JSONObject();
        formatTo(job);
        return job;
    }

	@Override
	public boolean formatTo(JSONObject obj) {
		
		boolean bSuccess = true;
		
		return bSuccess;
	}

	/**
	 * Only keys present in obj overwrite fields. Images are appended to the existing list, and a
	 * JSONException prints its trace and returns false, leaving the fields already read set.
	 */
	@Override
	public boolean unformatFrom(JSONObject obj) {
		
		boolean bSuccess = false;
        try{
            if(obj.has("id"))    m_id = obj.getInt("id");
            if(obj.has("name"))    m_name = obj.getString("name");
            // optInt reads the flag as a number with 0 as the fallback, so only 1 means virtual.
            // For example 1 gives true, while 0, 2 or an unreadable value gives false.
            if(obj.has("isvirtual"))    m_isvirtual = obj.optInt("isvirtual") == 1 ? true:false;
            if(obj.has("credit"))    m_credit = obj.getInt("credit");
            if(obj.has("inventory"))    m_inventory = obj.getInt("inventory");
            if(obj.has("description"))    m_description = obj.getString("description");
            if(obj.has("images")) {
                JSONArray imagesObj = obj.getJSONArray("images");
                if(imagesObj != null){
                    for(int i=0;i<imagesObj.length();i++){
                    	GiftProductImage item = new GiftProductImage();
                        item.unformatFrom(imagesObj.getJSONObject(i));
                        m_lstGiftProductImages.add(item);
                    }
                }
            }
            
            bSuccess = true;
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return bSuccess;
	}
	
	/**
	 * One product image: an id plus cached small and big URLs, which either come from JSON or are
	 * built on first request.
	 */
	public static class GiftProductImage implements Serializable
    {
        private static final long serialVersionUID = 4970525816290890442L;
        //id
        private int m_nId;
        // 图片地址
        private String m_strSmall;
        // 图片地址
        private String m_strBig;
        
        public int getId(){
            return m_nId;
        }
        public void setId(int value){
            this.m_nId = value;
        }

        /**
         * Builds the URL only when none is stored and the id is non-zero. It formats
         * ApiUrls.fileGetUrlFormat with the id as a string and the small width and height in
         * pixels, then caches the result. The context is touched only when building, so the sizes
         * from the first call stick. With id 0 and no stored URL, it returns the stored value
         * unchanged, which is null if nothing was ever set.
         */
        public String getSmall(Context context){
        	if(TextUtils.isEmpty(m_strSmall) && m_nId != 0){
        		int width = context.getResources().getDimensionPixelSize(R.dimen.more_gift_image_small_width);
        		int height = context.getResources().getDimensionPixelSize(R.dimen.more_gift_image_small_height);
        		m_strSmall = String.format(ApiUrls.fileGetUrlFormat, m_nId + "", width,height);
        	}
            return m_strSmall;
        }

        /**
         * Same lazy build as getSmall but with the big dimension resources and its own cache, so
         * filling one URL never fills the other.
         */
        public String getBig(Context context){
        	if(TextUtils.isEmpty(m_strBig) && m_nId != 0){
        		int width = context.getResources().getDimensionPixelSize(R.dimen.more_gift_image_big_width);
        		int height = context.getResources().getDimensionPixelSize(R.dimen.more_gift_image_big_height);
        		m_strBig = String.format(ApiUrls.fileGetUrlFormat, m_nId+"", width,height);
        	}
        	return m_strBig;
        }
        
        public GiftProductImage()
        {
            super();
        }
        
        /**
         * Copies the cached URLs as well, so the copy will not rebuild a URL the source already
         * built or received.
         */
        public GiftProductImage(GiftProductImage value) {
            
            m_nId = value.m_nId;
            
            m_strSmall = value.m_strSmall;
            
            m_strBig = value.m_strBig;
            
        }
        
        /**
         * URLs supplied under small and big are kept as given and take precedence, because the
         * getters only build a URL when the stored one is empty.
         */
        public boolean unformatFrom(JSONObject obj) {
            boolean bSuccess = false;
            try{
                if(obj.has("id"))    m_nId = obj.getInt("id");
                if(obj.has("small"))    m_strSmall = obj.getString("small");
                if(obj.has("big"))    m_strBig = obj.getString("big");
                bSuccess = true;
            }catch(JSONException ex){
                
            }
            return bSuccess;
        }
        
    }
	
}
