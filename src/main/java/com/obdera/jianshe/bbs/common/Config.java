/*
 * Holds the server base address and pkey read from assets, plus getters that append fixed paths to
 * that base for each endpoint. load must run before any getter, because until then, or when the
 * asset fails to load, server and pkey are empty and every URL is just a path such as "/login".
 */
package com.obdera.jianshe.bbs.common;

import android.content.Context;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * 论坛服务器的地址和接口. 地址与pkey来自assets里的server.properties, 由Manager载入.
 */
public class Config {

	/**
	 * Public and mutable; getLoginDomain and getLogPath read it at call time, so setting it later
	 * changes their results.
	 */
	public static String domain = "";
	/** 是否向统计服务报告页面的显示和隐藏 */
	public static boolean useUMENG = true;

	private static String server = "";
	private static String pkey = "";

	public static void load(Context context) {
		Properties p = new Properties();
		try {
			InputStream in = context.getAssets().open("server.properties");
			p.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Missing keys, or a failed load that leaves p empty, fall back to "" rather than null.
		server = p.getProperty("server", "");
		pkey = p.getProperty("pkey", "");
	}

	/**
	 * 请求时间, 没有空格, 可以不编码放进GET的地址.
	 */
	public static String getDate(Date date) {
		// Pattern yyyyMMddHHmmss gives 14 digits with no separators, the value CatalogHelper both
		// signs and sends.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	public static String getPkey() {
		return pkey;
	}

	public static String getLoginDomain() {
		return "@" + domain;
	}

	public static String getLogPath() {
		return domain + "/log";
	}

	/**
	 * Every endpoint getter concatenates the current server with a fixed path, so none caches a
	 * result from before load.
	 */
	public static String getLoginInterface() {
		return server + "/login";
	}

	public static String getProfileUrl() {
		return server + "/profile";
	}

	public static String getRegisterInterface() {
		return server + "/register";
	}

	public static String getPostListUrl() {
		return server + "/topics";
	}

	public static String getTopicContentUrl() {
		return server + "/content";
	}

	public static String getPostUrl() {
		return server + "/post";
	}

	public static String getResponseUrl() {
		return server + "/feedback";
	}

	public static String getForumsUrl() {
		return server + "/forums";
	}

	public static String getRepleyListUrl() {
		return server + "/replies";
	}

	public static String getCollectUrl() {
		return server + "/collect";
	}

	public static String getUpdateUrl() {
		return server + "/update";
	}

	public static String getServerTimeInterface() {
		return server + "/time";
	}

	public static String getUploadImageUrl() {
		return server + "/upload";
	}
}
