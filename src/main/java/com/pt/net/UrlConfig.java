/*
 * Holds the service URLs as static strings, filled once from string resources the first time the
 * class is used. Every resource is formatted with baseUrl as its only argument, and apiUrl is
 * built by plain concatenation. ShareApplication.instance must already exist when the class is
 * first touched.
 */
package com.pt.net;

import android.content.res.Resources;

import com.pt.app.ShareApplication;
import com.pt.res.R;

public final class UrlConfig {
    public static String baseUrl;
    public static String topUrl = "?action=top";
    public static String apiUrl;
    public static String recommendUrl;// 推荐
    public static String searchUrl;// 搜索
    public static String categoryUrl;// 分类
    public static String rankUrl;// 排行
    public static String updateUrl;// 升级
    public static String feedbackUrl;// 反馈
    static {
        Resources res = ShareApplication.instance.getResources();
        baseUrl = res.getString(R.string.base_url);
        // The array fills getString's varargs, so baseUrl becomes format argument one; a resource
        // "%1$s?x" would give baseUrl followed by "?x".
        String[] params = { baseUrl };
        apiUrl = baseUrl + "/api_v2.php";
        // Replaces the field's initial value, so after class setup topUrl always comes from the
        // top_url resource.
        topUrl = res.getString(R.string.top_url, params);
        recommendUrl = res.getString(R.string.recommend_url, params);
        searchUrl = res.getString(R.string.search_url, params);
        categoryUrl = res.getString(R.string.category_url, params);
        rankUrl = res.getString(R.string.rank_url, params);
        updateUrl = res.getString(R.string.update_url, params);
        feedbackUrl = res.getString(R.string.feedback_url, params);
    }
}
