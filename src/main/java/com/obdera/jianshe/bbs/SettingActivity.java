/*
 * Shows the settings screen: it loads the saved font size, bright-mode and full-screen values into
 * the widgets, writes every change straight back through Preference, and shows the file-cache
 * size. Clearing the cache asks for confirmation, then clears the image cache and the database on
 * Manager.threadPool. The worker reports back through handler, which dismisses the loading dialog
 * and refreshes the size label on the main thread.
 */
package com.obdera.jianshe.bbs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdera.jianshe.bbs.common.GetFileSize;
import com.obdera.jianshe.bbs.common.ImageHelper;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;

/**
 * 设置.
 * 
 */
public class SettingActivity extends BaseAct implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener,android.widget.CompoundButton.OnCheckedChangeListener {

	/** UI Widget. */
	public static final int CLEAR_CACHE_SUCCESS = 1;
	/**
	 * Message codes for handler: CLEAR_CACHE_SUCCESS (1) is sent after a confirmed clear finishes,
	 * and -1 is sent when reading the cache size throws in onClick.
	 */
	public static final int CLEAR_CACHE_FAULT = -1;
	private Button backButton;
	private TextView cacheSizeText, titleBarText;
	private LinearLayout clearButton, aboutButton, guideButton;
	private CheckBox modebox, fullbox;
	private RadioGroup fontSizeGroup;

	/** Handler. */
	private Handler handler;

	/** Loading Dialog. */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// findViews must run before init because init sets widget state. init runs before
		// setListeners so that restoring saved values does not fire the listeners and write the
		// same preferences back.
		findViews();
		init();
		setListeners();
		updateUI();
	}

	private void updateUI() {
		// The no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread. That lets the pool thread's result update the dialog and text views safely.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog is dismissed for every message. The null check matters because the
				// fault message from onClick can arrive before any loading dialog was created.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				switch (msg.what) {
				case CLEAR_CACHE_FAULT:
					MyToast.show(getApplicationContext(), "清理缓存失败");
					break;
				case CLEAR_CACHE_SUCCESS:
					showCacheSize();
					MyToast.show(getApplicationContext(), "清理缓存成功");
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/** 初始化. */
	private void init() {
		// Stored index 0, 1 or 2 selects small, medium or big. Any other value leaves the group
		// unchecked by this code.
		switch (Preference.getInstance().readQuestionTextSize()) {
		case 0:
			fontSizeGroup.check(R.id.small_font_size);
			break;
		case 1:
			fontSizeGroup.check(R.id.medium_font_size);
			break;
		case 2:
			fontSizeGroup.check(R.id.big_font_size);
			break;
		default:
			break;
		}
		
		if(Preference.getInstance().readBrightMode())
		{
			modebox.setChecked(true);
		}
		else
		{
			modebox.setChecked(false);
		}
		if(Preference.getInstance().readFullScreen())
		{
			fullbox.setChecked(true);
		}
		else
		{
			fullbox.setChecked(false);
		}
		

		showCacheSize();
	}

	/**
	 * Formats the cached byte count for display. If reading or formatting throws, it shows an
	 * empty label rather than a stale size. It is called from init and again after a successful
	 * clear.
	 */
	public void showCacheSize() {
		try {
			String cacheSize = GetFileSize.formetFileSize(
					ImageHelper.getFileCacheSize(getApplicationContext()));
			cacheSizeText.setText(cacheSize);
		} catch (Exception e) {
			e.printStackTrace();
			cacheSizeText.setText("");
		}
	}

	private void findViews() {
		backButton = (Button)findViewById(R.id.backButton);
		titleBarText = (TextView)findViewById(R.id.titleTextView);
		titleBarText.setText("设置");
		cacheSizeText = (TextView)findViewById(R.id.cacheSizeText);
		fullbox = (CheckBox)findViewById(R.id.full_checkbox);
		modebox = (CheckBox)findViewById(R.id.mode_checkbox);
		clearButton = (LinearLayout)findViewById(R.id.clear_button);
		aboutButton = (LinearLayout)findViewById(R.id.about_button);
		guideButton = (LinearLayout)findViewById(R.id.guide_button);
		fontSizeGroup = (RadioGroup)findViewById(R.id.font_size);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		fontSizeGroup.setOnCheckedChangeListener(this);
		guideButton.setOnClickListener(this);
		fullbox.setOnCheckedChangeListener(this);
		modebox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.clear_button:
			try {
				// The confirmation dialog only appears when the cache holds more than 0 bytes. At
				// 0 bytes only a toast is shown, and an exception here is routed through handler
				// as a failure toast.
				if (ImageHelper.getFileCacheSize(getApplicationContext()) > 0) {
					showClearCacheDialog();
				} else {
					MyToast.show(getApplicationContext(), "没有缓存数据");
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(CLEAR_CACHE_FAULT);
				e.printStackTrace();
			}
			break;
		case R.id.guide_button:
			Intent intent = new Intent(this, ExplanationActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		case R.id.about_button:
			Intent intent2 = new Intent(this, Setting_Feedback.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	private void showClearCacheDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要清理缓存?")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// pd is kept in a field so that handler can dismiss it when the worker's
						// message arrives.
						pd = MyDialog.createLoadingDialog(SettingActivity.this,
								"正在清理，请稍候");
						pd.show();
						Manager.threadPool.execute(new Runnable() {
							@Override
							public void run() {
								// Runs off the UI thread: the image file cache is cleared first,
								// then the database. The success message is sent only after both
								// calls return.
								ImageHelper.clearFileCache(getApplicationContext());
								DbHelper.clearDataBase();
								handler.sendEmptyMessage(CLEAR_CACHE_SUCCESS);
							}
						});
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Writes the same 0/1/2 indices that init reads back, so the radio ids and the numbers
		// must stay paired in both places.
		switch (checkedId) {
		case R.id.small_font_size:
			Preference.getInstance().writeQuestionTextSize(0);
			break;
		case R.id.medium_font_size:
			Preference.getInstance().writeQuestionTextSize(1);
			break;
		case R.id.big_font_size:
			Preference.getInstance().writeQuestionTextSize(2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkboxes share this listener, and the view id decides which preference receives
		// isChecked.
		switch (buttonView.getId()) {
		case R.id.full_checkbox:
			Preference.getInstance().writeFullScreen(isChecked);
			break;
		case R.id.mode_checkbox:
			Preference.getInstance().writeBrightMode(isChecked);
			break;
		default:
			break;
		}
		
	}

}
