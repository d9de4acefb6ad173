/*
 * Collects user feedback, shows how many characters remain, and checks that the trimmed text is 6
 * to 300 characters with a valid e-mail address. A valid form is turned into a parameter map with
 * the session id, login name plus domain, device id, a timestamp and an MD5 key derived from that
 * timestamp. The map is sent by BackuoTask only when the user is logged in and the network is
 * available. The task replies through handler, which dismisses the loading dialog, toasts the
 * text, and closes the screen on SUCCESS.
 */
package com.obdera.jianshe.bbs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.jianshe.bbs.Task.BackuoTask;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.StringUtils;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.util.NetUtil;
import com.obdera.lib.util.PhoneUtil;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 反馈、意见.
 * 
 */
public class Setting_Feedback extends BaseAct {

	private Button backButton, backup_button;
	private EditText Backuo_content;
	private EditText Backuo_email;
	private TextView Surplus_word;
	public Setting_Feedback context;
	private ProgressDialog pd;
	private Handler handler;
	/**
	 * message keeps the last text received. A reply without obj re-shows the previous text, which
	 * is null before the first one.
	 */
	private String Email, content, message;
	/**
	 * Codes handled by handler. Only SUCCESS closes the screen; the other two just show the toast.
	 */
	private static final int SUCCESS = 1;
	private static final int ERROR = 2;
	private static final int IN_ERROR = 3;
	private Map<String, String> map;
	private ModelApplication model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedback);
		// init runs first so that context and model are set before any listener can use them.
		init();
		findViews();
		setListeners();
		updateUI();
	}

	/** 更新UI. */
	private void updateUI() {
		// Created on the main thread, so BackuoTask's reply is handled where the dialog and toasts
		// may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				switch (msg.what) {
				case SUCCESS:
					if (msg.obj != null) {
						message = (String)msg.obj;
					}
					MyToast.show(context, message);
					finish();
					break;
				case ERROR:
					if (msg.obj != null) {
						message = (String)msg.obj;
					}
					MyToast.show(context, message);
					break;
				case IN_ERROR:
					if (msg.obj != null) {
						message = (String)msg.obj;
					}
					MyToast.show(context, message);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

	}

	/** 初始化 . */
	private void init() {
		context = this;
		model = (ModelApplication)getApplicationContext();
	}

	/** 绑定view. */
	private void findViews() {
		Backuo_content = (EditText)findViewById(R.id.backuo_content);
		Backuo_email = (EditText)findViewById(R.id.backuo_email);
		Surplus_word = (TextView)findViewById(R.id.Surplus_word);
		backup_button = (Button)findViewById(R.id.backup_button);
		backButton = (Button)findViewById(R.id.backButton);
		// Lets long feedback text scroll inside the field.
		Backuo_content.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/** 设置监听. */
	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * 响应点击事件.
			 */
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Backuo_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts trimmed text, so surrounding spaces are free. For example, 290 letters
				// plus 5 trailing spaces shows 300-290=10. Past 300 the number goes negative, and
				// the >300 check then blocks sending.
				Surplus_word.setText("您还可以 输入："
						+ ((300 - Backuo_content.getText().toString().trim()
								.length())) + "字");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		backup_button.setOnClickListener(new View.OnClickListener() {
			/**
			 * 响应点击.
			 */
			public void onClick(View v) {
				// Checks run in order, and only the first failing one shows its toast. For
				// example, 5 characters fails the minimum check, and 301 characters fails the
				// maximum check before the e-mail is looked at.
				int content_lenth = Backuo_content.getText().toString().trim()
						.length();

				Email = Backuo_email.getText().toString().trim();
				content = Backuo_content.getText().toString().trim();
				if (content_lenth == 0) {
					MyToast.show(context, R.string.bbs_Post_input_content);
				} else if (content_lenth < 6) {
					MyToast.show(context,
							R.string.bbs_backup_input_content_min);
				} else if (content_lenth > 300) {
					MyToast.show(context, R.string.bbs_backup_input_code);
				} else if (!StringUtils.isEmail(Email)) {
					MyToast.show(context, R.string.bbs_backup_input_email);
				} else {
					String deviceID = PhoneUtil.getDeviceID(context);
					String applytime = Config.getDate(new Date());
					// The key is the MD5 of Config.getPkey() followed by applytime, so both must
					// come from the same call and both are sent in the map.
					String key = MD5.getMD5(Config.getPkey() + applytime);
					// A fresh map is built on each tap, so fields left out this time never carry
					// over from an earlier attempt.
					map = new HashMap<String, String>();
					putData("SID", model.getSid());
					putData("ssouid", model.getName() + Config.getLoginDomain());
					putData("content", content);
					putData("mail", Email);
					putData("deviceID", deviceID);
					putData("key", key);
					putData("applytime", applytime);
					putData("siteid", String.valueOf(4));
					uploadBackupTask(map);
				}
			}

			/**
			 * 添加数据到map.
			 * 
			 * @param key
			 *            key
			 */
			private void putData(String key, String value) {
				// Null or empty values are left out of the map rather than sent blank; for
				// example, an empty SID produces no SID entry.
				if (value != null && !value.equals("")) {
					map.put(key, value);
				}
			}

			/**
			 * 上传数据.
			 * 
			 * @param map
			 *            待提交的数据
			 */
			private void uploadBackupTask(Map<String, String> map) {
				// When logged out, the login screen opens and nothing is sent. When logged in
				// without a network, the method returns without a dialog or a message.
				if (model.getLogin()) {
					if (NetUtil.detectAvailable(context)) {
						pd = MyDialog.createLoadingDialog(context,
								"正在提交，请稍后。");
						pd.show();
						new BackuoTask(handler).execute(map);
					}
				} else {
					Toast.makeText(context, "用户没有登录，请登录", Toast.LENGTH_LONG)
							.show();
					Intent intent = new Intent(Setting_Feedback.this,
							LoginAct.class);
					startActivity(intent);
				}

			}
		});

	}

}
