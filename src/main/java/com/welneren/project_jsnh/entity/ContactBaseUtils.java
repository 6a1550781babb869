/*
 * Converts a mixed list of contact entries to and from JSON with fastjson. The parse method reads
 * a JSON array and builds a ContactGroupEntity for each object whose "group" field is true, and a
 * ContactEntity for every other object.
 */
package com.welneren.project_jsnh.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ContactBaseUtils {

    public static String toJsonString(List<IContactBase> data) {
        return JSON.toJSONString(data);
    }

    public static List<IContactBase> parse(String json) {
        List<IContactBase> listRe = null;
        try {

            JSONArray array = JSON.parseArray(json);
            if (array != null) {
                listRe = new ArrayList<>();
                JSONObject item;
                for (int i = 0; i < array.size(); i++) {
                    item = array.getJSONObject(i);
                    // Null array elements are skipped rather than added.
                    if (item != null) {
                        // 含有 group 字段的为分组，否则为联系人
                        if (item.getBooleanValue("group")) {
                            listRe.add(array.getObject(i, ContactGroupEntity.class));
                        } else {
                            listRe.add(array.getObject(i, ContactEntity.class));
                        }
                    }
                }

            }
        } catch (Exception e) {
        }
        // Returns null when the text is not a JSON array. Because exceptions are swallowed, a
        // failure partway through returns the entries read so far.
        return listRe;
    }
}
