/*
 * Sends a feedback map through BbsService on a background thread and reports the outcome to a
 * caller-supplied Handler as one of three message codes, each with a user-facing text in obj.
 */
package com.obdera.jianshe.bbs.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;

import java.util.Map;

/**
 * 意见反馈
 */
public class BackuoTask extends AsyncTask<Map<String, String>, Void, String> {
	private Handler handler;

	public BackuoTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Map<String, String>... params) {
		ResponseMessage res = BbsService.getInstance().feedBack(params[0]);
		// Only an HTTP 200 response gives a result: the service status becomes a string (status 1
		// gives "1"), which onPostExecute parses back.
		if (res != null && res.getStatusCode() == 200) {
			System.out.println("res::" + res.getStatus());
			return res.getStatus() + "";
		}
		return null;

	}

	protected void onPostExecute(String result) {
		if (result != null) {
			// Code 1 means the server returned status 1, code 2 means any other status, and code 3
			// below means no 200 response came back.
			if (Integer.parseInt(result) == 1) {
				Message m = handler.obtainMessage(1);
				m.obj = "意见提交成功";
				handler.sendMessage(m);
			} else {
				Message m = handler.obtainMessage(2);
				m.obj = "意见提交失败";
				handler.sendMessage(m);
			}
		} else {
			Message m = handler.obtainMessage(3);
			m.obj = "服务器忙，请重新提交。";
			handler.sendMessage(m);
		}
		super.onPostExecute(result);
	}

}
