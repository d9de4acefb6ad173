/*
 * Creating one Manager fills the static client, executors and database helper that the rest of the
 * app reads directly. It must be created before any code touches Manager.client or the pools, or
 * those fields are null. Config.load runs first, so the server address is set before the client is
 * built.
 */
package com.obdera.jianshe.bbs.common;

import android.content.Context;

import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.net.ApacheClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局对象: 网络客户端, 线程池和数据库, 在ModelApplication启动时建立.
 */
public class Manager {
	public static ApacheClient client;
	public static ExecutorService singleThread;
	public static ExecutorService threadPool;

	public Manager(Context context) {
		Config.load(context);
		client = new ApacheClient();
		client.init();
		singleThread = Executors.newSingleThreadExecutor();
		// Four worker threads are shared by image loading and other background jobs; singleThread
		// runs its jobs strictly one after another.
		threadPool = Executors.newFixedThreadPool(4);
		new DbHelper(context);
	}
}
