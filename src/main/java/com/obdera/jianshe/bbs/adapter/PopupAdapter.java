/*
 * Fills a drop-down of recent user names from a plain string list. The caller chooses the row
 * layout, which must contain a TextView with id pop_name. Ids are simply positions.
 */
package com.obdera.jianshe.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.jianshe.bbs.R;

import java.util.ArrayList;

/**
 * 登录时最近用户名的下拉列表.
 */
public class PopupAdapter extends BaseAdapter {
	private LayoutInflater factory;
	private int layoutId;
	private ArrayList<String> names;

	public PopupAdapter(Context context, int layoutId, ArrayList<String> names) {
		this.factory = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.names = names;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids change whenever the name list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = factory.inflate(layoutId, null);
		}
		((TextView) convertView.findViewById(R.id.pop_name)).setText(names.get(position));
		return convertView;
	}
}
