package com.obdera.lib.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * 日期转化工具类
 * 
 * 
 */
public class DateUtil {
	/**
	 * @param date
	 * @return 计算日期推算现在的时间差
	 */
	public static String getCreateAt(Date date) {
		// The whole span from date to now is counted, in years of 365 days and months of 30: a
		// date of Dec 30 read on Jan 2 of the next year gives "3天前".
		Calendar c = Calendar.getInstance();
		long minute = 60 * 1000L;
		long span = c.getTimeInMillis() - date.getTime();
		int now;
		if (span / (365 * 24 * 60 * minute) > 0) {
			now = (int) (span / (365 * 24 * 60 * minute));
			return now + "年前";
		} else {
			if (span / (30 * 24 * 60 * minute) > 0) {
				now = (int) (span / (30 * 24 * 60 * minute));
				return now + "月前";
			} else {
				if (span / (24 * 60 * minute) > 0) {
					now = (int) (span / (24 * 60 * minute));
					return now + "天前";
				} else {
					if (span / (60 * minute) > 0) {
						now = (int) (span / (60 * minute));
						return now + "小时前";
					} else {
						if (span / minute > 0) {
							now = (int) (span / minute);
							return now + "分钟前";
						} else {
							// Reached for less than a minute, which includes a date in the future.
							return "1分钟前";
						}
					}
				}
			}
		}
	}

	/**
	 * @param date
	 *          (String格式的日期)
	 * @return Date 返回 格式Date
	 */
	public static Date getDate(String date) {
		// Stays null when neither pattern parses the string.
		Date d = null;
		DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			d = df1.parse(date);
		} catch (ParseException pe) {
			pe.printStackTrace();
			// This pattern is the Date.toString() form. Locale.US lets the English day and month
			// names parse whatever the device locale is.
			DateFormat df2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy",
					Locale.US);
			try {
				d = df2.parse(date);
			} catch (ParseException pe1) {
				pe1.printStackTrace();
			}
		}
		return d;
	}

	/**
	 * @param date
	 *          (Date格式的日期)
	 * @return String 返回 格式String 时间
	 */
	public static String getString(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(date);
	}

}
