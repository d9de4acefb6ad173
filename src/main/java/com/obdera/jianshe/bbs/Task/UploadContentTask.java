/*
 * Posts a new topic through BbsService in the background, then on the UI thread dismisses the
 * progress dialog and shows a toast; when the server reports status 1 it also closes the posting
 * screen.
 */
package com.obdera.jianshe.bbs.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obdera.jianshe.bbs.PostActivity;
import com.obdera.jianshe.bbs.R;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.lib.view.MyToast;

import java.util.HashMap;
import java.util.Map;

public class UploadContentTask extends
		AsyncTask<Map<String, String>, Void, ResponseMessage> {
	private Context context;
	private ProgressDialog pd;

	public UploadContentTask(Context context, ProgressDialog pd) {
		this.context = context;
		this.pd = pd;
	}

	@Override
	protected ResponseMessage doInBackground(Map<String, String>... params) {
		ResponseMessage res = BbsService.getInstance().postTopic(params[0]);
		// Any non-200 response becomes null, which onPostExecute reports as a network error.
		if (res != null && res.getStatusCode() == 200) {
			System.out.println("res::" + res);
			return res;
		}
		return null;
	}

	protected void onPostExecute(ResponseMessage result) {
		// The dialog is dismissed before the branches, so it closes on success, server rejection
		// and network error alike.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (result != null) {
			// Success is read from the "status" entry of the response object, which must be a
			// HashMap; the context must be a PostActivity, since it is cast to one to finish it.
			if (Integer.parseInt(((HashMap<String, String>) result.getObj())
					.get("status")) == 1) {
				MyToast.show(context, "发帖成功");
				((PostActivity)context).finish();
			} else {
				MyToast.show(context, result.getMessage());
			}
		} else {
			MyToast.show(context, R.string.bbs_net_error);
		}
		super.onPostExecute(result);
	}

}
