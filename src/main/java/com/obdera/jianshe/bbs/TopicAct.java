/*
 * Shows a paged topic list for one forum and loads each page off the UI thread, using the local
 * database when the network request fails. startTask builds a signed request from offset, lastTime
 * and forumId. It posts the result to myHandler with what marking a start, refresh or more load,
 * and arg1 set to 200 on network success. The handler appends to or replaces data and writes fresh
 * network pages to the database on the thread pool. It shows or hides the list footer by comparing
 * the data size with nums.
 */
package com.obdera.jianshe.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.jianshe.bbs.adapter.TopicBbsAdapter;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.jianshe.bbs.view.XListView;
import com.obdera.lib.crypto.MD5;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TopicAct extends BaseAct implements View.OnClickListener,AdapterView.OnItemClickListener,Runnable,XListView.IXListViewListener{

	/**
	 * Tags stored on the action button that decide which screen onClick opens.
	 */
	public static final int DEFAULT = 0;
	public static final int FORUM = 1;
	/**
	 * Values of Message.what that tell myHandler whether a result is the first load, a pull
	 * refresh or a further page.
	 */
	private final int WHAT_START = 0;
	private final int WHAT_REFRESH = 1;
	private final int WHAT_MORE = 2;
	
	private ModelApplication model;
	private Button btnAction,backButton;
	private TextView textTitle;
	private ImageView imageLogo;
	
	private XListView topicListView;
	private TopicBbsAdapter topicBbsAdapter;
	
	private ProgressBar listLoading;
	ArrayList<TopicItem> data;
	
	/**
	 * Total topic count from the server, or from the database on fallback; it is written on worker
	 * threads and compared with data.size() to decide whether more pages exist.
	 */
	private long nums;
	private String forumTitle;
	/**
	 * Time of the last shown topic, sent as the paging cursor; empty means start from the newest.
	 */
	private String lastTime = "";
	/**
	 * Stays 0 in this class; paging moves forward through lastTime instead.
	 */
	private int offset=0;
	private static final int SIZE = 20;
	/**
	 * Stays -1 when the intent has no forum id; startTask sends forumid only when it is above 0.
	 */
	private int forumId=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic);
		init();
		forumId = getIntent().getIntExtra("forumid", -1);
		forumTitle = getIntent().getStringExtra("forumtitle");

		btnAction.setText("发帖");
		// With the FORUM tag, onClick opens PostActivity for this forum rather than settings.
		btnAction.setTag(FORUM);
		btnAction.setBackgroundResource(R.drawable.action_text_button);
		backButton.setVisibility(View.VISIBLE);
		imageLogo.setVisibility(View.GONE);
		textTitle.setText(forumTitle);

		getListData();
	}

	private void init() {
		model = (ModelApplication) getApplication();
		data = new ArrayList<TopicItem>();
		
		topicListView = (XListView) findViewById(R.id.topicListView);
		topicListView.setOnItemClickListener(this);
		topicListView.setXListViewListener(this);
		topicListView.setPullLoadEnable(true);
		
		textTitle = (TextView) findViewById(R.id.titlebarTextView);
		btnAction = (Button) findViewById(R.id.actionButton);
		btnAction.setVisibility(View.VISIBLE);
		btnAction.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		imageLogo = (ImageView) findViewById(R.id.logoImageView);
		listLoading = (ProgressBar) findViewById(R.id.list_loading_prgressBar);
	}
	
	private void updateTopicList(){
		// The adapter is created once over the shared data list, so later changes only mutate that
		// list and notify.
		if (topicBbsAdapter == null){
			topicBbsAdapter = new TopicBbsAdapter(this,R.layout.topic_list_item, data);
			topicListView.setAdapter(topicBbsAdapter);
		} else {
			topicBbsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Ends both the refresh and the load-more animation, since either gesture may have started the
	 * request.
	 */
	private void onLoad(){
		topicListView.stopRefresh();
		topicListView.stopLoadMore();
		topicListView.setRefreshTime();
	}

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_START:
				if (listLoading.getVisibility() != View.GONE) {
					listLoading.setVisibility(View.GONE);
				}
				final ArrayList<TopicItem> items = (ArrayList<TopicItem>) msg.obj;
				if (items != null&&items.size()>0) {
					data.addAll(items);
					updateTopicList();
					// arg1 200 means the items came from the server, so they are cached in the
					// database; otherwise they were read from the database and a network error is
					// shown.
					if (msg.arg1 == 200) {
						Manager.threadPool.execute(new Runnable() {
							public void run() {
								DbHelper.pushTopicsToDatabase(items);
							}	
						});
					} else {
						Toast.makeText(TopicAct.this, R.string.bbs_net_error, Toast.LENGTH_SHORT).show();
					}	
					// Example: with nums 45 and 20 items loaded the footer stays; once data
					// reaches 45 it is hidden.
					if(data.size()>=nums){
						topicListView.hideFootView();
					} else {
						topicListView.showFootView();
					}
				} else {
					Toast.makeText(TopicAct.this, R.string.bbs_data_null, Toast.LENGTH_SHORT).show();
				}
				break;
			case WHAT_REFRESH:
				// The refresh time is recorded even when the request failed.
				Preference.getInstance().setTopLastUpdateTime();
				final ArrayList<TopicItem> mItems = (ArrayList<TopicItem>) msg.obj;
				// A refresh replaces the list only with server data; on fallback the database rows
				// are dropped and the old list stays.
				if (msg.arg1 == 200) {
					if (mItems != null&&mItems.size()>0) {
						data.clear();
						data.addAll(mItems);
						updateTopicList();
						Manager.threadPool.execute(new Runnable() {
							public void run() {
								DbHelper.pushTopicsToDatabase(mItems);
							}	
						});
						if(data.size()>=nums){
							topicListView.hideFootView();
						} else {
							topicListView.showFootView();
						}
					} else {
						Toast.makeText(TopicAct.this, R.string.bbs_data_null, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(TopicAct.this, "刷新失败，请检查网络",Toast.LENGTH_SHORT).show();
				}
				onLoad();
				break;
			case WHAT_MORE:
				// Further pages are appended without the footer check; onLoadMore makes that check
				// before the next request.
				final ArrayList<TopicItem> moreItems = (ArrayList<TopicItem>) msg.obj;
				if (moreItems != null&&moreItems.size()>0) {
					data.addAll(moreItems);
					updateTopicList();
					if (msg.arg1 == 200) {
						Manager.threadPool.execute(new Runnable() {
							public void run() {
								DbHelper.pushTopicsToDatabase(moreItems);
							}	
						});
					} else {
						Toast.makeText(TopicAct.this, R.string.bbs_net_error, Toast.LENGTH_SHORT).show();
					}	
				} else {
					Toast.makeText(TopicAct.this, R.string.bbs_data_null, Toast.LENGTH_SHORT).show();
				}
				onLoad();
				break;
			}
		}
	};
	
	private void getListData(){
		listLoading.setVisibility(View.VISIBLE);
		// The activity itself is the Runnable, so run() issues the first request on the
		// single-thread executor.
		Manager.singleThread.execute(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.actionButton:
			// onCreate sets the tag to FORUM, so this opens PostActivity with this forum's id and
			// title.
			int tag = (Integer) v.getTag();
			Intent intent = new Intent();
			if (tag == DEFAULT) {
				intent.setClass(this, SettingActivity.class);
			} else if (tag == FORUM) {
					intent.setClass(this, PostActivity.class);
					intent.putExtra("forumid", forumId);
					intent.putExtra("forumtitle", forumTitle);
			}
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,long id) {
		Intent it = new Intent(TopicAct.this,ArticleAct.class);
		it.putExtra("data", data);
		// The whole list is passed along with the index pos - 1 into it.
		it.putExtra("position", pos-1);
		startActivity(it);
	}

	@Override
	public void run() {
		startTask(WHAT_START);
	}
	
	@Override
	public void onRefresh() {
		// Clearing the cursor makes the refresh restart paging from the newest topics.
		offset = 0;
		lastTime = "";
		Manager.threadPool.execute(new Runnable(){
			public void run(){
				startTask(WHAT_REFRESH);
			}
		});
	}
	
	@Override
	public void onLoadMore() {
		// Once everything counted in nums is loaded, paging stops without a request.
		if(data.size()>=nums){
			Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
			topicListView.hideFootView();	
			return;
		}
		// The last loaded topic's time becomes the cursor for the next page.
		lastTime = data.get(data.size()-1).getLastTime();
		Manager.threadPool.execute(new Runnable(){
			public void run(){
				startTask(WHAT_MORE);
			}
		});
	}
	
	private void startTask(int what){
		Map<String, String> m = new HashMap<String, String>();
		String applytime = Config.getDate(new Date());
		// The key is the MD5 of Config.getPkey() joined with applytime, and both are sent with the
		// request.
		String key = MD5.getMD5(Config.getPkey() + applytime);
		m.put("from", "forum");
		String sid = model.getSid();
		if (sid != null && !sid.equals(""))
			m.put("SID", model.getSid());
		// lastTime is URL-encoded before it goes into the map.
		if (lastTime != null && !lastTime.equals(""))
			m.put("time", URLEncoder.encode(lastTime));
		if (forumId > 0)
			m.put("forumid", String.valueOf(forumId));
		m.put("offset", String.valueOf(offset));
		m.put("num", String.valueOf(SIZE));
		m.put("key", key);
		m.put("applytime", applytime);
		m.put("siteid", String.valueOf(4));

		ResponseMessage rm = BbsService.getInstance().getPostList(m, 0);
		int arg1 = -1;
		final Message msg = new Message();
		if (rm != null && rm.getStatusCode() == 200) {
			arg1 = 200;
			msg.obj = rm.getObj();
			nums = rm.getNums();
		} else {
			// On failure, rows for the same forum and cursor are read from the database and nums
			// is recounted there, leaving arg1 at -1.
			msg.obj = DbHelper.readForumById(forumId,0,lastTime);
			nums = DbHelper.getCountByForum(forumId,0);
		}
		msg.arg1 = arg1;
		msg.what = what;
		// startTask runs on a worker thread; sending through myHandler moves result handling to
		// the UI thread that created the handler.
		myHandler.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted inside a parent activity, key presses return false so the parent handles
		// them.
		return getParent() != null ? false : super.onKeyDown(keyCode, event);
	}
}
