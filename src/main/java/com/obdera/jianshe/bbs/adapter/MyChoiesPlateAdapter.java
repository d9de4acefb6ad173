/*
 * Adds nothing to MyPlateAdapter: it passes lists of selectable sections and forums straight to
 * it, so the picker lists forums exactly as the main list does.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;

import com.obdera.jianshe.bbs.entity.MyBoardItem;
import com.obdera.jianshe.bbs.entity.MyForumItem;

import java.util.ArrayList;

/**
 * 发帖时选择版块的列表, 显示与论坛列表相同.
 */
public class MyChoiesPlateAdapter extends MyPlateAdapter {

	public MyChoiesPlateAdapter(Context context, ArrayList<MyBoardItem> group,
			ArrayList<ArrayList<MyForumItem>> child) {
		super(context, group, child);
	}
}
