/*
 * Apache HttpClient implementation of the HttpClient base. init builds a pooled, thread-safe
 * DefaultHttpClient, and doMethod turns the url and postData set by methodGet or methodPost into a
 * GET or a form POST. It runs the request and leaves the body stream, length and encoding in the
 * inherited fields for the caller to consume. init must run before doMethod. A static helper also
 * opens plain HttpURLConnections.
 */
package com.obdera.jianshe.bbs.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class ApacheClient extends HttpClient {
	private DefaultHttpClient httpclient;

	public void init() {
		HttpParams params = new BasicHttpParams();
		// 请求超时
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		// 读取超时
		HttpConnectionParams.setSoTimeout(params, 10000);
		// This first client only supplies a scheme registry; it is replaced by one whose
		// ThreadSafeClientConnManager lets several threads share the connection pool.
		httpclient = new DefaultHttpClient(params);
		ClientConnectionManager mgr = httpclient.getConnectionManager();
		httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(
				params, mgr.getSchemeRegistry()), params);
	}

	protected void close() {
	}

	protected int doMethod(int method) {
		HttpResponse response;
		HttpUriRequest request;
		int result;
		String willAddHead = "X-Online-Host";
		String urlString = url.toString();
		// A failed request or one without a body leaves no stream of an earlier response behind.
		is = null;
		try {
			switch (method) {
			case HTTP_METHOD_POST:
				if (useProxy) {
					int parameterindex = urlString.indexOf('/', 7);
					request = new HttpPost(proxyServer
							+ urlString.substring(parameterindex));
					request.setHeader(willAddHead, urlString
							.substring(7, parameterindex));
				} else {
					request = new HttpPost(urlString);
				}
				List<NameValuePair> formparams = new ArrayList<NameValuePair>(
						postData.length);
				for (BasicNameValuePair v : this.postData) {
					formparams.add(v);
				}
				// Form fields are URL-encoded as UTF-8, whatever contentEncoding holds.
				UrlEncodedFormEntity entityIn = new UrlEncodedFormEntity(
						formparams, "utf-8");
				((HttpPost) request).setEntity(entityIn);
				break;
			default:
				if (useProxy) {
					int parameterindex = urlString.indexOf('/', 7);
					request = new HttpGet(proxyServer
							+ urlString.substring(parameterindex));
					request.setHeader(willAddHead, urlString
							.substring(7, parameterindex));
				} else {
					request = new HttpGet(urlString);
				}
				break;
			}
			response = httpclient.execute(request);
			HttpParams p = httpclient.getParams();
			// These timeouts are set on the client after this request has run, so they govern the
			// later requests made with this client.
			HttpConnectionParams.setConnectionTimeout(p, 5000);
			HttpConnectionParams.setSoTimeout(p, 10000);
			// The returned value is the HTTP status code when the request completes, or one of the
			// NET_ error codes when an exception is caught.
			result = response.getStatusLine().getStatusCode();
			HttpEntity entityOut = response.getEntity();

			if (entityOut != null) {
				Header contentEncodingHeader = entityOut
						.getContentEncoding();
				if (contentEncodingHeader != null) {
					contentEncoding = contentEncodingHeader.getValue();
				} else {
					contentEncoding = null;
				}
				// HttpEntity reports a negative length when the server sent none.
				contentLength = entityOut.getContentLength();
				is = entityOut.getContent();
			}
		} catch (UnsupportedEncodingException e) {
			// This handler and the next two catch IOException subclasses, so they must stay ahead
			// of the IOException handler to keep their own codes.
			result = HttpClient.NET_ENCODING_ERROR;
		} catch (ClientProtocolException e) {
			result = HttpClient.NET_CLIENT_PROTOCOL_ERROR;
		} catch (ConnectTimeoutException e) {
			result = HttpClient.NET_TIME_OUT;
		} catch (IOException e) {
			result = HttpClient.NET_IO_ERROR;
		} catch (Exception e) {
			result = HttpClient.NET_UNKONWN_ERROR;
		}
		return result;
	}

	public static HttpURLConnection getConnection(String url) throws IOException {
		// openConnection does not contact the server; only the 10-second connect timeout and the
		// User-Agent header are set before the connection is returned.
		URL httpUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
		if (conn != null) {
			conn.setConnectTimeout(10000);
			conn.addRequestProperty("User-Agent", "Cdel/bbs Android");
		}
		return conn;
	}

}
