/*
 * Models one gift redemption order: its ids, order number, creation time, a numeric state,
 * shipping address and logistics details, plus the ordered GiftProduct. unformatFrom reads these
 * from a JSON object; it parses the state from its string form and builds the product from the
 * nested products object. getStateString and isShipped turn the state code into a display label or
 * a shipped test.
 */
package com.welneren.project_jsnh.entity;

import com.welneren.chat.entity.IJsonFormater;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftProductOrder implements IJsonFormater {
    
    //定义成员变量
    // id
    private int m_id;
    // 商品编号
    private int m_productnumber;
    // 商品信息
    private GiftProduct m_gpProduct;
    // 订单号
    private String m_ordernumber;
    // 订单时间
    private String m_createtime;
    // 状态 ：0、待发货 , 1、已发货,2 已经完成,3 已经关闭
    private int m_state;
    // 地址
    private String m_address;
    // 物流
    private String m_logistics;
    // 物流编号
    private String m_logisticsnumber;

    public int getid(){
        return m_id;
    }
    public void setid(int value){
        this.m_id = value;
    }

    public int getproductnumber(){
        return m_productnumber;
    }

    public GiftProduct getProduct(){
        return m_gpProduct;
    }
    
    public String getordernumber(){
        return m_ordernumber;
    }

    public String getcreatetime(){
        return m_createtime;
    }
    public void setcreatetime(String value){
        this.m_createtime = value;
    }

    public int getState(){
        return m_state;
    }
    /**是否已发货*/
    public boolean isShipped(){
    	// True only for state 1; a completed order (2) returns false.
    	return m_state == 1;
    }
    /**
     * Maps codes 0 to 3 to the four labels listed on the state field. Any other code, including
     * the -1 set for an unparseable state, gives an empty string.
     */
    public String getStateString(){
    	return m_state == 0 ? "待发货" : (m_state == 1 ? "已发货" : (m_state == 2 ? "已完成" : (m_state == 3 ? "已关闭" : "")));
    }
    public void setState(int value){
        this.m_state = value;
    }

    public String getaddress(){
        return m_address;
    }
    public void setaddress(String value){
        this.m_address = value;
    }

    public String getlogistics(){
        return m_logistics;
    }
    public void setlogistics(String value){
        this.m_logistics = value;
    }

    public String getlogisticsnumber(){
        return m_logisticsnumber;
    }
    public void setlogisticsnumber(String value){
        this.m_logisticsnumber = value;
    }
    
    public GiftProductOrder() {
        super();
        
    }
    
    /**
     * The boolean from unformatFrom is ignored, so a malformed object leaves fields after the
     * error at their defaults.
     */
    public GiftProductOrder(JSONObject obj) {
        super();
        unformatFrom(obj);
    }

    public GiftProductOrder(GiftProductOrder value) {
        super();
        copyFrom(value);
    }

    /**
     * The product is assigned by reference, not cloned, so both orders share one GiftProduct and
     * changes to it show in each.
     */
    public boolean copyFrom(GiftProductOrder value) {
        boolean bSuccess = false;
        try{
            m_id = value.m_id;
            
            m_productnumber = value.m_productnumber;
            
            m_ordernumber = value.m_ordernumber;
            
            m_createtime = value.m_createtime;
            
            m_state = value.m_state;
            
            m_address = value.m_address;
            
            m_logistics = value.m_logistics;
            
            m_logisticsnumber = value.m_logisticsnumber;
            
            m_gpProduct = value.m_gpProduct;
            
            bSuccess = true;
        }catch(Exception ex){}
        return bSuccess;
    }
    
    public JSONObject GetJsonObject() {
        JSONObject job = new JSONObject();
        formatTo(job);
        return job;
    }

	@Override
	public boolean formatTo(JSONObject obj) {
		
		boolean bSuccess = false;
		return bSuccess;
	}

	/**
	 * Only keys present in obj overwrite fields. A JSONException outside the state block prints
	 * its trace and returns false, keeping the fields already read.
	 */
	@Override
	public boolean unformatFrom(JSONObject obj) {
		
		boolean bSuccess = false;
        try{
            if(obj.has("id"))    m_id = obj.getInt("id");
            if(obj.has("productnumber"))    m_productnumber = obj.getInt("productnumber");
            if(obj.has("ordernumber"))    m_ordernumber = obj.getString("ordernumber");
            if(obj.has("createtime"))    m_createtime = obj.getString("createtime");
            if(obj.has("state")) {
            	// The inner catch takes any Exception, including a JSONException from getString.
            	// An unreadable state such as "1.0" or "sent" therefore sets -1 and the parse goes
            	// on, instead of failing.
            	try {
            		m_state = Integer.parseInt(obj.getString("state"));
				} catch (Exception e) {
					m_state = -1;
				}
            }
            if(obj.has("address"))    m_address = obj.getString("address");
            if(obj.has("logistics"))    m_logistics = obj.getString("logistics");
            if(obj.has("logisticsnumber"))    m_logisticsnumber = obj.getString("logisticsnumber");
            if(obj.has("products")) {
                JSONObject productsObj = obj.getJSONObject("products");
                // Each parse creates a fresh GiftProduct, replacing any earlier one. Its
                // unformatFrom result is ignored, so a partly read product is still kept.
                m_gpProduct = new GiftProduct();
                m_gpProduct.unformatFrom(productsObj);
            }
            
            bSuccess = true;
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return bSuccess;
	}
	
}
