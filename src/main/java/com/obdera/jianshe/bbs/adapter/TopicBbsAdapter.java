/*
 * Binds topic records to list rows. Each row shows a pinned or normal marker icon, the title, the
 * forum name, a friendly add time and the author's nickname after a label. It uses the same
 * recycled ViewHolder pattern as the individual-centre adapter, but reads the add time rather than
 * the last activity time.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.jianshe.bbs.R;
import com.obdera.jianshe.bbs.common.StringUtils;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.TopicItem;

import java.util.ArrayList;

/**
 * 帖子主题的列表适配器
 */
public class TopicBbsAdapter extends BaseAdapter {
	private int layoutId;
	private ArrayList<TopicItem> contents;
	LayoutInflater factory;
	ViewHolder viewHolder;

	public TopicBbsAdapter(Context context, int layoutId,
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
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		TopicItem content = (TopicItem) getItem(pos);// 返回在这个列表中index位置的数据（项）。

		// Views are looked up only on first inflation; the layout passed in must contain all five
		// ids.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = factory.inflate(layoutId, null);
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.topic_item_tv_title);
			viewHolder.typeView = (TextView) convertView
					.findViewById(R.id.topic_item_tv_type);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.topic_item_tv_date);
			viewHolder.autherView = (TextView) convertView
					.findViewById(R.id.topic_item_tv_auther);
			viewHolder.typeIcon = (ImageView) convertView
					.findViewById(R.id.dian);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 置顶帖显示置顶图标
		if (content.getTop() == 1) {
			viewHolder.typeIcon.setImageResource(R.drawable.top);
		} else {
			viewHolder.typeIcon.setImageResource(R.drawable.dian);
		}
		viewHolder.titleView.setText(content.getTopicTitle());
		// The forum name comes from a DbHelper lookup on every bind.
		viewHolder.typeView.setText(DbHelper.getForumTitle(content
				.getForumId()));
		viewHolder.dateView
				.setText(StringUtils.friendly_time(content.getAddTime()));
		viewHolder.autherView.setText("作者：" + content.getNickName());

		return convertView;
	}

	class ViewHolder {
		TextView titleView, dateView, typeView, autherView;
		ImageView typeIcon;
	}
}
