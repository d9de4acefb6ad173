/*
 * Fetches the server time as JSON on a background thread and passes it to the caller's Handler
 * with what 5; the parameters given to execute are ignored and an empty map is sent.
 */
package com.obdera.jianshe.bbs.Task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.obdera.jianshe.bbs.common.Config;
import com.obdera.lib.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 同步时间
 */
public class SynchTimeTask extends AsyncTask<Map<String, String>, Void, String> {
	private Handler handler;

	public SynchTimeTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Map<String, String>... params) {
		String json = null;
		json = HttpUtil.getWithJson(Config.getServerTimeInterface(), new HashMap<String, String>());
		return json;
	}

	protected void onPostExecute(String result) {
		// Both branches use what 5, so the receiver tells the cases apart by obj: a null or empty
		// reply sends an empty message.
		if (result != null && !"".equals(result)) {
			Message msg = handler.obtainMessage(5);
			msg.obj = result;
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(5);
		}
		super.onPostExecute(result);
	}

}
