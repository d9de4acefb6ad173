/*
 * Stand-in for the analytics SDK's MobclickAgent, which no package registry serves. It only lets
 * BaseAct and the screens that report page resume and pause run: it records nothing and sends
 * nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
