/*
 * Checks a server for a newer app build, downloads and verifies the package, and launches its
 * installation; separately, it upgrades the local database from SQL bundled in the assets.
 * checkUpdate fetches an XML descriptor on a background thread, stores the parsed result in the
 * update field and posts UPDATE_YES or UPDATE_NO to the handler. downFile then uses that field's
 * path, saves the package and posts DOWNLOAD_SUCCESS or DOWNLOAD_FAULT, and startUpdate installs
 * the file downFile saved. updateTable runs on the caller's thread and executes the asset SQL only
 * when the installed version code exceeds the one stored in the database.
 */
package com.obdera.lib.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.util.Xml;

import com.obdera.lib.help.DBHelper;
import com.obdera.lib.help.Log;
import com.obdera.lib.help.Preference;
import com.obdera.lib.util.DateUtil;
import com.obdera.lib.util.PhoneUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

public class Updater {
	/**
	 * Set by downFile just before the download is written and read by startUpdate, so it stays
	 * null until a download has begun.
	 */
	private String apkLocalPath = null;
	private Context context;
	private Handler handler;
	/**
	 * Result of the last successful parse in checkUpdate, read by downFile, getUpdate and
	 * getIsForce.
	 */
	private Update update = null;
	private String updateName;
	private String serverApkName;
	private String updateUrl;
	private static String DB_FILE = "db.xml";
	/**
	 * Message codes posted to the handler; the four values differ, so one handler can tell
	 * download results from check results.
	 */
	public static int DOWNLOAD_SUCCESS = 1;
	public static int DOWNLOAD_FAULT = 2;
	public static int UPDATE_YES = 3;
	public static int UPDATE_NO = 4;

	public Updater(Context context, Handler handler, String updateUrl,
			String updateName, String serverApkName) {
		this.context = context;
		this.handler = handler;
		this.updateUrl = updateUrl;
		this.serverApkName = serverApkName;
		this.updateName = updateName;
	}

	public Update getUpdate() {
		return update;
	}

	public String getIsForce() {
		// "0" is returned until checkUpdate has parsed a descriptor.
		return update != null ? update.getIsForce() : "0";
	}

	public void downFile() {
		new Thread() {
			public void run() {
				// Both the connect and the read timeout are five seconds, so a stalled server ends
				// in DOWNLOAD_FAULT instead of a hung thread.
				HttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				client.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5 * 1000);
				HttpGet get;
				HttpEntity entity;
				try {
					// Needs checkUpdate to have set update first; a null update throws here and
					// the catch below reports DOWNLOAD_FAULT.
					get = new HttpGet(update.getPath());
					HttpResponse response = client.execute(get);
					entity = response.getEntity();
					InputStream is = entity.getContent();
					if (is != null) {
						// 安装包存入应用自己的目录: 安装程序可读, 其他应用无法在校验后替换它
						apkLocalPath = context.getFileStreamPath(serverApkName)
								.getAbsolutePath();
						File file = new File(apkLocalPath);
						FileOutputStream fileOutputStream = context.openFileOutput(
								serverApkName, Context.MODE_WORLD_READABLE);
						try {
							// Copies in 1024-byte chunks. The finally block closes both streams
							// even if a write fails, and the exception then reaches the outer
							// catch.
							byte[] buf = new byte[1024];
							int ch = -1;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
							}
							fileOutputStream.flush();
						} finally {
							fileOutputStream.close();
							is.close();
						}
						// Verification runs only after the file is complete and closed; a
						// mismatched file is deleted and reported as a failed download.
						if (!isSignedLikeThisApp(apkLocalPath)) {
							file.delete();
							handler.sendEmptyMessage(DOWNLOAD_FAULT);
							Log.write("download apkfile fault. signature mismatch.");
							return;
						}
						handler.sendEmptyMessage(DOWNLOAD_SUCCESS);
					} else {
						handler.sendEmptyMessage(DOWNLOAD_FAULT);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DOWNLOAD_FAULT);
					Log.write("download apkfile fault. " + e.toString());
				}
			}
		}.start();
	}

	// 下载的安装包须与当前应用使用相同的签名
	private boolean isSignedLikeThisApp(String archivePath) {
		try {
			PackageManager pm = context.getPackageManager();
			// Returns false when the archive cannot be parsed or carries no signatures, and also
			// when this app's own package info is not found.
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so both the count
			// and the order of signatures must match.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 更新
	public void startUpdate() {
		// Call only after DOWNLOAD_SUCCESS, because a null apkLocalPath makes new File throw. The
		// installer intent is sent first, then the database is closed, and only then is this
		// process killed.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkLocalPath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		Log.write("start to update app , kill process.");
		DBHelper.closeDB();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// /////////////////////////////////获取远程的更新文件/////////////////////////////////////////////////////////////
	public void checkUpdate() {
		new Thread() {
			public void run() {
				StringBuilder sb = new StringBuilder();
				HttpClient client = new DefaultHttpClient();
				HttpParams httpParams = client.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
				HttpGet get;
				HttpResponse response;
				HttpEntity entity;
				try {
					// The descriptor URL is updateUrl, a slash and updateName, since
					// File.separator is "/" on Android.
					get = new HttpGet(updateUrl + File.separator
							+ updateName);
					response = client.execute(get);
					entity = response.getEntity();
					if (entity != null) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(entity.getContent(),
										"UTF-8"), 8192);
						String line = null;
						while ((line = reader.readLine()) != null) {
							// Lines are rejoined with newlines so the parser sees the body as it
							// was sent.
							sb.append(line + "\n");
						}
						reader.close();
						update = parseUpdate(sb.toString());
						if (update != null) {
							// An update exists only when the server code is strictly greater:
							// server "12" against installed 11 gives UPDATE_YES, and 11 against 11
							// gives UPDATE_NO. A non-numeric verCode throws here, and the catch
							// posts UPDATE_NO.
							boolean updateFlag = Integer.valueOf(update
									.getCode()) > PhoneUtil
									.getVerCode(context);
							if (updateFlag) {
								handler.sendEmptyMessage(UPDATE_YES);
							} else {
								handler.sendEmptyMessage(UPDATE_NO);
							}
						} else {
							handler.sendEmptyMessage(UPDATE_NO);
						}
					} else {
						handler.sendEmptyMessage(UPDATE_NO);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.write("checkUpdate failed. " + e.toString());
					handler.sendEmptyMessage(UPDATE_NO);
				}
			}
		}.start();
	}

	// 解析更新文件
	private Update parseUpdate(String xml) {
		Update update = new Update();
		ByteArrayInputStream inStream = new ByteArrayInputStream(xml.getBytes());
		XmlPullParser parser;
		try {
			parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			// Only start tags are examined. Tag names match case-insensitively, and a repeated tag
			// overwrites the earlier value; nextText reads the element's text and moves to its end
			// tag.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equalsIgnoreCase("verName")) { // 版本名称
						update.setName(parser.nextText());
					} else if (parser.getName().equalsIgnoreCase("verCode")) { // 版本号
						update.setCode(parser.nextText());
					} else if (parser.getName().equalsIgnoreCase("apkPath")) { // 下载地址
						update.setPath(parser.nextText());
					} else if (parser.getName().equalsIgnoreCase("forceUpdate")) { // 强制标志
						update.setIsForce(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
			return update;
		} catch (Exception e) {
			e.printStackTrace();
			Log.write("parseVUpdate failed. " + e.toString());
		}
		// Null means the descriptor could not be parsed, and checkUpdate then posts UPDATE_NO.
		return null;
	}

	// /////////////////////////////////更新数据库/////////////////////////////////////////////////////////////

	// 解析数据库更新文件
	private String parseVersion() {
		try {
			AssetManager am = context.getAssets();
			InputStream inputStream = am.open(DB_FILE);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			inputStream.close();
			Element root = document.getDocumentElement();
			// Only the text of the first sql element is used, so a first sql element holding A*B
			// yields A*B; the result is null if that element is absent or empty.
			NodeList childNodes = root.getElementsByTagName("sql");
			Node item = childNodes.item(0);
			if (item != null && item.getFirstChild() != null) {
				return item.getFirstChild().getNodeValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.write("parseVersion failed. " + e.toString());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.write("parseVersion failed. " + e.toString());
		} catch (SAXException e) {
			e.printStackTrace();
			Log.write("parseVersion failed. " + e.toString());
		}
		return null;
	}

	// 更新数据库表
	public void updateTable() {
		int code = readVersion();
		// Stored 0 (the fallback when the table cannot be read) against installed 5 runs the
		// scripts; equal codes skip them.
		boolean updateFlag = PhoneUtil.getVerCode(context) > code;
		if (updateFlag) {
			String sqlString = parseVersion();
			if (sqlString != null) {
				// Statements are separated by asterisks, so no statement may contain one itself:
				// "CREATE TABLE a(x)*DROP TABLE b" runs as two statements.
				String[] sqls = sqlString.split("\\*");
				SQLiteDatabase db = null;
				for (int i = 0; i < sqls.length; i++) {
					// Each statement is tried on its own, so a failing one is skipped and the rest
					// still run; the flags below are written even when some statements failed.
					try {
						db = DBHelper.openDB();
						db.execSQL(sqls[i]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Preference.getInstance().writeIsUpdate(true);
				Preference.getInstance().writeAppUpdateDate(
						DateUtil.getString(new Date()));
				Log.write("update table of the db.");
			}
		}
	}

	private int readVersion() {
		SQLiteDatabase db = null;
		int ver = 0;
		String sql = "select ver from UpdateTable";
		try {
			db = DBHelper.openDB();
			Cursor cursor = db.rawQuery(sql, null);
			// Reads ver from the first row only; any failure, such as a missing table, leaves the
			// result at 0.
			if (cursor != null && cursor.moveToNext()) {
				ver = cursor.getInt(cursor.getColumnIndex("ver"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ver;
	}
}
