/*
 * Signs a user in by username and password and offers a dropdown of accounts stored locally. The
 * OK button checks both fields, shows a loading dialog and runs run() on a single-thread executor.
 * run() first calls login with the device id; on code 0 it records the sid. It then checks the
 * profile status of user plus the login domain; on status 1 it stores uid, name and the login flag
 * in the application model and saves the account with the password AES-encrypted. The outcome is
 * posted to myHandler, which shows a message and on success saves the session and finishes.
 */
package com.obdera.jianshe.bbs;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.jianshe.bbs.adapter.PopupAdapter;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.lib.crypto.AES;
import com.obdera.lib.crypto.Key;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.util.PhoneUtil;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录
 */
public class LoginAct extends BaseAct implements View.OnClickListener, Runnable,
		AdapterView.OnItemClickListener {
	private ModelApplication model;
	private EditText editUser;
	private EditText editPsw;
	private ProgressDialog pd;
	/**
	 * Set on the UI thread when OK is clicked, then read by run() on the worker thread.
	 */
	private String user;
	private String psw;
	private String uid;
	/**
	 * Set by run() and read by myHandler when saving the session.
	 */
	private String sid;
	/**
	 * Result codes posted from run() to myHandler.
	 */
	private static final int NET_ERROR = -1;
	private static final int SUCESS = 0;
	private static final int USER_INFO_ERROR = 1;
	private static final int USER_LOGIN_MORE = 2;
	private static final int USER_OAUTH_ERROR = 3;
	private PopupWindow popWindow;
	/**
	 * Tracks whether the account popup is believed open, so the arrow button toggles it.
	 */
	private boolean isShow = false;
	private ImageView btnMore;
	private ArrayList<String> userData;
	private PopupAdapter popupAdapter;
	private ListView userList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.login_btn_ok).setOnClickListener(this);
		findViewById(R.id.login_btn_register).setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		btnMore = ((ImageView) findViewById(R.id.login_moreUser));
		btnMore.setOnClickListener(this);

		((TextView) findViewById(R.id.titleTextView)).setText("用户登录");
		editUser = (EditText) findViewById(R.id.login_edit_user);
		editPsw = (EditText) findViewById(R.id.login_edit_password);
		model = (ModelApplication) getApplication();
	}

	/**
	 * Dismisses the loading dialog first, then maps the result code to a message.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (msg.what == SUCESS) {
				MyToast.show(LoginAct.this, R.string.bbs_login_sucess);
				// The session is saved as "sid,uid,user": sid s1, uid 7, user bob gives
				// "s1,7,bob".
				Preference.getInstance().setUserInfo(
						sid + "," + uid + "," + user);
				finish();
			} else if (msg.what == USER_INFO_ERROR) {
				MyToast.show(LoginAct.this, R.string.bbs_login_fail);
			} else if (msg.what == USER_LOGIN_MORE) {
				MyToast.show(LoginAct.this, "登录的设备过多");
			} else if (msg.what == USER_OAUTH_ERROR) {
				MyToast.show(LoginAct.this, "用户验证失败");
			} else if (msg.what == NET_ERROR) {
				MyToast.show(LoginAct.this, R.string.bbs_net_error);
			}
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backButton:
				finish();
				break;
			case R.id.login_moreUser:
				// The popup is built on first use only if the database returns an account list; a
				// null list shows a no-history message instead.
				if (!isShow) {
					if (popWindow == null) {
						View popView = View.inflate(this, R.layout.popwindow,
								null);
						userList = (ListView) popView
								.findViewById(R.id.popListView);
						userList.setOnItemClickListener(this);
						userData = DbHelper.getUserAccount();
						if (userData != null) {
							popupAdapter = new PopupAdapter(this,
									R.layout.popup, userData);
							userList.setAdapter(popupAdapter);
							// The popup is as wide as the username field and focusable, so it
							// takes touches until dismissed.
							popWindow = new PopupWindow(popView,
									editUser.getWidth(),
									LayoutParams.WRAP_CONTENT, true);
							popWindow.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.pop_bg));
							popWindow.setOutsideTouchable(true);
							popWindow.showAsDropDown(editUser, 0, -10);
							// Clears isShow on touches the popup receives, so the next tap on the
							// arrow reopens it rather than trying to close it.
							popWindow.setTouchInterceptor(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									isShow = false;
									return false;
								}
							});
							isShow = true;
						} else {
							MyToast.show(LoginAct.this, "暂时还没有登录记录");
						}
					} else {
						// Reloads the accounts only to check that some exist, then shows the
						// existing popup and adapter again.
						userData = DbHelper.getUserAccount();
						if (userData != null) {
							userList.setAdapter(popupAdapter);
							popWindow.showAsDropDown(editUser, 0, -10);
							isShow = true;
						} else {
							MyToast.show(LoginAct.this, "暂时还没有登录记录");
						}
					}
				} else {
					if (popWindow != null) {
						if (popWindow.isShowing()) {
							popWindow.dismiss();
							isShow = false;
						}
					}
				}
				break;
			case R.id.login_btn_ok:
				user = editUser.getText().toString();
				// An empty username or password shows a prompt and sends nothing.
				if (user == null || user.equals("")) {
					MyToast.show(LoginAct.this, R.string.bbs_code_input);

				} else {
					psw = editPsw.getText().toString();
					if (psw == null || psw.equals("")) {
						MyToast.show(LoginAct.this, R.string.bbs_pw_input);
					} else {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						pd = MyDialog.createLoadingDialog(LoginAct.this,
								getResources().getString(
										R.string.bbs_login_loading));
						pd.show();
						// Runs run() on the shared single-thread executor, so login attempts run
						// one at a time.
						Manager.singleThread.execute(this);
					}
				}
				break;
			case R.id.login_btn_register:
				startActivity(new Intent(LoginAct.this, RegisterAct.class));
				break;

		}
	}

	/**
	 * Runs off the UI thread and only posts result codes, leaving all UI work to myHandler.
	 */
	public void run() {
		String deviceId = PhoneUtil.getDeviceID(this);
		ResponseMessage res = BbsService.getInstance().login(deviceId, user,
				psw);
		if (res != null && res.getStatusCode() == 200) {
			Log.e("bbbbb", "NET_SUCCESS");
			ContentValues result = (ContentValues) res.getObj();
			// Code 0 continues to the profile check, -12 reports too many devices, and any other
			// code reports wrong credentials.
			int code = result.getAsInteger("code");
			if (code == 0) {
				sid = result.getAsString("sid");
				model.setSid(sid);
				String ssouid = result.getAsString("ssouid");
				Log.e("loginact", "ssouid=" + ssouid);
				Map<String, String> m = new HashMap<String, String>();
				String applytime = Config.getDate(new Date());
				String key = MD5.getMD5(Config.getPkey() + applytime);
				Log.e("loginact", "domin=" + Config.getLoginDomain() + "&applytime="+applytime);

				// The profile lookup uses the typed username with the configured login domain
				// appended.
				m.put("ssouid", user + Config.getLoginDomain());
				m.put("key", key);
				m.put("applytime", applytime);
				m.put("siteid", String.valueOf(4));
				res = BbsService.getInstance().getProfileStatus(m);

				if (res != null && res.getStatusCode() == 200) {
					@SuppressWarnings("unchecked")
					Map<String, String> userInfo = (HashMap<String, String>) res
							.getObj();
					String status = userInfo.get("status");
					// The status must parse as an integer; only 1 counts as a verified user,
					// anything else reports a verification failure.
					if (Integer.parseInt(status) == 1) {
						uid = userInfo.get("uid");
						model.setUid(uid);
						model.setName(user);
						model.setLogin(true);
						// A failure while encrypting or saving the account is only logged; the
						// login still counts as successful.
						try {
							DbHelper.handleUser(userInfo.get("uid"), user, AES
									.encrypt(Key.getKeyAndroidId(LoginAct.this),
											psw));
						} catch (Exception e) {
							e.printStackTrace();
						}
						myHandler.sendEmptyMessage(SUCESS);
					} else {
						myHandler.sendEmptyMessage(USER_OAUTH_ERROR);
					}
				} else {
					myHandler.sendEmptyMessage(NET_ERROR);
				}
			} else if (code == -12) {
				myHandler.sendEmptyMessage(USER_LOGIN_MORE);
			} else {
				myHandler.sendEmptyMessage(USER_INFO_ERROR);
			}
		} else {
			myHandler.sendEmptyMessage(NET_ERROR);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (popupAdapter != null) {
			String item = (String) popupAdapter.getItem(pos);
			// Picking a non-empty stored name fills the username field, puts the cursor at its end
			// and closes the popup.
			if (item != null && !item.equals("")) {
				editUser.setText(item);
				editUser.setSelection(item.length());
				if (popWindow != null) {
					if (popWindow.isShowing()) {
						popWindow.dismiss();
						isShow = false;
					}
				}
			}
		}

	}
}
