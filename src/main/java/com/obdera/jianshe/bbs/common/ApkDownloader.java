/*
 * Downloads an update package over HTTP into a fixed file on external storage and reports the
 * result with SplashActivity's DOWNLOAD_YES or DOWNLOAD_NO codes. getApkPath returns the saved
 * path only after a successful downloadApk.
 */
package com.obdera.jianshe.bbs.common;

import android.os.Environment;

import com.obdera.jianshe.bbs.SplashActivity;
import com.obdera.jianshe.bbs.net.ApacheClient;
import com.obdera.jianshe.bbs.net.HttpClient;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * 下载新版本的安装包.
 */
public class ApkDownloader {
	private String url;
	private String apkPath;

	public ApkDownloader(String url) {
		this.url = url;
	}

	/**
	 * @return SplashActivity.DOWNLOAD_YES, 或失败时的DOWNLOAD_NO
	 */
	public int downloadApk() {
		// The directory is created if absent and the file name is fixed, so each download replaces
		// the previous package.
		File dir = new File(Environment.getExternalStorageDirectory(), "jianshe99");
		dir.mkdirs();
		File file = new File(dir, "bbs.apk");
		try {
			HttpURLConnection conn = ApacheClient.getConnection(url);
			try {
				// Only a 200 reply whose body HttpClient.toFile reports as written counts as
				// success; any other code or a false result falls through to DOWNLOAD_NO.
				if (conn.getResponseCode() == 200
						&& HttpClient.toFile(file, conn.getInputStream())) {
					apkPath = file.getAbsolutePath();
					return SplashActivity.DOWNLOAD_YES;
				}
			} finally {
				// Runs whether the check passed, failed or threw, so the connection is released on
				// every path.
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any exception, including a failed connect, is logged and ends in DOWNLOAD_NO;
			// apkPath then keeps its old value.
			e.printStackTrace();
		}
		return SplashActivity.DOWNLOAD_NO;
	}

	public String getApkPath() {
		return apkPath;
	}
}
