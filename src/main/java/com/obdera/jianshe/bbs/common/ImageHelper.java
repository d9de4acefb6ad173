/*
 * Keeps downloaded images in an "images" folder under the app cache, one file per URL named by the
 * URL's MD5. getBitmap fills the cache on a miss. The size and clear methods work on the same
 * folder, which every call re-creates if it is absent.
 */
package com.obdera.jianshe.bbs.common;

import android.content.Context;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.lib.crypto.MD5;
import com.obdera.lib.util.FileUtil;
import com.obdera.lib.util.ImageUtil;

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
		// The same URL always maps to the same file name, so a second request for it reads the
		// cached file.
		return new File(getCacheDir(context), MD5.getMD5(url));
	}

	/**
	 * 缓存中的图片, 没有时先下载到缓存. 会访问网络, 须在工作线程调用.
	 * 
	 * @return 图片, 下载或解码失败时为null
	 */
	public static Bitmap getBitmap(Context context, String url) {
		File file = getCacheFile(context, url);
		// A missing or zero-length file both have length 0 and trigger a download; if
		// ImageUtil.download reports failure, null is returned without decoding.
		if (file.length() == 0 && !ImageUtil.download(url, file.getAbsolutePath())) {
			return null;
		}
		// BitmapFactory.decodeFile returns null for a file it cannot decode, so callers must
		// handle null even after a successful download.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static long getFileCacheSize(Context context) {
		long size = 0;
		// listFiles returns null when the folder cannot be listed; the total is then 0.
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
