/*
 * Formats a byte count using 1024-based units and two decimal places.
 */
package com.obdera.jianshe.bbs.common;

import java.text.DecimalFormat;

public class GetFileSize {

	/**
	 * 字节数转成B, K, M或G表示.
	 */
	public static String formetFileSize(long size) {
		// With pattern "#.00", 1536 bytes gives 1.5, shown as "1.50K", and 1048576 gives "1.00M".
		// Sizes under 1024 skip it and print plain, as in "512B".
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "K";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "M";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "G";
	}
}
