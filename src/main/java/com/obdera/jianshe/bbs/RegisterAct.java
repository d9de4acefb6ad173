/*
 * Collects a user name and a twice-entered password, checks them on the UI thread, then registers
 * on a background executor and reports the result back through a Handler. onClick validates the
 * fields, shows a loading dialog and submits this Runnable. run builds a signed parameter map,
 * calls the register service and posts one of four message codes. handleMessage dismisses the
 * dialog and shows a toast, closing the screen on success. userName and psw are written in onClick
 * before run reads them on the worker thread.
 */
package com.obdera.jianshe.bbs;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;

import java.util.HashMap;
import java.util.Map;

public class RegisterAct extends BaseAct implements View.OnClickListener,Runnable{
	 
	private String userName;
	private String psw;
	private String pswEnsure;
	
	private EditText editCode;
	private EditText editPsw;
	private EditText editPswEnsure;
	private EditText editName;
	private EditText editPhone;
	
	/**
	 * Message codes posted by run and switched on in handleMessage; handleMessage treats fail, and
	 * any other value, as its final else branch.
	 */
	private final int sucess = 0;
	private final int errorInfo = 1;
	private final int fail = -1;
	private final int netError = 3;
	
	private ProgressDialog pd;
	
	/**
	 * The Handler is created with the activity, so toasts and finish run on the UI thread even
	 * though run posts from a worker.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The loading dialog is dismissed for every outcome before the toast.
			if(pd!=null&&pd.isShowing()){
				pd.dismiss();
			}
			if(msg.what==sucess){
				MyToast.show(RegisterAct.this, R.string.bbs_register_sucess);
				RegisterAct.this.finish();
			}else if(msg.what==netError){
				MyToast.show(RegisterAct.this, R.string.bbs_net_error);
			}else if(msg.what==errorInfo){
				MyToast.show(RegisterAct.this, "用户名已存在");
			}else{
				MyToast.show(RegisterAct.this, "用戶名非法");
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		TextView title = (TextView) findViewById(R.id.titleTextView);
		title.setText("新用户注册");
		findViewById(R.id.register_btn_cancel).setOnClickListener(this);
		findViewById(R.id.register_btn_ok).setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		editCode = (EditText) findViewById(R.id.register_edit_code);
		editPsw = (EditText) findViewById(R.id.register_edit_password);
		editPswEnsure =(EditText) findViewById(R.id.register_edit_pw_ensure);
		editName = (EditText) findViewById(R.id.register_edit_name);
		editPhone = (EditText) findViewById(R.id.register_edit_phone);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.register_btn_cancel:
			finish();
			break;
		case R.id.register_btn_ok:
			// Validation stops at the first empty field and focuses it; the name and phone fields
			// are never read here.
			userName= editCode.getText().toString();
			if(userName==null||userName.equals("")){
				editCode.requestFocus();
				MyToast.show(this, R.string.bbs_code_input);
				return;
			}
			psw = editPsw.getText().toString();
			if(psw==null||psw.equals("")){
				editPsw.requestFocus();
				MyToast.show(this, R.string.bbs_pw_input);
				return;
			}
			pswEnsure = editPswEnsure.getText().toString();
			if(pswEnsure==null||pswEnsure.equals("")){
				editPswEnsure.requestFocus();
				MyToast.show(this, R.string.bbs_pwensure_input);
				return;
			}
			
			// Both entries must match exactly, so "abc" and "abc " are rejected.
			if(!psw.equals(pswEnsure)){
				editPswEnsure.requestFocus();
				MyToast.show(this, R.string.bbs_psw_error);
				return;
			}
			// Dismissing an earlier dialog keeps repeated taps from stacking dialogs.
			if(pd!=null&&pd.isShowing()){
				pd.dismiss();
			}
			pd =  MyDialog.createLoadingDialog(this, getResources().getString(R.string.bbs_register_loading));
			pd.show();
			// Hands run to the executor so the network call stays off the UI thread.
			Manager.singleThread.execute(this);
			break;
		default:
			break;
		}		
	}

	@Override
	public void run() {
		
		// request signature: MD5 of user name, domain, password, platform and salt
		String pkey = MD5.getMD5(userName+Config.getLoginDomain()+psw+"android"+"YOUR_PKEY_SALT");
		
		// The domain and memberlevel values sent here are the same ones folded into pkey.
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", userName);
		map.put("passwd", psw);
		map.put("domain", Config.getLoginDomain());
		map.put("memberlevel", "android");
		map.put("memberkey", "YOUR_MEMBER_KEY");
		map.put("pkey", pkey);
    	
		ResponseMessage res = BbsService.getInstance().register(map);
		// A null response or any non-200 status is reported as a network error without reading the
		// body.
		if(res==null||res.getStatusCode()!=200){
			myHandler.sendEmptyMessage(netError);
		}else{
			Log.e("registeract", "NET_SUCCESS");
			ContentValues values = (ContentValues) res.getObj();
			int code = values.getAsInteger("code");
			// Server code 0 maps to sucess, -2 and -9 map to errorInfo, and any other value maps
			// to fail.
			if(code==0){
				myHandler.sendEmptyMessage(sucess);
			}else if(code==-2||code==-9){
				myHandler.sendEmptyMessage(errorInfo);
			}else {
				myHandler.sendEmptyMessage(fail);
			}
		}		
	}

}
