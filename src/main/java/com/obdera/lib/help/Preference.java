/*
 * Stores and reads the app's small settings (login flags, dates, paths, media and network
 * switches, per-uid strings) in one private SharedPreferences file named by the domain passed to
 * init. init must run first. The first constructor call, usually through getInstance, opens the
 * file with the saved Context and domain and keeps it in a static field that every instance then
 * shares. Each write method opens an editor, puts one key and commits it. Each read method returns
 * the stored value, or a fixed default when the key was never written.
 */
package com.obdera.lib.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.io.File;

public class Preference {
	/**
	 * Lazily created shared instance; it reads the same static preferences as any instance made
	 * with the public constructor.
	 */
	private static Preference INSTANCE;
	/**
	 * Opened once and never replaced, so calling init again with another domain after the first
	 * construction does not switch files.
	 */
	private static SharedPreferences sharedPreferences;
	/**
	 * Set only by init and read only when the preferences file is first opened; a null context at
	 * that moment makes construction fail.
	 */
	private static Context context;
	private static String domain;

	// 常量
	private static final String ACTIVATION_COVER = "activation_cover";
	/**
	 * The strings below name entries in the saved file; changing one leaves values already saved
	 * under the old string unreachable.
	 */
	private static final String MAC_ADDRESS = "mac_address";
	private static final String SAVE_PSW = "save_psw";
	private static final String AUTO_LOGIN = "auto_login";
	private static final String IS_UPDATE = "is_update";
	private static final String APP_SETUP_DATE = "appSetupDate";
	private static final String APP_UPDATE_DATE = "appUpdateDate";
	private static final String LAST_UID = "uid";
	private static final String IS_PHONE_NEED_SEND = "is_phone_need_send";
	private static final String APP_START_TIME = "app_start_time";
	private static final String DOWNLOAD_PATH = "downloadpath";
	private static final String USE_3G = "use3g";
	private static final String PLAY_3G = "play3g";
	private static final String IMPORT_PATH = "importpath";
	private static final String MEDIA_CHECK = "mediacheck";
	private static final String DOWNLOAD_MEDIA_CHECK = "downloadmediacheck";
	private static final String IS_EDIT_SETTING = "is_edit_setting";

	private static final String DOWNLOAD_SQL = "download_sql";
	private static final String FAQ_MAJOR_UPDATE_TIME = "faq_major_update_time";
	private static final String LAST_UPLOAD_TIME = "last_upload_time";

	/**
	 * 初始化对外接口
	 * 
	 * @param _context
	 * @param _domain
	 */
	public static void init(Context _context, String _domain) {
		// Only stores the arguments; the file is opened on the first construction, so init must
		// come before getInstance or the constructor.
		context = _context;
		domain = _domain;
	}

	public static Preference getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Preference();
		}
		return INSTANCE;
	}

	// 构造
	public Preference() {
		// Only the first instance opens the file; later instances reuse it whatever the current
		// domain is.
		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences(domain,
					Context.MODE_PRIVATE);
		}
	}

	// --写文件-----------------------------------

	public void writeAppSetupDate(String date) {
		// commit writes to disk before returning; every writer below follows this same edit, put,
		// commit pattern on its own key.
		Editor editor = sharedPreferences.edit();
		editor.putString(APP_SETUP_DATE, date);
		editor.commit();
	}

	public void writeAppUpdateDate(String date) {
		Editor editor = sharedPreferences.edit();
		editor.putString(APP_UPDATE_DATE, date);
		editor.commit();
	}

	public void writeLastUID(String uid) {
		Editor editor = sharedPreferences.edit();
		editor.putString(LAST_UID, uid);
		editor.commit();
	}

	public void writeFAQCourse(String time) {
		Editor editor = sharedPreferences.edit();
		editor.putString(FAQ_MAJOR_UPDATE_TIME, time);
		editor.commit();
	}

	public void writeFAQMajorUpdateTime(String time) {
		Editor editor = sharedPreferences.edit();
		editor.putString(FAQ_MAJOR_UPDATE_TIME, time);
		editor.commit();
	}

	public void writeIsPhoneNeedSend(boolean is) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(IS_PHONE_NEED_SEND, is);
		editor.commit();
	}

	public void writeActivationCover(boolean cover) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(ACTIVATION_COVER, cover);
		editor.commit();
	}

	public void writeDownloadSql(int sql) {
		Editor editor = sharedPreferences.edit();
		editor.putInt(DOWNLOAD_SQL, sql);
		editor.commit();
	}

	public void writeSetting(boolean is_edit) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(IS_EDIT_SETTING, is_edit);
		editor.commit();
	}

	public void writeMacAddress(String macAddress) {
		Editor editor = sharedPreferences.edit();
		editor.putString(MAC_ADDRESS, macAddress);
		editor.commit();
	}

	public void writeSavePsw(boolean save_psw) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(SAVE_PSW, save_psw);
		editor.commit();
	}

	public void writeAutoLogin(boolean autoLogin) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(AUTO_LOGIN, autoLogin);
		editor.commit();
	}

	public void writeIsUpdate(boolean isUpdate) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(IS_UPDATE, isUpdate);
		editor.commit();
	}

	public void writeAppStartTime(long time) {
		Editor editor = sharedPreferences.edit();
		editor.putLong(APP_START_TIME, time);
		editor.commit();
	}

	public void writeDownloadPath(String path) {
		Editor editor = sharedPreferences.edit();
		editor.putString(DOWNLOAD_PATH, path);
		editor.commit();
	}

	public void writeImportPath(String path) {
		Editor editor = sharedPreferences.edit();
		editor.putString(IMPORT_PATH, path);
		editor.commit();
	}

	public void writeMediaCheck(int media) {
		Editor editor = sharedPreferences.edit();
		editor.putInt(MEDIA_CHECK, media);
		editor.commit();
	}

	public void writeUse3G(boolean b) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(USE_3G, b);
		editor.commit();
	}

	public void writePlay3G(boolean b) {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(PLAY_3G, b);
		editor.commit();
	}

	public void writeDownloadMediaCheck(int media) {
		Editor editor = sharedPreferences.edit();
		editor.putInt(DOWNLOAD_MEDIA_CHECK, media);
		editor.commit();
	}

	public void writeCwareIdsbyUid(String uid, String CwareIds) {
		Editor editor = sharedPreferences.edit();
		// The uid itself is the key, so each uid keeps one string here and readCwareIdsbyUid looks
		// it up the same way.
		editor.putString(uid, CwareIds);
		editor.commit();
	}

	public void writeFAQCourse(String uid, String value) {
		Editor editor = sharedPreferences.edit();
		// Also keyed by the raw uid; read back through readFAQCourse(String).
		editor.putString(uid, value);
		editor.commit();
	}

	public void writeLastUploadTime(String date) {
		Editor editor = sharedPreferences.edit();
		editor.putString(LAST_UPLOAD_TIME, date);
		editor.commit();
	}

	// --读文件-----------------------------------------
	public String readFAQMajorUpdateTime() {
		// Falls back to a fixed timestamp string when no time has been stored.
		return sharedPreferences.getString(FAQ_MAJOR_UPDATE_TIME,
				"2012-06-07 00:00");
	}

	public String readLastUploadTime() {
		return sharedPreferences.getString(LAST_UPLOAD_TIME, "");
	}

	public boolean readActivationCover() {
		// Defaults to true until writeActivationCover stores a value.
		return sharedPreferences.getBoolean(ACTIVATION_COVER, true);
	}

	public boolean readSetting() {
		return sharedPreferences.getBoolean(IS_EDIT_SETTING, false);
	}

	public String readMacAddress() {
		return sharedPreferences.getString(MAC_ADDRESS, "");
	}

	public boolean readAutoLogin() {
		return sharedPreferences.getBoolean(AUTO_LOGIN, false);
	}

	public boolean readSavePsw() {
		// Saving the password is on by default, while auto login is off by default.
		return sharedPreferences.getBoolean(SAVE_PSW, true);
	}

	public boolean readIsUpdate() {
		return sharedPreferences.getBoolean(IS_UPDATE, false);
	}

	public String readAppSetupDate() {
		return sharedPreferences.getString(APP_SETUP_DATE, "");
	}

	public String readAppUpdateDate() {
		return sharedPreferences.getString(APP_UPDATE_DATE, "");
	}

	public String readLastUID() {
		return sharedPreferences.getString(LAST_UID, "");
	}

	public boolean readIsPhoneNeedSend() {
		// Defaults to true until writeIsPhoneNeedSend(false) is stored.
		return sharedPreferences.getBoolean(IS_PHONE_NEED_SEND, true);
	}

	public long readAppStartTime() {
		// Zero means no start time has been written yet.
		return sharedPreferences.getLong(APP_START_TIME, 0);
	}

	public String readDownloadPath(String path) {
		// The argument only builds the fallback: once writeDownloadPath has stored a value, that
		// value is returned unchanged. For example, with external storage at /storage/emulated/0
		// and path "Download", the default is /storage/emulated/0/Download.
		return sharedPreferences.getString(DOWNLOAD_PATH, Environment
				.getExternalStorageDirectory().getPath()
				+ File.separator
				+ path);
	}

	public int readMediaCheck() {
		// Zero both before the first write and after removedMediaCheck deletes the key.
		return sharedPreferences.getInt(MEDIA_CHECK, 0);
	}

	public void removedMediaCheck() {
		// Removing the key, rather than storing zero, makes readMediaCheck fall back to its
		// default again.
		sharedPreferences.edit().remove(MEDIA_CHECK).commit();
	}

	public boolean readUse3G() {
		// Using 3G is allowed by default, and readPlay3G likewise defaults to true.
		return sharedPreferences.getBoolean(USE_3G, true);
	}

	public int readDownloadMediaCheck() {
		// Zero before any write and again after removeDownloadMediaCheck.
		return sharedPreferences.getInt(DOWNLOAD_MEDIA_CHECK, 0);
	}

	public void removeDownloadMediaCheck() {
		sharedPreferences.edit().remove(DOWNLOAD_MEDIA_CHECK).commit();
	}

	public String readImportPath(String path) {
		// Same fallback scheme as readDownloadPath, but for the import path key.
		return sharedPreferences.getString(IMPORT_PATH, Environment
				.getExternalStorageDirectory().getPath()
				+ File.separator
				+ path);
	}

	public String readCwareIdsbyUid(String uid) {
		// Returns the marker "notwrite" when nothing was ever stored for this uid, so callers can
		// tell that case apart from a stored empty string.
		return sharedPreferences.getString(uid, "notwrite");
	}

	public String readFAQCourse(String uid) {
		// Empty string when this uid has no stored value.
		return sharedPreferences.getString(uid, "");
	}

	public boolean readPlay3G() {
		return sharedPreferences.getBoolean(PLAY_3G, true);
	}

	public int readDownloadSql() {
		// Zero until writeDownloadSql stores a number.
		return sharedPreferences.getInt(DOWNLOAD_SQL, 0);
	}
}
