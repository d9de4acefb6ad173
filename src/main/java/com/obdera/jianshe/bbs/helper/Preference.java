/*
 * Stores reader settings, the app version, a topic read time and a user-info string in the private
 * "setting" SharedPreferences file. init must receive a Context before the first getInstance,
 * because the private constructor opens the preferences from that static Context and caches them
 * in a static field. Every write opens an editor, puts one key and commits it, and every read
 * returns a fixed default when the key is absent.
 */
package com.obdera.jianshe.bbs.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 操作SharedPreferences的类
 * 
 */
public class Preference {

	private static final String BRIGHT_MODE = "bright_mode";
	private static final String FULL_SCREEN = "full_screen";
	private static final String QUESTION_TEXT_SIZE = "question_text_size";
	private static final String TOPIC_LAST_UPDATE_TIME = "topic_last_update_time";
	private static final String USER_INFO = "user_info";
	private static Preference INSTANCE;
	private static String SETTING = "setting";
	private static String VERSION = "version";

	private static Context context;
	/**
	 * Opened once and shared by all callers, so a later init with another Context does not reopen
	 * it.
	 */
	private static SharedPreferences sharedPreferences;

	private Preference() {
		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences(SETTING,
					Context.MODE_PRIVATE);
		}
	}

	public static void init(Context context) {
		Preference.context = context;
	}

	/**
	 * Creates the single instance lazily on the first call, and each later call returns that same
	 * object.
	 */
	public static Preference getInstance() {
		if (INSTANCE == null)
			INSTANCE = new Preference();
		return INSTANCE;
	}

	/**
	 * 
	 * @return 阅读模式
	 */
	public boolean readBrightMode() {
		return sharedPreferences.getBoolean(BRIGHT_MODE, false);
	}

	/**
	 * 写入阅读模式
	 * 
	 * @param mode
	 *            当前阅读模式
	 */
	public void writeBrightMode(boolean mode) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(BRIGHT_MODE, mode);
		// commit writes to disk synchronously on the calling thread before returning.
		editor.commit();
	}

	/**
	 * 
	 * @return 是否全屏模式
	 */
	public boolean readFullScreen() {
		return sharedPreferences.getBoolean(FULL_SCREEN, false);
	}

	/**
	 * 写入全屏模式
	 * 
	 * @param isFull
	 *            当前是否全屏
	 */
	public void writeFullScreen(boolean isFull) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(FULL_SCREEN, isFull);
		editor.commit();
	}

	/**
	 * 
	 * @return 题目字体大小
	 */
	public int readQuestionTextSize() {
		// Returns 1 when no size has been saved yet.
		return sharedPreferences.getInt(QUESTION_TEXT_SIZE, 1);
	}

	/**
	 * 写入题目字体大小
	 * 
	 * @param size
	 *            当前字体大小
	 */
	public void writeQuestionTextSize(int size) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(QUESTION_TEXT_SIZE, size);
		editor.commit();
	}

	/**
	 * 写入当前版本号
	 */
	public void writeVersion(int version) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(VERSION, version);
		editor.commit();
	}

	/**
	 * 获取当前版本号
	 */
	public int readVersion() {
		return sharedPreferences.getInt(VERSION, 0);
	}

	/**
	 * 更新话题阅读时间
	 */
	public void setTopLastUpdateTime() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stores the current wall-clock time in milliseconds; getTopLastUpdateTime returns 0 until
		// this has run once.
		editor.putLong(TOPIC_LAST_UPDATE_TIME, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * 获取话题最后我的阅读时间
	 */
	public long getTopLastUpdateTime() {
		return sharedPreferences.getLong(TOPIC_LAST_UPDATE_TIME, 0);
	}

	public void setUserInfo(String info) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(USER_INFO, info);
		editor.commit();
	}

	public String getUserInfo() {
		// Returns an empty string when nothing has been saved.
		return sharedPreferences.getString(USER_INFO, "");
	}
}
