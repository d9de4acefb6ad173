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
		// Each field is compared on its own, not as one total span: a date of Dec 30 read on Jan 2
		// of the next year gives "1年前".
		Calendar c = Calendar.getInstance();
		int now;
		// getYear() counts from 1900, hence +1900. getMonth() is 0-based like Calendar.MONTH, so
		// the two are subtracted directly.
		if ((c.get(Calendar.YEAR) - (date.getYear() + 1900)) > 0) {
			now = c.get(Calendar.YEAR) - (date.getYear() + 1900);
			return now + "年前";
		} else {
			if ((c.get(Calendar.MONTH) - date.getMonth()) > 0) {
				now = c.get(Calendar.MONTH) - date.getMonth();
				return now + "月前";
			} else {
				if ((c.get(Calendar.DAY_OF_MONTH) - date.getDate()) > 0) {
					now = c.get(Calendar.DAY_OF_MONTH) - date.getDate();
					return now + "天前";
				} else {
					if ((c.get(Calendar.HOUR_OF_DAY) - date.getHours()) > 0) {
						now = c.get(Calendar.HOUR_OF_DAY) - date.getHours();
						return now + "小时前";
					} else {
						if (c.get(Calendar.MINUTE) - date.getMinutes() > 0) {
							now = c.get(Calendar.MINUTE) - date.getMinutes();
							return now + "分钟前";
						} else {
							// Reached when no field of now is larger, which includes a date in the
							// future.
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
