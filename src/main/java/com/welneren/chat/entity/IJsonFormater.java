/*
 * Two-way JSON mapping contract; both methods report failure by returning false.
 */
package com.welneren.chat.entity;

import org.json.JSONObject;

public interface IJsonFormater {
    public boolean formatTo(JSONObject jo);
    public boolean unformatFrom(JSONObject jo);
}
