/*
 * Holds the directory for post images on external storage; the static block creates it once, when
 * the class is first loaded.
 */
package com.obdera.jianshe.bbs.common;

import android.os.Environment;

import java.io.File;

public class Constant {

	/** 发帖图片的存放目录, 以分隔符结尾 */
	public static final String IMG_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/jianshe99/img/";

	static {
		new File(IMG_PATH).mkdirs();
	}
}
