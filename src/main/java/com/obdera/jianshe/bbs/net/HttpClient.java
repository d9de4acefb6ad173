/*
 * Abstract base for HTTP access. methodGet and methodPost parse the URL, store it and any form
 * data in instance fields, and hand off to a subclass's doMethod, which leaves the response body
 * in is with its length and encoding. The caller then reads that body once through toSAXHandler,
 * responseString or toFile, each of which closes the stream. Because request and response share
 * instance fields, one instance handles one request at a time, while the proxy settings are static
 * and apply to every instance.
 */
package com.obdera.jianshe.bbs.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * http网络连接类
 * 
 */
public abstract class HttpClient {

	/*
	 * 网络连接码
	 */
	public static final int HTTP_METHOD_GET = 0;
	public static final int HTTP_METHOD_POST = 1;

	/**
	 * NET_SUCCESS equals HTTP 200; the other NET_ codes stay below 100, so they cannot be confused
	 * with an HTTP status returned through the same int.
	 */
	public static final int NET_SUCCESS = 200;
	public static final int NET_IO_ERROR = 1;
	public static final int NET_URL_ERROR = 2;
	public static final int NET_ENCODING_ERROR = 3;
	public static final int NET_CLIENT_PROTOCOL_ERROR = 4;
	public static final int NET_TIME_OUT = 7;
	public static final int NET_ERROR = -1;
	public static final int NET_UNKONWN_ERROR = 99;

	/**
	 * Results of toSAXHandler, which also returns NET_IO_ERROR and NET_UNKONWN_ERROR.
	 */
	public static final int SAX_OK = 100;
	public static final int SAX_ERROR = 101;
	public static final int NET_SAXCONFIG_ERROR = 5;
	public static final int NET_SAXPARSER_ERROR = 6;
	/*
	 * 代理服务器设置
	 */
	public static boolean useProxy = false;
	public static String proxyServer = null;
	/*
	 * 连接初始化
	 */
	protected URL url;
	protected InputStream fileIs;
	protected BasicHeader[] defaultHeaders = null;
	protected BasicNameValuePair[] postData = null;

	/*
	 * 连接处理
	 */
	protected InputStream is;
	/**
	 * Filled by doMethod from a response with a body; contentEncoding stays "utf-8" only until
	 * such a response sets it to the header value or null.
	 */
	protected long contentLength = 0;
	protected String contentEncoding = "utf-8";

	public void setDefaultHeaders(BasicHeader... value) {
		this.defaultHeaders = value;
	}

	public int methodPost(String urlString, BasicNameValuePair... data) {
		try {
			this.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return NET_URL_ERROR;
		}

		// Calling with no pairs stores an empty array, which posts an empty form.
		this.postData = data;
		return doMethod(HTTP_METHOD_POST);
	}

	public int methodGet(String urlMain, Map<String, String> para) {
		if (para != null) {
			StringBuffer sb = new StringBuffer(urlMain);
			// Each pair is appended as "&key=value", and then the first "&" is turned into "?":
			// {a=1, b=2} gives "&a=1&b=2" and then "?a=1&b=2". Keys and values are not
			// URL-encoded, the order follows the map's iteration order, and an empty map leaves
			// the URL unchanged.
			String parstr = "";
			Iterator<Map.Entry<String, String>> it = para.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> map = it.next();
				parstr += "&" + map.getKey() + "=" + map.getValue();
			}
			parstr = parstr.replaceFirst("&", "?");
			sb.append(parstr);
			Log.e("httpclient", "url=" + sb.toString());
			return this.methodGet(sb.toString());
		} else
			return this.methodGet(urlMain);
	}

	public int methodGet(String urlString) {
		try {
			this.url = new URL(urlString);
		} catch (MalformedURLException e) {
			return NET_URL_ERROR;
		}

		return doMethod(HTTP_METHOD_GET);
	}

	public int toSAXHandler(DefaultHandler sh) {
		int status;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers read localName, which a parser fills only when it is namespace aware.
		factory.setNamespaceAware(true);
		// 禁止解析外部实体
		try {
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (Exception e) {
			// 解析器不支持这些特性
		}
		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			// A missing body is reported as NET_IO_ERROR. The body can be parsed only once: the
			// stream is closed below and the field is not reset, so reading it again needs a new
			// request.
			if (is == null) {
				status = NET_IO_ERROR;
			} else {
				parser.parse(is, sh);
				status = SAX_OK;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			status = NET_SAXCONFIG_ERROR;
		} catch (SAXException e) {
			e.printStackTrace();
			status = NET_SAXPARSER_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			status = NET_IO_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			status = NET_UNKONWN_ERROR;
		} finally {
			// Closing the stream hands the connection back to the pool, also when the parse
			// stopped early.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}

	/**
	 * 转换成文件
	 * 
	 * @param fileName
	 *            文件名称
	 * @return boolean
	 */
	public synchronized boolean toFile(String fileName) throws IOException {
		boolean result = false;
		// When is is null, no file is created and false is returned.
		File file = new File(fileName);
		if (is != null) {
			FileOutputStream fos = null;
			try {

				fos = new FileOutputStream(file);
				byte[] tempbuf = new byte[1024 * 8];
				int len = 0;
				// read returns -1 only at the end of the stream, so a read of 0 bytes is written
				// and the loop goes on.
				while ((len = is.read(tempbuf)) > -1) {
					fos.write(tempbuf, 0, len);
				}
				fos.close();
				result = true;
			} catch (IOException ioe) {
				// A copy error yields false, but an error while closing in the finally block is
				// thrown to the caller.
				result = false;
			} finally {
				// The streams and connection are closed whether or not the copy succeeded, so the
				// response cannot be read again.
				if (fos != null)
					fos.close();
				is.close();
				this.close();
			}
		}
		return result;
	}

	/**
	 * 转换成字符串
	 * 
	 * @return String
	 */
	public synchronized String responseString() throws IOException {
		// Decodes with the platform default charset, not contentEncoding. Lines are rejoined with
		// "\n", so "a\r\nb" becomes "a\nb\n". No response stream, or a read error mid-stream,
		// is thrown as an IOException.
		if (is == null)
			throw new IOException("no response stream");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 直接写入
	 * 
	 * @param file
	 *            文件
	 * @param is
	 *            输入流
	 * @return 是否成功
	 * @throws IOException
	 */
	public static boolean toFile(File file, InputStream is) throws IOException {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			// Any existing file is removed first so the copy replaces it, and the loop stops at
			// the first read that returns 0 or -1. The passed stream is closed in all cases, but
			// no connection is closed because the method is static.
			if (file.exists())
				file.delete();
			fos = new FileOutputStream(file);
			byte[] tempbuf = new byte[1024 * 8];
			int len;
			while ((len = is.read(tempbuf)) > 0) {
				fos.write(tempbuf, 0, len);
			}
			fos.close();
			result = true;
		} catch (IOException ioe) {
			result = false;
		} finally {
			if (fos != null)
				fos.close();
			is.close();
		}
		return result;
	}

	public synchronized boolean toFile(String filename, InputStream is)
			throws IOException {

		File file = new File(filename);

		boolean result = false;
		FileOutputStream fos = null;
		try {
			// createNewFile returns false when the file already exists, so an existing file is
			// left untouched and false is returned; the stream is still closed and close() is
			// still called.
			if (file.createNewFile()) {
				fos = new FileOutputStream(file);
				byte[] tempbuf = new byte[1024 * 8];
				int i = 0;
				while ((i = is.read(tempbuf)) > 0) {
					fos.write(tempbuf, 0, i);
				}
				fos.close();
				result = true;
			} else {
				result = false;
			}
		} catch (IOException ioe) {
			result = false;
		} finally {
			if (fos != null)
				fos.close();
			is.close();
			this.close();
		}
		return result;
	}

	/**
	 * initialize httpclient
	 * 
	 * 初始化httpclient或者httpurlconnection连接工具
	 */
	protected abstract void init();

	/**
	 * 关闭连接
	 */
	protected abstract void close();

	/**
	 * 执行连接动作
	 * 
	 * @param method
	 * @return int
	 */
	protected abstract int doMethod(int method);
}
