/*
 * Keeps a flag that is true for one second after doExitInOneSecond, for a press-twice-to-exit
 * check. A caller reads isExit first and arms the window only when it is false; a main-looper
 * callback posted 1000 ms later clears it.
 */
package com.obdera.jianshe.bbs;

import android.os.Handler;
import android.os.Looper;

/**
 * 两次返回退出: doExitInOneSecond后一秒内isExit为true.
 */
public class Exit {
	private boolean isExit = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public boolean isExit() {
		return isExit;
	}

	public void doExitInOneSecond() {
		isExit = true;
		handler.postDelayed(new Runnable() {
			public void run() {
				isExit = false;
			}
		}, 1000);
	}
}
