/*
 * Checks primary external storage through Environment. It reports whether that storage is mounted
 * and writable, and measures free space in whole MiB from StatFs block counts.
 */
package com.obdera.lib.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 
 * SD工具类
 * 
 * 
 */
public class SDCardUtil {

	/**
	 * 检查SD卡是否存在并且是可写的
	 * 
	 * @return 
	 * 		true表示存在并可写，false表示不存在或不可写
	 */
	public static boolean detectAvailable() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& Environment.getExternalStorageDirectory().canWrite()) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * 检测并返回是否有可用空间
	 * 
	 * @param minSize
	 *          最小需求容量
	 * @return
	 * 		true表示空间足够，可用，false表示空间不够
	 */
	public static boolean detectStorage(int minSize) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			// 获取SDCard上每个block的SIZE
			long blocSize = statfs.getBlockSize();
			// 获取可供程序使用的Block的数量
			long availaBlock = statfs.getAvailableBlocks();
			// 计算标准大小使用：1024，当然使用1000也可以
			long freeSize = (availaBlock * blocSize) / 1024 / 1024;
			// freeSize is in whole MiB, rounded down, and must exceed minSize: 2560 free blocks of
			// 4096 bytes make 10 MiB, which fails for minSize 10.
			if (freeSize > minSize) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param path
	 *          路径
	 * @return 
	 * 		空间大小M
	 */
	public static long getStorage(String path) {
		long freeSize = 0;
		// The mount check is for primary external storage even when path points elsewhere. While
		// that storage is unmounted, 0 is returned.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			StatFs statfs = new StatFs(path);
			// 获取SDCard上每个block的SIZE
			long nBlocSize = statfs.getBlockSize();
			// 获取可供程序使用的Block的数量
			long nAvailaBlock = statfs.getAvailableBlocks();
			// 计算标准大小使用：1024，当然使用1000也可以
			freeSize = (nAvailaBlock * nBlocSize) / 1024 / 1024;
		}
		return freeSize;
	}

}
