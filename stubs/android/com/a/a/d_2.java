// Stands in for com.alibaba.fastjson.JSONException (fastjson 1.2.83) under the obfuscated name the app calls.
package com.a.a;

public class d_2 extends com.alibaba.fastjson.JSONException {
}
