/*
 * Holds only the image used when content is shared.
 */
package com.pt.entity;

import java.io.Serializable;

/**
 * 系统分享数据类
 */
@SuppressWarnings("serial")
public class ShareURL extends Entity implements Serializable {

	public String share_image;
	
}
