package com.welneren.project_jsnh.entity;

import com.a.a.a_2;
import com.a.a.b_2;
import com.a.a.e;

import java.util.ArrayList;
import java.util.List;

public final class ContactBaseUtils {

    public static String toJsonString(List<IContactBase> data) {
        return a_2.a(data);
    }

    public static List<IContactBase> parse(String json) {
        // Stays null if the parse result is null or an exception is thrown before the list is
        // created.
        List<IContactBase> listRe = null;
        try {

            b_2 array = a_2.c(json);
            if (array != null) {
                listRe = new ArrayList<>();
                e item;
                for (int i = 0; i < array.size(); i++) {
                    item = array.a(i);
                    // Null items are skipped, so the result can be shorter than the array.
                    if (item != null) {
                        // 含有 group 字段的为分组，否则为联系人
                        if (item.e("group")) {
                            listRe.add(array.a(i, ContactGroupEntity.class));
                        } else {
                            listRe.add(array.a(i, ContactEntity.class));
                        }
                    }
                }

            }
        } catch (Exception e) {
        }
        return listRe;
    }
}
