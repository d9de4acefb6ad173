/*
 * Adds the map to the URL as a query string, opens an HttpURLConnection and reads the whole body
 * into memory. Any exception is printed and becomes null.
 */
package com.obdera.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

	/**
	 * GET请求, 参数经URL编码附在地址后.
	 * 
	 * @return 状态200时的响应正文, 否则为null
	 */
	public static String getWithJson(String url, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		// Picks the first separator. For example, "a?x=1" plus {y: 2} gives "a?x=1&y=2", and "a"
		// gives "a?y=2".
		char sep = url.contains("?") ? '&' : '?';
		try {
			// params must be non-null. A null key or value makes encode throw, and the catch below
			// turns that into null.
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString())
					.openConnection();
			// A ten-second limit on connecting and on each read makes a dead server fail here
			// instead of hanging.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				if (conn.getResponseCode() != 200) {
					return null;
				}
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				is.close();
				return out.toString("UTF-8").trim();
			} finally {
				// Runs after both the early null return and a full read, so the connection is
				// released on every path past openConnection.
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
