/*
 * Small string helpers: int parsing with a default, email matching, and a relative time label in
 * Chinese.
 */
package com.obdera.jianshe.bbs.common;

import com.obdera.lib.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * A null string throws inside the try and yields defValue, just as non-numeric text or
	 * overflow does; surrounding spaces are trimmed first.
	 */
	public static int toInt(String str, int defValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int toInt(Object obj) {
		return obj == null ? 0 : toInt(obj.toString(), 0);
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"形式的时间离现在多久: 刚刚, N分钟前, N小时前, N天前, 再早则为日期.
	 */
	public static String friendly_time(String sdate) {
		// A null string, or one DateUtil.getDate cannot turn into a Date, gives "".
		Date time = sdate == null ? null : DateUtil.getDate(sdate);
		if (time == null) {
			return "";
		}
		// Whole minutes elapsed, rounded down. 90 minutes gives "1小时前", 2160 minutes gives "1天前",
		// and a future time gives a negative count that falls into "刚刚".
		long minutes = (System.currentTimeMillis() - time.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 10 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		// Ten days or more shows only the date in yyyy-MM-dd form.
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}
}
