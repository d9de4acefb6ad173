package com.obdera.lib.util;

/**
 * URL转换类
 * 
 * 
 */
public class UrlUtil {

	//  在线播放开头
	private static final String	ONLINE_HEADER	= "rtsp://real.media.example";
	//  下载地址开头
	private static final String	DOWNLOAD_HEADER	= "http://res.media.example";
	
	private static final String	HTTP_8080		="http://v.media.example:8080";

	//  RTSP REAL
	private static final String	RTSP_REAL		= "rtsp://real";
	
	private static final String	HTTP_RES		="http://res";
	/**
	 * 验证地址是否可以用
	 * 
	 * @param url
	 *          地址
	 * @return 返回true, false 是否验证通过
	 * 		http rtsp 开头
	 */
	public static boolean detectUrl(String url) {
		// Any url starting with http or rtsp passes, so https passes too.
		return (url != null && url != "" && (url.startsWith("http") || url
				.startsWith("rtsp")));
	}

	/**
	 * 
	 * 把普通下载地址转换成访问地址
	 * 
	 * @param url
	 *          地址
	 * @return String 转成 rtsp
	 */
	public static String getRtsp(String url) {
		url = url.replaceFirst("^https?://", "rtsp://").replaceAll(":8080", "");
		return url;
	}

	/**
	 * 
	 * 把下载地址转成实时访问地址
	 * 
	 * @param url
	 *          地址
	 * @return String 返回rtsp开头 http:// 替换成
	 * {@link #ONLINE_HEADER}
	 */
	public static String getOnlineUrl(String url) {
		// A url already starting with rtsp is returned unchanged.
		if (!url.startsWith("rtsp")) {
			if (url.startsWith(HTTP_RES)) {
				url = url.replaceFirst(HTTP_RES, RTSP_REAL);
			} else if (url.startsWith("http://mobile")) {
				url = url.replaceFirst("http://mobile", RTSP_REAL);
			} else if (url.startsWith("http://v")) {
				// Only a url that begins with HTTP_8080 itself has its host and port swapped.
				url = url.replaceFirst(HTTP_8080,
						ONLINE_HEADER);
			}else if (url.startsWith("/")) {
				url = ONLINE_HEADER + url;
			} else {
				url = ONLINE_HEADER + "/" + url;
			}
		}
		return url;
	}

	/**
	 * 把实时访问地址转成下载地址
	 * 
	 * @param url
	 *          地址
	 * @return String 返回下载地址http://开头 {@link #DOWNLOAD_HEADER}
	 */
	public static String getDownloadUrl(String url) {
		// Http urls other than the :8080 host are returned as they are.
		if (url.startsWith("http")) {
			if (url.startsWith("http://v")) {
				url = url.replaceFirst(HTTP_8080, DOWNLOAD_HEADER);
			}
		} else if (url.startsWith(RTSP_REAL)) {
			url = url.replaceFirst(RTSP_REAL, HTTP_RES);
		} else if (url.startsWith("/")) {
			url = DOWNLOAD_HEADER + url;
		} else {
			url = DOWNLOAD_HEADER + "/" + url;
		}

		return url;

	}
}
