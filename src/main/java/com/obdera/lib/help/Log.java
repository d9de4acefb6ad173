/*
 * Appends timestamped lines to one log file on external storage, chosen by init. When the file has
 * grown past 10 MB it is emptied and writing starts again from the beginning.
 */
package com.obdera.lib.help;

import android.os.Environment;

import com.obdera.lib.util.DateUtil;
import com.obdera.lib.util.SDCardUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

public class Log {

	private static File file;
	/**
	 * 日志文件最大长度
	 */
	private static final int LOG_FILE_MAX_SIZE = 10 * 1024 * 1024;
	/**
	 * 日志标志
	 */
	private static final String EXTENTION = ".log";

	/**
	 * Must be called before write, which uses file without a check; mkdirs creates any missing
	 * parent directories.
	 */
	public static void init(String path, String domain) {
		file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ path
				+ File.separator
				+ domain + EXTENTION);
		file.getParentFile().mkdirs();
	}

	/**
	 * 把消息写入log文件中
	 * <p>
	 * 需在AndroidManifest中配置写入权限
	 * <p>
	 * <uses-permission
	 * android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
	 * 
	 * @param message
	 */
	public static void write(String message) {
		// When external storage is unavailable the message is dropped without notice.
		if (SDCardUtil.detectAvailable()) {
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				RandomAccessFile ra = new RandomAccessFile(file, "rw");
				// The size is checked before writing, so the file can exceed the limit by one
				// message; after truncation it holds only the new line.
				if (file.length() > LOG_FILE_MAX_SIZE) {
					// 文件过大,从文件头开始写入数据
					ra.seek(0);
					ra.setLength(0);
				} else {
					ra.seek(ra.length());
				}
				// writeBytes keeps only the low eight bits of each char, so characters outside
				// Latin-1, such as Chinese text, are not stored intact.
				ra.writeBytes(DateUtil.getString(new Date()) + " : "
						+ message + "\r\n");
				ra.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
