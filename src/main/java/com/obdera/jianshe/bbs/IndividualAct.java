/*
 * Shows the signed-in user's own topics, replies or saved topics in a pull-to-refresh list, with a
 * button to log in or log out. The selected category (cid) and the paging state (offset, nums,
 * data) are shared between the UI thread and worker threads. getListData, onRefresh and onLoadMore
 * each run startTask on a worker thread. startTask asks BbsService for a page and, if that fails,
 * reads the local database instead. It then posts the result to myHandler, which updates data, the
 * adapter and the list footer. Pages that came from the server are written back to the database in
 * the background.
 */
package com.obdera.jianshe.bbs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.jianshe.bbs.adapter.IndividualAdapter;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.jianshe.bbs.view.XListView;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.view.MyDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心
 */
public class IndividualAct extends BaseAct implements View.OnClickListener,
		AdapterView.OnItemClickListener, Runnable, XListView.IXListViewListener {
	/** 我的帖子 */
	public static final int MY_POSTS = 0;
	/** 我的回复 */
	public static final int MY_REPLIES = 1;
	/** 我的收藏 */
	public static final int MY_INTERESTS = 2;
	private ModelApplication model;
	private XListView individualListView;
	private IndividualAdapter adapter;
	private ProgressDialog pd;
	/**
	 * Backing list for the adapter, cleared and appended in place as pages arrive.
	 */
	private ArrayList<TopicItem> data;
	/**
	 * Total item count for the current category, reported by the server or, on fallback, counted
	 * in the database; paging stops once data.size() reaches it.
	 */
	private long nums;
	private Button btnSetAction;
	/**
	 * Tags stored on the action button to choose login or logout; LOGIN is also the request code
	 * for LoginAct.
	 */
	private final int LOGIN = 0;
	private final int CANCEL = 1;
	/**
	 * Message kinds posted by startTask, selecting the branch in myHandler.
	 */
	private final int WHAT_START = 0;
	private final int WHAT_REFRESH = 1;
	private final int WHAT_MORE = 2;
	private static final int SIZE = 20;
	/**
	 * Index of the first item to request, sent as the "offset" parameter.
	 */
	private int offset = 0;
	/**
	 * Selected category, one of MY_POSTS, MY_REPLIES or MY_INTERESTS.
	 */
	private int cid;
	private TextView[] tvClassifys = new TextView[3];
	/**
	 * False until the first onResume, so the load already started from init is not repeated on
	 * first display.
	 */
	private boolean shouldLoadDatainWhenResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.individual);
		init();
	}

	private void startLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginAct.class);
		startActivityForResult(intent, LOGIN);
	}

	private void init() {
		model = (ModelApplication) getApplication();
		tvClassifys[0] = (TextView) findViewById(R.id.individual_tv_myBbs);
		tvClassifys[0].setSelected(true);
		tvClassifys[1] = (TextView) findViewById(R.id.individual_tv_myReply);
		tvClassifys[2] = (TextView) findViewById(R.id.individual_tv_myCollection);
		for (TextView tv : tvClassifys) {
			tv.setOnClickListener(this);
		}

		((TextView) findViewById(R.id.titlebarTextView)).setText("个人中心");
		findViewById(R.id.logoImageView).setVisibility(View.VISIBLE);
		btnSetAction = (Button) findViewById(R.id.actionButton);

		btnSetAction.setVisibility(View.VISIBLE);
		btnSetAction.setBackgroundResource(R.drawable.action_text_button);
		btnSetAction.setOnClickListener(this);

		individualListView = (XListView) findViewById(R.id.individualListView);
		individualListView.setOnItemClickListener(this);
		individualListView.setXListViewListener(this);
		individualListView.setPullLoadEnable(true);
		data = new ArrayList<TopicItem>();
		// Starts on MY_POSTS to match the first tab, which is preselected above.
		cid = MY_POSTS;

		initLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Config.useUMENG) {
			MobclickAgent.onResume(this);
		}

		// Later resumes reload only when the list is still empty, for example after returning from
		// another screen without a successful load.
		if ((data.size() <= 0) && shouldLoadDatainWhenResume) {
			initLogin();
		}

		shouldLoadDatainWhenResume = true;
	}

	/**
	 * 登录初始化
	 * */
	private void initLogin() {
		// The button's text and tag follow the login state; loading only starts when a user is
		// logged in.
		if (!model.getLogin()) {
			Toast.makeText(IndividualAct.this, "请先登录", Toast.LENGTH_SHORT)
					.show();
			btnSetAction.setText("登录");
			btnSetAction.setTag(LOGIN);
			return;
		} else {
			Log.e("individualact", "initLogin");
			btnSetAction.setText("退出");
			btnSetAction.setTag(CANCEL);
			getListData();
			return;
		}
	}

	/**
	 * 获取列表数据
	 */
	public void getListData() {
		// Resets paging and the list before the worker starts, so the WHAT_START result is
		// appended to an empty list.
		nums = 0;
		offset = 0;
		data.clear();
		individualListView.setVisibility(View.INVISIBLE);
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = MyDialog.createLoadingDialog(IndividualAct.this, "正在获取数据");
		pd.show();
		// run() executes on this single-thread executor and calls startTask(WHAT_START).
		Manager.singleThread.execute(this);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		startTask(WHAT_START);
	}

	@Override
	public void onRefresh() {
		// Restarts at offset 0; the handler replaces data only if the server answers.
		offset = 0;
		Manager.threadPool.execute(new Runnable() {
			public void run() {
				startTask(WHAT_REFRESH);
			}
		});
	}

	@Override
	public void onLoadMore() {
		// The next page starts after the items already loaded: with 40 loaded and nums 45, offset
		// 40 is requested; with nums 40, the footer is hidden instead.
		offset = data.size();
		if (offset >= nums) {
			Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
			individualListView.hideFootView();
		} else {
			Manager.threadPool.execute(new Runnable() {
				public void run() {
					startTask(WHAT_MORE);
				}
			});
		}
	}

	/**
	 * Runs on a worker thread and reads cid, offset and the model at the time it runs, then hands
	 * the items to myHandler through msg.obj.
	 */
	private void startTask(int what) {
		Map<String, String> m = new HashMap<String, String>();
		String applytime = Config.getDate(new Date());
		// The request key is an MD5 of the configured key followed by the formatted request time,
		// which is also sent as "applytime".
		String key = MD5.getMD5(Config.getPkey() + applytime);
		m.put("from", getTypeByTag(cid));
		String sid = model.getSid();
		// SID is sent only when the model has a non-empty one.
		if (sid != null && !sid.equals("")) {
			m.put("SID", model.getSid());
		}
		m.put("offset", String.valueOf(offset));
		m.put("num", String.valueOf(SIZE));
		m.put("key", key);
		m.put("applytime", applytime);
		m.put("uid", model.getUid());
		m.put("siteid", String.valueOf(4));
		ResponseMessage response = BbsService.getInstance().getPostList(m, cid);
		int result = -1;
		Message msg = new Message();
		// arg1 is 200 only for a server success; any other outcome leaves it at -1, which the
		// handler treats as cached data.
		if (response != null && response.getStatusCode() == 200) {
			result = 200;
			msg.obj = response.getObj();
			nums = response.getNums();
		} else {
			// Fallback reads the cached page and total count for the same category, user and
			// offset from the database.
			msg.obj = DbHelper.readMemberTopics(cid, model.getUid(), offset);
			nums = DbHelper.getMemberCountByTag(cid, model.getUid());
		}
		msg.arg1 = result;
		msg.what = what;
		myHandler.sendMessage(msg);
	}

	/**
	 * Maps the category to the "from" request value; any value other than MY_POSTS or MY_REPLIES
	 * yields "myinterests".
	 */
	private String getTypeByTag(int from) {
		String type;
		if (from == MY_POSTS) {
			type = "mytopics";
		} else if (from == MY_REPLIES) {
			type = "myposts";
		} else {
			// 我的收藏
			type = "myinterests";
		}
		return type;
	}

	/**
	 * Created on the UI thread as a field initializer, so handleMessage runs there and may touch
	 * views, data and the adapter.
	 */
	Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_START: {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}

					individualListView.setVisibility(View.VISIBLE);
					final ArrayList<TopicItem> items = (ArrayList<TopicItem>) msg.obj;
					if (items != null) {
						// An empty first page only shows a category-specific toast and leaves the
						// list empty.
						if (items.size() == 0) {
							String mes;
							switch (cid) {
								case MY_POSTS:
									mes = "暂时没发过帖子";
									break;
								case MY_REPLIES:
									mes = "暂时未回复任何帖子";
									break;
								case MY_INTERESTS:
									mes = "暂时未收藏任何帖子";
									break;
								default:
									mes = "数据为空";
									break;
							}
							Toast.makeText(IndividualAct.this, mes,
									Toast.LENGTH_SHORT).show();
						} else {
							data.addAll(items);
							updateTopicList();
							// Only server pages are cached; a non-empty page from the database
							// still shows but triggers the network error toast.
							if (msg.arg1 == 200) {
								Manager.threadPool.execute(new Runnable() {
									public void run() {
										pushDataToDatabase(cid, items);
									}
								});
							} else {
								Toast.makeText(IndividualAct.this,
										R.string.bbs_net_error,
										Toast.LENGTH_SHORT).show();
							}
							// Shows the load-more footer while items remain: with nums 45 and 20
							// loaded, the footer stays visible.
							if (data.size() >= nums) {
								individualListView.hideFootView();
							} else {
								individualListView.showFootView();
							}
						}
					} else {
						Toast.makeText(IndividualAct.this, R.string.bbs_data_null,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case WHAT_REFRESH: {
					Preference.getInstance().setTopLastUpdateTime();
					final ArrayList<TopicItem> items = (ArrayList<TopicItem>) msg.obj;
					// The refresh also records the time of the last refresh when it fails; a
					// failed refresh keeps the current list rather than showing cached rows.
					if (msg.arg1 == 200) {
						if (items != null && items.size() > 0) {
							data.clear();
							data.addAll(items);
							updateTopicList();
							Manager.threadPool.execute(new Runnable() {
								public void run() {
									pushDataToDatabase(cid, items);
								}
							});
							if (data.size() >= nums) {
								individualListView.hideFootView();
							} else {
								individualListView.showFootView();
							}
						}
					} else {
						Toast.makeText(IndividualAct.this, "刷新失败，请检查网络",
								Toast.LENGTH_SHORT).show();
					}
					onLoad();
					break;
				}
				case WHAT_MORE: {
					final ArrayList<TopicItem> items = (ArrayList<TopicItem>) msg.obj;
					// Appends the next page; an empty or null page only shows the empty-data
					// toast.
					if (items != null && items.size() > 0) {
						data.addAll(items);
						updateTopicList();
						if (msg.arg1 == 200) {
							Manager.threadPool.execute(new Runnable() {
								public void run() {
									pushDataToDatabase(cid, items);
								}
							});
						} else {
							Toast.makeText(IndividualAct.this,
									R.string.bbs_net_error, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(IndividualAct.this, R.string.bbs_data_null,
								Toast.LENGTH_SHORT).show();
					}
					// Ends the XListView refresh and load-more states whether or not the page
					// loaded.
					onLoad();

					break;
				}
			}
		}
	};

	/**
	 * 添加或更新数据库
	 */
	private void pushDataToDatabase(int cid, ArrayList<TopicItem> items) {
		// Runs on a pool thread; the uid string must parse as an int or Integer.parseInt throws.
		switch (cid) {
			case MY_POSTS:
				DbHelper.pushMyPostsToDatabase(items, Integer.parseInt(model.getUid()));
				break;
			case MY_REPLIES:
				DbHelper.pushMyRepliesToDatabase(items, Integer.parseInt(model.getUid()));
				break;
			case MY_INTERESTS:
				DbHelper.pushMyInterestsToDatabase(items, Integer.parseInt(model.getUid()));
				break;
		}
	}

	/**
	 * Stops both pull animations and stamps the refresh time on the list header.
	 */
	private void onLoad() {
		individualListView.stopRefresh();
		individualListView.stopLoadMore();
		individualListView.setRefreshTime();
	}

	private void updateTopicList() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		// Creates the adapter over data on first use and only notifies it on later calls; also
		// closes the loading dialog.
		if (adapter == null) {
			adapter = new IndividualAdapter(IndividualAct.this,
					R.layout.individual_list_item, data);
			individualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionButton:
				// The tag is always set by initLogin or logout before the button can be clicked.
				int tag = (Integer) v.getTag();
				if (tag == LOGIN) {
					startLogin();
				} else {
					// Logout resets the model, switches the button back to login and empties the
					// visible list.
					model.reset();
					btnSetAction.setText("登录");
					btnSetAction.setTag(LOGIN);
					data.clear();
					updateTopicList();
					individualListView.hideFootView();
					Toast.makeText(IndividualAct.this, "已退出", Toast.LENGTH_SHORT)
							.show();
				}
				break;

			// The tab and cid change even when logged out, so the next login loads the chosen
			// category.
			case R.id.individual_tv_myBbs:
				cid = MY_POSTS;
				changeTVClassifyStyle(0);
				if (!model.getLogin()) {
					Toast.makeText(IndividualAct.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					return;
				}
				getListData();
				break;

			case R.id.individual_tv_myReply:
				cid = MY_REPLIES;
				changeTVClassifyStyle(1);
				if (!model.getLogin()) {
					Toast.makeText(IndividualAct.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					return;
				}
				getListData();
				break;

			case R.id.individual_tv_myCollection:
				cid = MY_INTERESTS;
				changeTVClassifyStyle(2);
				if (!model.getLogin()) {
					Toast.makeText(IndividualAct.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					return;
				}
				getListData();
				break;

			default:
				break;
		}

	}

	/**
	 * Marks only the tab at index num as selected and white-texted, and resets the other two.
	 */
	private void changeTVClassifyStyle(int num) {
		for(int i=0;i<3;i++){
			if(i == num){
				tvClassifys[i].setSelected(true);
				tvClassifys[i].setTextColor(Color.parseColor("#ffffff"));
			}else{
				tvClassifys[i].setSelected(false);
				tvClassifys[i].setTextColor(Color.parseColor("#2f3545"));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Passes the whole list plus the clicked position minus one; a click at list position 3
		// opens data index 2.
		Intent intent = new Intent(this, ArticleAct.class);
		intent.putExtra("data", data);
		intent.putExtra("position", pos - 1);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the superclass, so this activity handles no key presses
		// itself.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clearing the flag keeps the following onResume from repeating initLogin, which runs here
		// with the login state LoginAct left behind.
		if (requestCode == LOGIN) {
			shouldLoadDatainWhenResume = false;
			initLogin();
		}
	}

}
