/*
 * Binds reply records to list rows. Each row shows the nickname followed by a colon, a friendly
 * form of the add time, and the reply body rendered from HTML with inline images. Rows are
 * recycled with a ViewHolder kept in the view's tag.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.jianshe.bbs.R;
import com.obdera.jianshe.bbs.common.StringUtils;
import com.obdera.jianshe.bbs.entity.ReplyItem;
import com.obdera.jianshe.bbs.view.URLImageParser;

import java.util.ArrayList;

/**
 * 帖子回复的适配器
 */
public class ReplyAdapter extends BaseAdapter {
	private int layoutId;
	private ArrayList<ReplyItem> contents;
	LayoutInflater factory;
	ViewHolder viewHolder;

	public ReplyAdapter(Context context, int layoutId,
			ArrayList<ReplyItem> contents) {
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

		ReplyItem content = (ReplyItem) getItem(pos);// 返回在这个列表中index位置的数据（项）。

		// Child views are found once per inflated row; reused rows get them back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = factory.inflate(layoutId, null);
			viewHolder.autherView = (TextView) convertView
					.findViewById(R.id.reply_item_tv_auther);// 回复人昵称
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.reply_item_tv_date);// 回复时间
			viewHolder.contentView = (TextView) convertView
					.findViewById(R.id.reply_item_tv_content); // 回复内容
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A null nickname is joined as "null", so the row then reads "null:".
		viewHolder.autherView.setText(content.getNickName() + ":");
		// Logs the raw add time at error level under the tag "time" on every bind.
		Log.e("time", "time=" + content.getAddTime());
		viewHolder.dateView
				.setText(StringUtils.friendly_time(content.getAddTime()));

		// A new image getter is created on each bind and tied to this row's content view.
		// Html.fromHtml calls it for each img tag, and the null tag handler leaves unknown tags to
		// default handling.
		URLImageParser p = new URLImageParser(viewHolder.contentView);
		Spanned htmlSpan = Html.fromHtml(content.getReplyContent(), p, null);
		viewHolder.contentView.setText(htmlSpan);

		return convertView;
	}

	class ViewHolder {
		TextView autherView, dateView, contentView;// 回复人昵称,回复时间, 回复内容
	}
}
