/*
 * Rewrites quoted image names in an HTML string and fetches images over the network, all through
 * static methods with no shared state. The three replace methods share one flow. First, each
 * quoted value ending in a three-letter suffix such as gif or jpg is replaced: a value that starts
 * with ../ is hidden, and any other becomes a local save path, a numbered download file or an
 * online URL. Then <%...%> blocks are removed, links and showchild DIVs are hidden, and
 * onMouseOver/onMouseOut pairs are dropped. download streams a URL into writeToPic, and
 * getHttpBitmap decodes a response straight into a Bitmap.
 */
package com.obdera.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * UBBTOHTML处理parser后 使其中的的图片链接指向下载连接
 * 
 * 
 * 
 */
public class ImageUtil {

	/**
	 * 
	 * 使其图片不显示 
	 * 
	 * @param html
	 *          html字符串
	 * @param path
	 *          保存路径
	 */
	public static String replaceWithImport(String html, String path) {
		//  转成StringBuilder 字符串
		StringBuilder sb = new StringBuilder(html);
		//  正则表达式匹配对象
		Pattern p = Pattern
				.compile("\"(((\\.\\./)*)([^\"]+.[g|j][i|p][f|g]))\"");
		//  matcher对象
		Matcher m = p.matcher(sb);
		// Group 3 holds the last "../" and is null when there is none.
		while (m.find()) {
			String savepath;
			//  匹配对象中包含../ 说明是课件的公共图片 替换字段是""   style="display:none"
			//  不显示图片
			if (m.group(3) != null && m.group(3) != "") {
				savepath = "\"\"  style=\"display:none\"";
			}else{
				// The local path replaces the value together with its quotes: "pic/a.gif" with
				// path /sd/x becomes /sd/x/pic/a.gif, unquoted.
				savepath=path+"/"+m.group(4);
			}
			//  开始结束位置 替换字段
			int start = m.start();
			int end = m.end();
			sb.replace(start, end, savepath);
			// The buffer's length has changed, so a new matcher rescans from the start. Each
			// replacement removes the two quotes of its match, so that match is not found again.
			m = p.matcher(sb);
		}
		html=sb.toString();
		//  匹配例如<% %>对 替换为"" 不显示
		p = Pattern.compile("<%[^%>]+%>");
		m = p.matcher(html);
		while (m.find()) {
			// The matcher keeps scanning the original string while replace strips every copy of
			// the found text from html, so a later repeat of the same text replaces nothing.
			html=html.replace(m.group(), "");
		}
		//  匹配例如<A href="">
		p = Pattern.compile("<[A|a] href=\"[^\"]+\"");
		m = p.matcher(html);
		
		//  替换为<A href=\"\" style=\"display:none\"
		while (m.find()) {
			html=html.replace(m.group(), "<A href=\"\" style=\"display:none\"");
		}
		p = Pattern.compile("<DIV class=showchild");
		m = p.matcher(html);
		
		//  replace字段为<DIV class=showchild style=\"display:none\"
		while (m.find()) {
			html=html.replace(m.group(), "<DIV class=showchild style=\"display:none\"");
		}
		
		// A handler pair is removed only when it appears in this order, separated by one space.
		p = Pattern.compile("onMouseOver=\"[^\"]+\" onMouseOut=\"[^\"]+\"");
		m = p.matcher(html);
		while (m.find()) {
			html=html.replace(m.group(), "");
		}	
		return html;
	}

	/**
	 * 
	 * 替换为下载地址，如果是相同的图片，使用同一个
	 * 
	 * @param html
	 *          html字符串
	 * @param cwareurl
	 *          课件地址
	 * @param path
	 *          保存路径
	 * @param header
	 *          课件开头地址
	 */
	public static HashMap<String, Object> replaceWithDownload(String html,
			String cwareurl, String path, String header) {
		StringBuilder sb = new StringBuilder(html);
		HashMap<String, Object> result = new HashMap<String, Object>();
		HashMap<String, String> map = new HashMap<String, String>();
		Pattern p = Pattern
				.compile("\"(((\\.\\./)*)([^\"]+.[g|j][i|p][f|g]))\"");
		Matcher mm = p.matcher(sb);
		// i counts every match, hidden ones included, so saved names can skip numbers: images0.gif
		// and then images2.gif when the second match was hidden.
		int i = 0;
		while (mm.find()) {
			String savepath;
			// 图片不显示
			if (mm.group(3) != null && mm.group(3) != "") {
				savepath = "\"\"  style=\"display:none\"";
			}else{
				String url;
				//  图片的标识如果是./ 例如 "./images/ima/1.gif" 标识当前目录 去掉开头的点
				//  "./images/ima/1.gif" 替换为"/images/ima/1.gif"
				if(mm.group(4).startsWith("./")){
					// replaceFirst takes a regex, so "." removes the first character, which here
					// is the leading dot of "./".
					url=header+cwareurl+"/kcjzjy/"+mm.group(4).replaceFirst(".", "");
				}else if(mm.group(4).startsWith("/")){
					// A rooted path is joined to header alone, so "/img/a.jpg" gives header +
					// "/img/a.jpg".
					url=header+mm.group(4);
				}else{
					url=header+cwareurl+"/kcjzjy/"+mm.group(4);
				}
				//  如果这个url已有保存路径，使用同一个
				if(map.get(url)!=null&&map.get(url)!=""){
					savepath=map.get(url);
				}else{
					// Each new local name ends in .gif, whatever the suffix of the source.
					savepath=path+"/images"+i+".gif";
					map.put(url, savepath);	
				}
			}
			int start = mm.start();
			int end = mm.end();
			sb.replace(start, end, savepath);
			mm = p.matcher(sb);
			i++;
		}
		html=sb.toString();
		p = Pattern.compile("<%[^%>]+%>");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "");
		}
		p = Pattern.compile("<[A|a] href=\"[^\"]+\"");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "<A href=\"\" style=\"display:none\"");
		}
		p = Pattern.compile("<DIV class=showchild");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "<DIV class=showchild style=\"display:none\"");
		}
		p = Pattern.compile("onMouseOver=\"[^\"]+\" onMouseOut=\"[^\"]+\"");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "");
		}	
		// The rewritten HTML goes under "html", and the pairs of URL to local path go under "map".
		result.put("html", html);
		result.put("map", map);
		return result;
	}

	/**
	 * 
	 * 替换为在线地址 
	 * 
	 * @param html
	 *          html字符串
	 * @param cwareurl
	 *          课件地址
	 * @param header
	 *          课件开头地址
	 */
	public static String replaceWithOnline(String html, String cwareurl, String header) {
		StringBuilder sb = new StringBuilder(html);
		Pattern p = Pattern
				.compile("\"(((\\.\\./)*)([^\"]+.[g|j][i|p][f|g]))\"");
		Matcher mm = p.matcher(sb);
		while (mm.find()) {
			String savepath;
			//  图片不显示
			if (mm.group(3) != null && mm.group(3) != "") {
				savepath = "\"\"  style=\"display:none\"";
			}else{
				String url;
				if(mm.group(4).startsWith("./")){
					url=header+cwareurl+"/kcjzjy/"+mm.group(4).replaceFirst(".", "");
				}else if(mm.group(4).startsWith("/")){
					url=header+mm.group(4);
				}else{
					url=header+cwareurl+"/kcjzjy/"+mm.group(4);
				}
				// The online URL is inserted unquoted, in place of the original name and its
				// quotes.
				savepath=url;
			}
			int start = mm.start();
			int end = mm.end();
			sb.replace(start, end, savepath);
			mm = p.matcher(sb);
		}
		html=sb.toString();
		p = Pattern.compile("<%[^%>]+%>");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "");
		}
		p = Pattern.compile("<[A|a] href=\"[^\"]+\"");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "<A href=\"\" style=\"display:none\"");
		}
		p = Pattern.compile("<DIV class=showchild");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "<DIV class=showchild style=\"display:none\"");
		}
		p = Pattern.compile("onMouseOver=\"[^\"]+\" onMouseOut=\"[^\"]+\"");
		mm = p.matcher(html);
		while (mm.find()) {
			html=html.replace(mm.group(), "");
		}	
		return html;
	}

	/**
	 * 
	 * 下载方法
	 * @param url 地址
	 * @param path 路径
	 */
	public static boolean download(String url, String path) {
		try {
			//  URL
			URL mURL = new URL(url);
			URLConnection conn = mURL.openConnection();
			// Any exception while opening, connecting or copying is caught, and false is returned.
			conn.connect();
			//  输入流
			InputStream is = conn.getInputStream();
			//  下载并保存输入流
			writeToPic(is, path);
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * 
	 * 保存方法
	 * @param is 文件输入流
	 * @param path 路径
	 */
	public static boolean writeToPic(InputStream is, String path) {
		File file=new File(path);
		// The file at path is created or overwritten. try-with-resources closes it even when a
		// read fails, which can leave a partial file.
		try (FileOutputStream os = new FileOutputStream(file)) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			// The caller's stream is closed here as well, so it cannot be read again after this
			// returns.
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * 获得 Bitmap 根据图片地址
	 * @param url
	 * @return
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)myFileURL.openConnection();
			// Only the connect phase is limited, to 6000 ms. On any exception bitmap stays null,
			// and decodeStream also gives null when the data cannot be decoded.
			conn.setConnectTimeout(1000*6);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
