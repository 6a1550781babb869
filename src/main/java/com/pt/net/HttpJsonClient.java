/*
 * Posts a UTF-8 form to a URL and fills a new instance of the given class from the JSON object in
 * the response. Each public Integer or String field is matched to the key equal to its lowercased
 * name. The client comes fresh from TolerantHttpHelper.createHttpClient, and its connection
 * manager is shut down once the fields are set.
 */
package com.pt.net;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** 客户端 */
public final class HttpJsonClient {

    /**
     * post一个请求,并返回结果
     */
	public static Object postAndParse(String url,List<NameValuePair> list,Class<?> clazz) throws Exception{
    	HttpClient client = TolerantHttpHelper.createHttpClient();
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
        HttpResponse res = client.execute(post);
    	String result = EntityUtils.toString(res.getEntity(), "utf-8");
        // The class needs a public no-argument constructor; the method returns that new instance
        // or throws, never null.
        Object instance = clazz.newInstance();
        Field[] fields = clazz.getFields();
        JSONObject json = new JSONObject(result);
        for (Field f:fields) {
            // Fields are matched by type simple name, and getFields also returns inherited public
            // fields; any other field type is left unset, and a missing key makes get or getString
            // throw, ending the parse.
            if (f.getType().getSimpleName().equals("Integer")) {
                f.set(instance, json.get(f.getName().toLowerCase()));
            } else if (f.getType().getSimpleName().equals("String")) {
                f.set(instance, json.getString(f.getName().toLowerCase()));
            }
        }
        client.getConnectionManager().shutdown();
    	return instance;
    }
}
