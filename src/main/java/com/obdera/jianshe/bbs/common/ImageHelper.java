package com.obdera.jianshe.bbs.common;

import android.content.Context;

import com.obdera.lib.crypto.MD5;
import com.obdera.lib.util.FileUtil;

import java.io.File;

/**
 * 回帖和看图时下载的图片缓存.
 */
public class ImageHelper {

	private static File getCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		return dir;
	}

	/** url对应的缓存文件 */
	public static File getCacheFile(Context context, String url) {
		return new File(getCacheDir(context), MD5.getMD5(url));
	}

	public static long getFileCacheSize(Context context) {
		long size = 0;
		File[] files = getCacheDir(context).listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.length();
			}
		}
		return size;
	}

	public static void clearFileCache(Context context) {
		FileUtil.delete(getCacheDir(context).getAbsolutePath());
	}
}
