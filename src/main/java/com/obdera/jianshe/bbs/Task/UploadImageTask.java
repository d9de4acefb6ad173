/*
 * Posts one image file plus form fields as multipart/form-data to the upload endpoint, reads the
 * reply body, and reports back through a Handler. doInBackground builds and sends the request and
 * records the outcome in success. onPostExecute then turns that flag into message what 3 or 4,
 * with the body or error text as obj.
 */
package com.obdera.jianshe.bbs.Task;

import android.os.AsyncTask;
import android.os.Handler;

import com.obdera.jianshe.bbs.common.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 上传发帖图片. 成功时handler收到what 3和图片地址, 失败时收到what 4和错误文字.
 */
public class UploadImageTask extends AsyncTask<Map<String, String>, Void, String> {
	/**
	 * Marks the edges of the parts. Each part starts with "--" + BOUNDARY and the body ends with
	 * "--" + BOUNDARY + "--", so these exact bytes must not occur in a field value or in the file.
	 */
	private static final String BOUNDARY = "----bbs-upload-boundary";
	private Handler handler;
	private String path;
	private String uid;
	/**
	 * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns. It stays false on any exception.
	 */
	private boolean success;

	public UploadImageTask(Handler handler, String path, String uid) {
		this.handler = handler;
		this.path = path;
		this.uid = uid;
	}

	@Override
	protected String doInBackground(Map<String, String>... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					Config.getUploadImageUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Puts uid into the caller's map, replacing any "uid" entry, so it goes out as one
			// more text field.
			params[0].put("uid", uid);
			// Each entry becomes one text part: boundary line, Content-Disposition with the key as
			// name, blank line, value, CRLF, all encoded as UTF-8.
			for (Map.Entry<String, String> e : params[0].entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			File file = new File(path);
			// The file part is always labelled image/jpeg whatever the file holds, and its bytes
			// are copied raw in 8 KB chunks after this header.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = fis.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			fis.close();
			// The leading CRLF ends the file bytes, and the trailing "--" closes the multipart
			// body. Closing the stream lets getResponseCode send the request.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Any code other than 200 reads the error stream, which can be null, hence the null
			// check in the loop below.
			InputStream is = code == 200 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (is != null && (len = is.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			conn.disconnect();
			success = code == 200;
			// On 200 the trimmed body is the result passed to the handler; otherwise the body is
			// appended to a failure prefix.
			return success ? body.toString("UTF-8").trim() : "图片上传失败: " + body.toString("UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "图片上传失败，请检查网络";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// What 3 carries the server's reply; what 4 carries the failure text, from either a
		// non-200 reply or an exception.
		handler.sendMessage(handler.obtainMessage(success ? 3 : 4, result));
	}
}
