/*
 * Cancels a running AsyncTask, calling cancel(true) until isCancelled is true, and leaves null or
 * non-running tasks untouched.
 */
package com.obdera.lib.util;

import android.os.AsyncTask;

/**
 * 
 * 异步任务工具类
 * 
 * 
 */
public class TaskUtil {

	/**
	 * 关闭异步任务
	 * 
	 * @param task
	 *          异步任务
	 */
	public static void kill(AsyncTask task) {
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			while (!task.isCancelled()) {
				task.cancel(true);
			}
		}
	}

}
