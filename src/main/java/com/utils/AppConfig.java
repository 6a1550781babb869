package com.utils;

/**
 * 应用配置
 */
public final class AppConfig {
	/** The channel id; the same value as ChannelConfig.pid. */
	public static String pid = ChannelConfig.pid;
}
