/*
 * Shows the logged-in user's followed forums as a topic list, and lets them choose those forums in
 * an expandable settings list. onResume calls init, which picks one of three states: not logged
 * in, the settings view, or the topic view. Each state sets the action button's tag, which
 * actionClickListener reads. Topic loading runs startTask off the main thread. It asks BbsService
 * for one page, falls back to the local database when that fails, and posts the result to
 * myHandler. The handler merges the page into dataItems, caches server pages in the database and
 * shows or hides the load-more footer by comparing against the total count nums.
 */
package com.obdera.jianshe.bbs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.jianshe.bbs.adapter.AttentionSettingAdapter;
import com.obdera.jianshe.bbs.adapter.TopicBbsAdapter;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.MyBoardItem;
import com.obdera.jianshe.bbs.entity.MyForumItem;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.jianshe.bbs.view.XListView;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;
import com.mobclick.android.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的关注界面
 * 
 */
public class AttentionAct extends BaseAct implements Runnable, XListView.IXListViewListener {

	/**
	 * Same object as this, kept so the anonymous listeners can hand the activity to Toast.
	 */
	private AttentionAct context;

	private ModelApplication model;

	/**
	 * Message codes for myHandler; each tells the handler which list action produced the page and
	 * so whether it appends or replaces.
	 */
	private final int WHAT_START = 0;
	private final int WHAT_REFRESH = 1;
	private final int WHAT_MORE = 2;

	/**
	 * Page size sent as the num parameter of every request.
	 */
	private static final int SIZE = 20;
	/**
	 * Sent as the offset parameter. Only onRefresh assigns it, so later pages are selected by the
	 * time parameter taken from lastTime.
	 */
	private int offset = 0;

	private TextView titleText;

	private Button actionButton;// 设置按钮

	private XListView myAttentionList;

	private ArrayList<TopicItem> dataItems;

	private TopicBbsAdapter myAttentionAdapter;

	/**
	 * Cleared by onActivityResult so that the one onResume after returning from ArticleAct skips
	 * init and keeps the current list.
	 */
	private boolean isRefresh = true;

	/**
	 * An empty value means the first page; startTask then leaves out the time parameter.
	 */
	private String lastTime;// 上拉加载时传的时间

	/**
	 * Written by startTask on a worker thread and read on the main thread to decide whether more
	 * pages exist.
	 */
	private long nums;// 目前关注板块的总帖子数

	/**
	 * An empty string means no forum is chosen; init and the confirm button check for that before
	 * loading anything.
	 */
	private String forumIds;// 关注的板块ids

	// //////////设置关注界面//////////////////////
	private ExpandableListView settingAttentionList;

	/**
	 * Index-aligned with setting_child: setting_child.get(i) holds the forums under
	 * setting_group.get(i). Both come from DbHelper.initAttentionForums.
	 */
	private ArrayList<MyBoardItem> setting_group;

	private ArrayList<ArrayList<MyForumItem>> setting_child;

	private AttentionSettingAdapter settingAttentionAdapter;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attention);

		initModel();
		findViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Config.useUMENG) {
			MobclickAgent.onResume(this);
		}
		// The skipped resume also restores the flag, so every later resume reloads again.
		if (isRefresh) {
			init();
		} else {
			isRefresh = true;
		}
	}

	// ------------------private methods----------------------------

	private void findViews() {
		titleText = (TextView) findViewById(R.id.titlebarTextView);

		myAttentionList = (XListView) findViewById(R.id.myAttentionListView);

		actionButton = (Button) findViewById(R.id.actionButton);
		actionButton.setVisibility(View.VISIBLE);
		findViewById(R.id.logoImageView).setVisibility(View.VISIBLE);

		settingAttentionList = (ExpandableListView) findViewById(R.id.attentionSetListView);
	}

	private void setListeners() {
		actionButton.setOnClickListener(actionClickListener);
		myAttentionList.setOnItemClickListener(myAttentionItemClickListener);
		myAttentionList.setXListViewListener(this);
		myAttentionList.setPullLoadEnable(true);
		settingAttentionList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// A group with one forum or none does not expand here: the toast is shown, and
				// returning true consumes the click.
				if (setting_child != null
						&& setting_child.get(groupPosition).size() <= 1) {
					MyToast.show(AttentionAct.this, "此分区暂无子版块，请直接选择分区查看");
					return true;
				}
				return false;
			}
		});
	}

	private void initModel() {
		context = this;
		model = (ModelApplication) getApplicationContext();
		dataItems = new ArrayList<TopicItem>();
	}

	/**
	 * Login state is checked first. With stored attention, forumIds is read and the topic list is
	 * loaded; without it, the settings list is filled from the database.
	 */
	private void init() {
		if (model.getLogin()) {
			if (DbHelper.hasAttention(model.getUid())) {
				forumIds = DbHelper.getAttentionForumIds(model.getUid());
				showMyAttentionView();
				// With no chosen forums, no request is made and only the hint toast is shown.
				if (!forumIds.equals("")) {
					getAttentionListData();
				} else {
					Toast.makeText(this, "请选择关注版块", Toast.LENGTH_SHORT).show();
				}
			} else {
				showAttentionSetView();
				HashMap<String, ?> data = DbHelper.initAttentionForums(model
						.getUid());
				if (data != null && data.size() > 0) {
					// Dropping the adapter makes updateAttentionSettingList build a new one over
					// the fresh lists instead of notifying the old adapter, which was built over
					// the previous list objects.
					settingAttentionAdapter = null;
					setting_group = (ArrayList<MyBoardItem>) data.get("parent");
					setting_child = (ArrayList<ArrayList<MyForumItem>>) data
							.get("child");
				}
				updateAttentionSettingList();
			}
		} else {
			// Logged out: both lists are hidden and the action button becomes a login button with
			// tag 2.
			settingAttentionList.setVisibility(View.GONE);
			myAttentionList.setVisibility(View.GONE);
			titleText.setText("关注");
			Toast.makeText(AttentionAct.this, "请先登录", Toast.LENGTH_SHORT).show();
			actionButton.setText("登录");
			actionButton.setBackgroundResource(R.drawable.action_text_button);
			actionButton.setTag(2);
		}
	}

    /**
     * Resets everything before a first-page load. Clearing dataItems, nums and lastTime means the
     * WHAT_START message appends onto an empty list and startTask sends no time parameter. The
     * loading dialog is created once and reused; the handler dismisses it.
     */
    private void getAttentionListData() {
        //清空列表并更新
        if (dataItems.size() > 0) {
            dataItems.clear();
        }
        nums = 0;
        lastTime = "";
        updateMyAttentionList();
        myAttentionList.hideFootView();
        if (pd == null) {
            pd = MyDialog.createLoadingDialog(this, "正在获取数据");
        }
        pd.show();
        // The single-thread executor runs this activity's run(), that is startTask(WHAT_START).
        Manager.singleThread.execute(this);
    }

	private void startLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginAct.class);
		startActivity(intent);
	}

	/**
	 * The first call creates and attaches the adapter; later calls only redraw over the same
	 * lists.
	 */
	private void updateAttentionSettingList() {
		if (settingAttentionAdapter == null) {
			settingAttentionAdapter = new AttentionSettingAdapter(this,
					setting_group, setting_child);
			settingAttentionList.setAdapter(settingAttentionAdapter);
		} else {
			settingAttentionAdapter.notifyDataSetChanged();
		}
	}

	private void updateMyAttentionList() {
		if (myAttentionAdapter == null) {
			myAttentionAdapter = new TopicBbsAdapter(this,
					R.layout.topic_list_item, dataItems);
			myAttentionList.setAdapter(myAttentionAdapter);
		} else {
			myAttentionAdapter.notifyDataSetChanged();
		}
	}

	private void showAttentionSetView() {
		settingAttentionList.setVisibility(View.VISIBLE);
		myAttentionList.setVisibility(View.GONE);
		titleText.setText("设置关注");
		actionButton.setText("确定");
		actionButton.setBackgroundResource(R.drawable.action_text_button);
		actionButton.setTag(0);
	}

	private void showMyAttentionView() {
		myAttentionList.setVisibility(View.VISIBLE);
		settingAttentionList.setVisibility(View.GONE);
		titleText.setText("我的关注");
		actionButton.setText("");
		actionButton
				.setBackgroundResource(R.drawable.setting_button_selector);
		actionButton.setTag(1);
	}

	/**
	 * Applies the same selection to a group and to each forum under it, then redraws so the
	 * children show the new state.
	 */
	public void setGroupSelected(int groupPosition, boolean isSelect) {
		setting_group.get(groupPosition).setSelected(isSelect);
		List<MyForumItem> forums = setting_child.get(groupPosition);
		for (MyForumItem forum : forums) {
			forum.setSelected(isSelect);
		}
		updateAttentionSettingList();
	}

	/**
	 * Only the model changes here; unlike setGroupSelected, no redraw is requested.
	 */
	public void setChildSelected(int groupPosition, int childPosition,
			boolean isSelect) {
		setting_child.get(groupPosition).get(childPosition).setSelected(
				isSelect);
	}

	// -------------------------------listeners------------------------------
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag was set by showAttentionSetView (0), showMyAttentionView (1) or the
			// logged-out branch of init (2).
			int tag = (Integer) v.getTag();
			if (tag == 0) // 设置提交按钮
			{
				if (settingAttentionAdapter != null) {
					// If no settings adapter was ever built, forumIds keeps its previous value.
					forumIds = settingAttentionAdapter.getAttentionForums();
				}
				if (!forumIds.equals("")) {
					showMyAttentionView();
					getAttentionListData();
				} else {
					Toast.makeText(context, "请选择关注版块", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (tag == 1) // 设置按钮
			{
				showAttentionSetView();
				HashMap<String, ?> data = DbHelper.initAttentionForums(model
						.getUid());
				if (data != null && data.size() > 0) {
					settingAttentionAdapter = null;
					setting_group = (ArrayList<MyBoardItem>) data.get("parent");
					setting_child = (ArrayList<ArrayList<MyForumItem>>) data
							.get("child");
				}
				updateAttentionSettingList();
			} else // 登录
			{
				startLogin();
			}
		}
	};

	private AdapterView.OnItemClickListener myAttentionItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			Intent it = new Intent(AttentionAct.this, ArticleAct.class);
			it.putExtra("data", dataItems);
			// The clicked position is shifted down by one before ArticleAct receives it together
			// with the whole loaded list.
			it.putExtra("position", pos - 1);
			// The result is not read; returning only makes onActivityResult suppress the next
			// reload.
			startActivityForResult(it, 0);

		}
	};

	/**
	 * Created on the main thread, so messages sent from startTask's worker threads are handled on
	 * the main thread, where dataItems and the views are changed.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_START:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				final ArrayList<TopicItem> items = (ArrayList<TopicItem>) msg.obj;
				if (items != null && items.size() > 0) {
					dataItems.addAll(items);
					updateMyAttentionList();
					// arg1 200 means the page came from the server; it is cached in the database
					// on a pool thread. Any other value means startTask read the page from the
					// database, so the items are shown together with a network-error toast.
					if (msg.arg1 == 200) // 需要将数据加入缓存
					{
						Manager.threadPool.execute(new Runnable() {

							@Override
							public void run() {
								DbHelper.pushTopicsToDatabase(items);
							}
						});
					} else {
						Toast.makeText(AttentionAct.this, R.string.bbs_net_error,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(AttentionAct.this, R.string.bbs_data_null,
							Toast.LENGTH_SHORT).show();
				}
				// Example: with nums 45 and 20 items loaded the footer stays visible; once 45
				// items are loaded it is hidden.
				if (dataItems.size() >= nums) {
					myAttentionList.hideFootView();
				} else {
					myAttentionList.showFootView();
				}
				break;
			case WHAT_REFRESH:
				// The refresh time is recorded even when the request failed.
				Preference.getInstance().setTopLastUpdateTime();
				final ArrayList<TopicItem> items1 = (ArrayList<TopicItem>) msg.obj;
				// Only server data replaces the list on refresh; a database fallback page is
				// discarded and a failure toast is shown instead.
				if (msg.arg1 == 200) {
					if (items1 != null && items1.size() > 0) {
						dataItems.clear();
						dataItems.addAll(items1);
						updateMyAttentionList();
						Manager.threadPool.execute(new Runnable() {

							@Override
							public void run() {
								DbHelper.pushTopicsToDatabase(items1);
							}
						});
						if (dataItems.size() >= nums) {
							myAttentionList.hideFootView();
						} else {
							myAttentionList.showFootView();
						}
					}
				} else {
					Toast.makeText(AttentionAct.this, "刷新失败，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
				// Stops the pull-to-refresh and load-more indicators whatever the outcome.
				onLoad();
				break;
			case WHAT_MORE:
				final ArrayList<TopicItem> items2 = (ArrayList<TopicItem>) msg.obj;
				if (items2 != null && items2.size() > 0) {
					dataItems.addAll(items2);
					updateMyAttentionList();
					if (msg.arg1 == 200) {
						Manager.threadPool.execute(new Runnable() {

							@Override
							public void run() {
								DbHelper.pushTopicsToDatabase(items2);
							}
						});
					} else {
						Toast.makeText(AttentionAct.this, R.string.bbs_net_error,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(AttentionAct.this, R.string.bbs_data_null,
							Toast.LENGTH_SHORT).show();
				}

				// Unlike WHAT_START, the footer is not re-evaluated here; onLoadMore hides it once
				// the list reaches nums.
				onLoad();
				break;
			}
		}
	};

	@Override
	public void run() {
		// Runs on Manager.singleThread, started by getAttentionListData.
		startTask(WHAT_START);
	}

	@Override
	public void onRefresh() {
		// Resetting offset and lastTime makes startTask request the first page again.
		offset = 0;
		lastTime = "";
		Manager.threadPool.execute(new Runnable() {

			@Override
			public void run() {
				startTask(WHAT_REFRESH);
			}
		});
	}

	@Override
	public void onLoadMore() {
		// Uses the same end test as the handler: nothing is requested once the list holds nums
		// items.
		if (dataItems.size() >= nums) {
			Toast.makeText(AttentionAct.this, "没有更多了", Toast.LENGTH_SHORT)
					.show();
			myAttentionList.hideFootView();
		} else {
			// The last loaded item's time becomes the cursor for the next page and is sent as the
			// time parameter.
			lastTime = dataItems.get(dataItems.size() - 1).getLastTime();
			Log.e("attentionact", "lasttime=" + lastTime);
			Manager.threadPool.execute(new Runnable() {

				@Override
				public void run() {
					startTask(WHAT_MORE);
				}
			});
		}
	}

	private void onLoad() {
		myAttentionList.stopRefresh();
		myAttentionList.stopLoadMore();
		myAttentionList.setRefreshTime();
	}

	/**
	 * Runs on a worker thread and blocks on the network call. The request carries the forum ids,
	 * the paging values, and an MD5 key over Config.getPkey() plus the current applytime string.
	 * On status 200 the page and the total come from the response; otherwise both are read from
	 * the database for the same forum ids and lastTime. In either case one message with the given
	 * what code goes to myHandler.
	 */
	private void startTask(int what) {
		Map<String, String> m = new HashMap<String, String>();
		String applytime = Config.getDate(new Date());
		String key = MD5.getMD5(Config.getPkey() + applytime);
		m.put("from", "myinterestforums");
		m.put("SID", model.getSid());
		if (lastTime != null && !lastTime.equals("")) {
			// The time value is URL-encoded before it is placed in the parameter map.
			m.put("time", URLEncoder.encode(lastTime));
		}
		m.put("forumid", forumIds);
		m.put("offset", String.valueOf(offset));
		m.put("num", String.valueOf(SIZE));
		m.put("key", key);
		m.put("applytime", applytime);
		m.put("siteid", String.valueOf(4));
		int arg1 = -1;
		ResponseMessage rm = BbsService.getInstance().getPostList(m, 0);
		Message msg = new Message();
		if (rm != null && rm.getStatusCode() == 200) {
			arg1 = 200;
			msg.obj = rm.getObj();
			nums = rm.getNums();
		} else {
			msg.obj = DbHelper.readTopicFromDataBase(forumIds, 0, lastTime);
			nums = DbHelper.getAttentionCount(forumIds, 0);
		}

		msg.arg1 = arg1;
		msg.what = what;
		myHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Marks that the coming onResume follows a return from ArticleAct and should not reload.
		isRefresh = false;
	}

	/**
	 * 覆写返回键的功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so this activity handles no key press
		// itself, Back included.
		return false;
	}

}
