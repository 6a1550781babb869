package com.utils;

/**
 * 渠道配置
 */
public final class ChannelConfig {
	/** Channel (product) id sent with every request to the statistics server. */
	public static String pid = "1";
}
