/*
 * Base activity that reports each resume and pause to MobclickAgent analytics, but only while
 * Config.useUMENG is on.
 */
package com.obdera.jianshe.bbs;

import android.app.Activity;

import com.obdera.jianshe.bbs.common.Config;
import com.mobclick.android.MobclickAgent;

public class BaseAct extends Activity {
	
	protected void onResume() {
		super.onResume();
		if (Config.useUMENG) {
			MobclickAgent.onResume(this);
		}
	}
	
	protected void onPause() {
		super.onPause();
		if (Config.useUMENG) {
			MobclickAgent.onPause(this);
		}
	}
	
}
