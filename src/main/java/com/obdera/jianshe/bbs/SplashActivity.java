/*
 * Checks for an app update on Manager.singleThread, then drives startup through message codes
 * handled by myHandler on the main thread. An update with a download path shows a dialog;
 * accepting it downloads the APK on Manager.threadPool and opens the installer. Declining, having
 * no update, or a network error all lead to UPDATE_NO, which initializes the forum data on the
 * pool and then sends NORMAL to open the next screen. When the update is forced (force == 1),
 * declining it or a failed download ends the process.
 */
package com.obdera.jianshe.bbs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.obdera.jianshe.bbs.common.ApkDownloader;
import com.obdera.jianshe.bbs.common.CatalogHelper;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.lib.update.Update;
import com.obdera.lib.util.PhoneUtil;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;

import java.io.File;

/**
 * 欢迎界面.
 * 
 */
public class SplashActivity extends BaseAct implements Runnable {

	/**
	 * The return value of downloadApk becomes the message code directly, so it is matched against
	 * DOWNLOAD_YES (2) and DOWNLOAD_NO (3).
	 */
	private static final int NET_ERROR = 4;
	// 跳转到主页.
	private static final int NORMAL = 5;
	// 无更新.
	private static final int UPDATE_NO = 1;
	// 有更新.
	private static final int UPDATE_YES = 0;
	// 下载完成.
	public static final int DOWNLOAD_YES = 2;
	// 下载失败.
	public static final int DOWNLOAD_NO = 3;
	// context.
	private SplashActivity context;
	// 更新内容.
	private String updateInfo;
	// dialog.
	private ProgressDialog progressDialog;
	// dialog.
	private AlertDialog updateDialog;
	// VARIABLE.
	private String apkUrl = null;
	/**
	 * 1 marks a forced update, parsed from the update's isForce value. Refusing or failing such an
	 * update kills the process.
	 */
	private int force = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.splash);

		// run performs the network update check, so it runs on a background executor instead of
		// the UI thread.
		Manager.singleThread.execute(this);
	}

	/**
	 * 显示进度对话框.
	 * 
	 * @param msg
	 *            显示在对话框上的文字
	 */
	private void showLoadingDialog(String msg) {
		progressDialog = MyDialog.createLoadingDialog(context, msg);
		progressDialog.show();
	}

	/** 隐藏进度对话框. */
	private void hideLoadingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 显示更新对话框.
	 */
	private void showUpdateDialog() {
		// The dialog is built once and cached, so later calls reuse the same view and buttons.
		if (updateDialog == null) {
			View view = View.inflate(this, R.layout.update_info, null);
			TextView textInfo = (TextView)view
					.findViewById(R.id.update_tv_info);
			if (updateInfo != null) {
				textInfo.setText(Html.fromHtml(updateInfo));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.update_title)
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(R.string.update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									showLoadingDialog("正在下载，请稍侯");
									// The download runs off the UI thread. The message carries the
									// result code in what and the APK path in obj.
									Manager.threadPool.execute(new Runnable() {
										@Override
										public void run() {
											ApkDownloader apkDownloader = new ApkDownloader(
													apkUrl);
											Message mes = new Message();
											mes.what = apkDownloader
													.downloadApk();
											mes.obj = apkDownloader
													.getApkPath();
											myHandler.sendMessage(mes);
										}
									});
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									// Refusing a forced update ends the process; otherwise startup
									// continues as if there were no update.
									if (force == 1) {
										android.os.Process.killProcess(android.os.Process
												.myPid());
									} else {
										myHandler
												.sendEmptyMessage(UPDATE_NO);
									}
								}
							});
			updateDialog = builder.create();
		}
		updateDialog.show();
	}

	@Override
	public void run() {
		ResponseMessage res = BbsService.getInstance().checkUpdate();
		// A null response or any status other than 200 sends NET_ERROR, which the handler treats
		// the same as no update.
		if (null != res && res.getStatusCode() == 200) {
			Update update = (Update) res.getObj();
			if (null != update) {

				// Integer.valueOf throws NumberFormatException for a non-numeric code. For
				// example, server code 12 against installed 11 triggers the update path.
				if (Integer.valueOf(update.getCode()) > PhoneUtil.getVerCode(context)) {
					// These fields are set before UPDATE_YES is sent because the handler and the
					// dialog read them.
					force = Integer.valueOf(update.getIsForce());
					apkUrl = update.getPath();
					updateInfo = res.getMessage();
					myHandler.sendEmptyMessage(UPDATE_YES);
				} else {
					myHandler.sendEmptyMessage(UPDATE_NO);
				}
			} else {
				myHandler.sendEmptyMessage(UPDATE_NO);
			}
		} else {
			myHandler.sendEmptyMessage(NET_ERROR);
		}
	}

	/** 初始化数据. */
	private void initForum() {
		// Only when forums are not yet initialized are the old forum rows deleted and the catalog
		// rebuilt. NORMAL is sent either way.
		if(!DbHelper.isForumsHasInit()){
			DbHelper.deleteForum();
			CatalogHelper.init(getApplicationContext());
		}
		myHandler.sendEmptyMessage(NORMAL);
	}
	
	/** 启动主页. */
	private void startMain() {
		// 版本更新后显示引导页
		int version = 1;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		// The guide opens with the "first" extra whenever the stored version differs, such as on
		// first install or after going from 11 to 12. Writing the new version first sends the next
		// launch straight to the main screen.
		if (Preference.getInstance().readVersion() != version) {
			Preference.getInstance().writeVersion(version);
			intent.setClass(this, ExplanationActivity.class);
			intent.putExtra("first", true);
		} else {
			intent.setClass(this, MainFormTabAct.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);		
	}

	/** 更新Handler. */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_YES:
				// An update without a download URL is treated as no update, even when it is
				// forced.
				if (apkUrl == null || apkUrl.equals("")) {
					myHandler.sendEmptyMessage(UPDATE_NO);
				} else {
					showUpdateDialog();
				}
				break;
			case UPDATE_NO:
				Manager.threadPool.execute(new Runnable() {
					@Override
					public void run() {
						initForum();
					}
				});
				break;
			case DOWNLOAD_YES:
				hideLoadingDialog();
				String apkPath = (String) msg.obj;
				// A missing path shows a failure toast and continues startup, even for a forced
				// update.
				if (apkPath == null || apkPath.equals("")) {
					MyToast.show(SplashActivity.this, "升级失败");
					myHandler.sendEmptyMessage(UPDATE_NO);
				} else {
					// Hands the APK file to the package installer, closes the database, then ends
					// this process.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(apkPath)),
							"application/vnd.android.package-archive");
					startActivity(intent);
					DbHelper.closeDataBase();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				break;
			case DOWNLOAD_NO:
				hideLoadingDialog();
				if (force == 1) {
					android.os.Process.killProcess(android.os.Process.myPid());
				} else {
					myHandler.sendEmptyMessage(UPDATE_NO);
				}
				break;
			case NET_ERROR:
				myHandler.sendEmptyMessage(UPDATE_NO);
				break;
			case NORMAL:
				// finish removes the splash so that Back does not return to it.
				startMain();
				finish();
				break;
			default:
				break;
			}
		}
	};

}
