package com.welneren.project_jsnh.entity;

import java.io.Serializable;

/**
 * contact item base
 */
public interface IContactBase extends Serializable {
    /**
     * 获取ID
     */
    public int getId();

    /**
     * 是否为组
     */
    public boolean isGroup();

    /**
     * 获取联系人数量
     */
    public int getContactsCount();

}
