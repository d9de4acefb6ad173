/*
 * Binds a list of TopicItem records to rows of a layout chosen by the caller. Each row shows the
 * topic's title, its forum name, the time of its last activity and the last replier's nickname.
 * Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.jianshe.bbs.R;
import com.obdera.jianshe.bbs.common.StringUtils;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.TopicItem;

import java.util.ArrayList;

/**
 * 个人中心的适配器
 */
public class IndividualAdapter extends BaseAdapter {
	private int layoutId;
	private ArrayList<TopicItem> contents;
	LayoutInflater factory;
	/**
	 * Shared across calls and reassigned on every getView; it points only at the holder of the row
	 * being bound.
	 */
	ViewHolder viewHolder;

	public IndividualAdapter(Context context, int layoutId,
			ArrayList<TopicItem> contents) {
		this.layoutId = layoutId;
		this.contents = contents;
		factory = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {// 根据位置获取每一项的内容
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		TopicItem content = (TopicItem) getItem(pos);// 返回在这个列表中index位置的数据（项）。

		// Views are looked up only when a row is first inflated, and recycled rows take the holder
		// from the tag. The layout must contain all four ids.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = factory.inflate(layoutId, null);
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.individual_item_title);
			viewHolder.typeView = (TextView) convertView
					.findViewById(R.id.individual_item_type);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.individual_item_date);
			viewHolder.lastReplyView = (TextView) convertView
					.findViewById(R.id.individual_item_lastnickname);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.titleView.setText(content.getTopicTitle());
		// The forum name is looked up through DbHelper on every bind, using the topic's forum id.
		viewHolder.typeView.setText(DbHelper.getForumTitle(content
				.getForumId()));
		viewHolder.dateView
				.setText(StringUtils.friendly_time(content.getLastTime()));
		viewHolder.lastReplyView.setText(content.getLastNickName());

		return convertView;
	}

	class ViewHolder {
		TextView titleView, dateView, typeView, lastReplyView;
	}
}
