/*
 * Builds the signed request for the forum catalog and hands it to BbsService.initForums, returning
 * its result. The key is the MD5 of pkey followed by the request time, sent together with that
 * time and site id 4.
 */
package com.obdera.jianshe.bbs.common;

import android.content.Context;

import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.lib.crypto.MD5;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 从服务器取论坛目录存入数据库.
 */
public class CatalogHelper {

	public static boolean init(Context context) {
		Map<String, String> m = new HashMap<String, String>();
		String applytime = Config.getDate(new Date());
		m.put("key", MD5.getMD5(Config.getPkey() + applytime));
		m.put("applytime", applytime);
		m.put("siteid", String.valueOf(4));
		return BbsService.getInstance().initForums(m);
	}
}
