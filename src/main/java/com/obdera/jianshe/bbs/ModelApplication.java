/*
 * Keeps the logged-in user's sid, uid, name and login flag for the life of the process. At startup
 * it restores them from the comma-separated user info saved by Preference, and reset clears both
 * the in-memory copy and the saved string.
 */
package com.obdera.jianshe.bbs;

import android.app.Application;

import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.lib.help.Log;

public class ModelApplication extends Application {
	
	private boolean isLogin = false;
	private String uid = "";
	private String sid = "";
	private String name = "";

	@Override
	public void onCreate() {
		super.onCreate();
		initGlobal();
	}

	/**
	 * Order matters: Config.domain is set before Log.init reads it, and Preference.init runs
	 * before initUserInfo calls Preference.getInstance.
	 */
	private void initGlobal() {
		new Manager(this);
		Config.domain = "jianshe99";
		Log.init(Config.getLogPath(), Config.domain);
		Preference.init(getApplicationContext());
		initUserInfo();
	}
	
	/**
	 * 获得sid
	 * @return
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * 获得uid
	 * @return
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * 设置用户的uid
	 * @param uid
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * 设置用户的sid
	 * @param sid
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * 设置是否已经登陆
	 * @param isLogin
	 */

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	/**
	 * 获得是否已经登陆
	 * @return
	 */
	public boolean getLogin() {
		return isLogin;
	}
	
	/**
	 * 设置name
	 * @param name
	 */

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 获得name
	 * @return
	 */
	public String getName() {
		return name;
	}

	/** 初始化用户信息 **/
	private void initUserInfo() {
		String userInfo = Preference.getInstance().getUserInfo();
		if (!userInfo.equals("")) {
			// Expects "sid,uid,name": "abc,42,Tom" sets sid abc, uid 42 and name Tom and marks the
			// user logged in, while "abc,,Tom" or a name containing a comma fails the check and
			// leaves the user logged out.
			String[] element = userInfo.split(",");
			if (element.length == 3 && !element[0].equals("") && !element[1].equals("")
					&& !element[2].equals("")) {
				setSid(element[0]);
				setUid(element[1]);
				setName(element[2]);
				setLogin(true);
			}
		}
	}
	
	public void reset(){
		// The empty string is the same value initUserInfo treats as no saved user.
		Preference.getInstance().setUserInfo(""); 
		setName("");
		setUid("");
		setSid("");
		setLogin(false);
	}
	
}
