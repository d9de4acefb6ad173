/*
 * Shows the replies of one topic in a pull-to-refresh list and lets a logged-in user post a new
 * reply. onCreate reads the topic id and title, init wires the views, and getListData starts the
 * first load; every load goes through startTask on a background thread, which posts a Message to
 * myHandler, and the message's what code decides how the result is merged into data on the main
 * thread. The fields data, offset, sort and nums are shared between these paths: offset and sort
 * shape each request, nums bounds paging, and data backs the adapter. The footer ViewSwitcher, the
 * emoji grid and the soft keyboard are toggled through the tag stored on imageFace.
 */
package com.obdera.jianshe.bbs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obdera.jianshe.bbs.adapter.GridViewFaceAdapter;
import com.obdera.jianshe.bbs.adapter.ReplyAdapter;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.common.StringUtils;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.ReplyItem;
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
 * 回复帖子
 * 
 */
public class ReplyAct extends BaseAct implements View.OnClickListener, Runnable, XListView.IXListViewListener {
	/**
	 * Sent as the "num" parameter of every list request, so each page asks for up to 20 replies.
	 */
	private static final int SIZE = 20;// 每页帖子的个数
	/**
	 * TAG_ASC and TAG_DESC are sent as the "order" parameter and are also stored as the sort
	 * button's tag.
	 */
	private static final int TAG_ASC = 0;// 顺序标记
	private static final int TAG_DESC = 1;// 逆序标记

	private ModelApplication model;
	private XListView replyListView; // 回复列表

	/**
	 * The adapter is built over this same list, so changes to it show only after updateTopicList
	 * runs.
	 */
	ArrayList<ReplyItem> data;// 数据源列表
	private InputMethodManager imm;// 输入法控制器

	/**
	 * The what codes from here to WHAT_SOFT_HIDE are passed to startTask or
	 * sendEmptyMessageDelayed and pick the matching case in myHandler.
	 */
	private final int WHAT_START = 0;// 开始加载
	private final int WHAT_REFRESH = 1;// 下拉刷新
	private final int WHAT_MORE = 2;// 加载更多
	private final int WHAT_REPLY = 3;// 提交回复
	private final int WHAT_REPLY_REFRESH = 4;// 回复刷新
	private final int WHAT_SOFT_HIDE = 5;// 显示表情图片
	/**
	 * These two tags sit on imageFace; a click passes the current tag to showOrHideIMM.
	 */
	private final int ICON_TAG_FACE = 0; // 表情图标--》表示点击后变成表情
	private final int ICON_TAG_SOFT = 1; // 表情图标--》表示点击后变成软键盘
	private int topicId;// 主题的ID
	private String topicTitle;// 主题的Title
	/**
	 * Takes the server's "postcount" after a successful post and is returned as the result code
	 * when the screen closes; it stays 0 if nothing was posted.
	 */
	private int replies;

	private EditText editReply;// 编辑框
	private ViewSwitcher mFootViewSwitcher;// 底部工具栏视图转换器
	private ImageView mFootEditebox;
	private ProgressBar refreshBar;

	private ProgressDialog pd;
	private ReplyAdapter replyAdapter;// 自定义adapter
	private TranslateAnimation faceViewShowAnimation;// 视图动画

	// 排序按钮
	private Button btnSort;
	private ImageView imageFace;// 表情图标
	private GridView mGridView; // 显示表情列表
	private GridViewFaceAdapter mGVFaceAdapter; // 表情显示

	/**
	 * Set to 0 for the first load, a refresh or a reload after posting, and to data.size() for
	 * load more; startTask sends it as "offset".
	 */
	private int offset = 0;// 偏移量
	private int sort = TAG_ASC;// 排序方式
	/**
	 * Written by startTask on a worker thread from the server count or the database count, then
	 * compared with data.size() to decide whether the load-more footer is shown.
	 */
	private long nums;// 回复总的个数
	/**
	 * Created as a field of the activity, so it handles messages on the main thread, where every
	 * view update of the loads happens.
	 */
	Handler myHandler = new Handler() {
		// 定义消息处理器消息处理的方法
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 is 200 only when the page came from the network; otherwise obj holds replies
			// read from the local database, which are still shown, with a network-error toast.
			case WHAT_START: {
				if (pd != null && pd.isShowing())
					pd.dismiss();
				final ArrayList<ReplyItem> items = (ArrayList<ReplyItem>) msg.obj;
				if (items != null) {
					if (items.size() == 0) {
						Toast.makeText(ReplyAct.this, "暂时还没有回复", Toast.LENGTH_SHORT).show();
					} else {
						data.addAll(items);
						updateTopicList();
						if (msg.arg1 == 200) {
							Manager.threadPool.execute(new Runnable() {

								@Override
								public void run() {
									// Only network results are written back to the database, on
									// the thread pool so the main thread is not blocked.
									DbHelper.pushPostsToDatabase(items);
								}
							});
						} else {
							Toast.makeText(ReplyAct.this, R.string.bbs_net_error, Toast.LENGTH_SHORT).show();
						}
						replyListView.setSelection(1);
						// Example: nums 45 and 20 replies loaded shows the footer; 45 of 45 hides
						// it.
						if (data.size() >= nums) {
							replyListView.hideFootView();
						} else {
							replyListView.showFootView();
						}
						// Reached only after a non-empty load, so the button's tag and label
						// follow sort only at that point.
						resetButton();
					}
				} else {
					Toast.makeText(ReplyAct.this, R.string.bbs_data_null, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case WHAT_REFRESH: {
				// The update time is stored even when the refresh fails.
				Preference.getInstance().setTopLastUpdateTime();
				ArrayList<ReplyItem> refreshList = (ArrayList<ReplyItem>) msg.obj;
				if (msg.arg1 == 200) {
					// A refresh replaces the list only with network results; the database fallback
					// in obj is ignored here and the failure toast is shown instead.
					if (refreshList != null && refreshList.size() > 0) {
						data.clear();
						data.addAll(refreshList);
						updateTopicList();
						final ArrayList<ReplyItem> items = refreshList;
						Manager.threadPool.execute(new Runnable() {

							@Override
							public void run() {
								DbHelper.pushPostsToDatabase(items);
							}
						});
						if (data.size() >= nums) {
							replyListView.hideFootView();
						} else {
							replyListView.showFootView();
						}
					}
				} else {
					Toast.makeText(ReplyAct.this, "刷新失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
				// Stops the pull header and footer spinners whether or not the refresh succeeded.
				onLoad();
				break;
			}
			case WHAT_MORE: {
				final ArrayList<ReplyItem> topicsMore = (ArrayList<ReplyItem>) msg.obj;
				if (topicsMore != null && topicsMore.size() > 0) {
					if (msg.arg1 == 200) {
						int size = data.size();
						// With an empty list there is no last post id to compare against, so the
						// handler returns here before onLoad.
						if (size == 0)
							return;
						int lastPostId = data.get(data.size() - 1).getPostId();
						// Only replies beyond the last shown post id are appended: in ascending
						// mode ids below it, otherwise ids above it. Example: last id 120 in
						// ascending mode and a page of 118, 119, 121 appends 118 and 119.
						for (ReplyItem item : topicsMore) {
							if (sort == TAG_ASC) {
								if (item.getPostId() < lastPostId)
									data.add(item);
							} else {
								if (item.getPostId() > lastPostId)
									data.add(item);
							}
						}
						updateTopicList();
						final ArrayList<ReplyItem> items = topicsMore;
						Manager.threadPool.execute(new Runnable() {

							@Override
							public void run() {
								DbHelper.pushPostsToDatabase(items);
							}
						});
					} else {
						// Database results are appended without the id filter.
						data.addAll(topicsMore);
						updateTopicList();
						Toast.makeText(ReplyAct.this, R.string.bbs_net_error, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ReplyAct.this, R.string.bbs_data_null, Toast.LENGTH_SHORT).show();
				}
				onLoad();
				break;
			}
			case WHAT_REPLY: {
				if (pd != null && pd.isShowing())
					pd.dismiss();
				Object res = msg.obj;
				if (res != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> data = (HashMap<String, String>) msg.obj;
					// A missing or non-numeric status stays -1 and is treated as a failed post.
					int status = -1;
					try {
						status = Integer.parseInt(data.get("status"));
					} catch (NumberFormatException e) {
					}
					Log.e("replyact", "status=" + status);
					if (status == 1) {
						// On success the footer returns to its bar, the text and keyboard are
						// cleared, and the first page is fetched again through WHAT_REPLY_REFRESH
						// so the new reply appears.
						showPreviousView();
						Toast.makeText(ReplyAct.this, "回复成功", Toast.LENGTH_SHORT).show();
						editReply.setText("");
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editReply.getWindowToken(), 0);
						refreshBar.setVisibility(View.VISIBLE);
						replies = Integer.parseInt(data.get("postcount"));
						offset = 0;
						Manager.threadPool.execute(new Runnable() {

							@Override
							public void run() {
								startTask(WHAT_REPLY_REFRESH);
							}
						});
					} else {
						Toast.makeText(ReplyAct.this, "回复失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ReplyAct.this, R.string.bbs_net_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Follows a successful post rather than a pull gesture, so it hides refreshBar and
			// scrolls to the top instead of calling onLoad.
			case WHAT_REPLY_REFRESH: {
				if (refreshBar.getVisibility() == View.VISIBLE) {
					refreshBar.setVisibility(View.GONE);
				}
				Preference.getInstance().setTopLastUpdateTime();
				final ArrayList<ReplyItem> rTopics = (ArrayList<ReplyItem>) msg.obj;
				if (msg.arg1 == 200) {
					if (rTopics != null && rTopics.size() > 0) {

						data.clear();
						data.addAll(rTopics);
						updateTopicList();
						replyListView.scrollTo(0, 0);
						Manager.threadPool.execute(new Runnable() {

							@Override
							public void run() {
								DbHelper.pushPostsToDatabase(rTopics);
							}
						});
					} else {
						Toast.makeText(ReplyAct.this, R.string.bbs_data_null, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ReplyAct.this, "刷新失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Sent with a 100 ms delay by showOrHideIMM so the grid opens after the keyboard has
			// been asked to hide.
			case WHAT_SOFT_HIDE:
				showFace();
				break;
			default:
				break;
			}
		};
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply);
		// Falls back to 0 when the starting intent carries no "topicid".
		topicId = getIntent().getIntExtra("topicid", 0);
		topicTitle = getIntent().getStringExtra("topictitle");
		init();
		// Runs after init because it clears data and shows a dialog, both of which need init's
		// setup.
		getListData();
	}

	private void init() {
		model = (ModelApplication) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		data = new ArrayList<ReplyItem>();
		replies = 0;
		replyListView = (XListView) findViewById(R.id.replyListView);
		replyListView.setXListViewListener(this);
		// Enables the footer that triggers onLoadMore.
		replyListView.setPullLoadEnable(true);

		btnSort = (Button) findViewById(R.id.actionButton);
		btnSort.setBackgroundResource(R.drawable.action_text_button);
		btnSort.setVisibility(View.VISIBLE);
		btnSort.setOnClickListener(this);
		// Starts in step with the sort field's initial value.
		btnSort.setTag(TAG_ASC);
		btnSort.setText("顺序");
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.replyBtn).setOnClickListener(this);
		editReply = (EditText) findViewById(R.id.reply_edit_content);
		editReply.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imm.showSoftInput(v, 0);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		// The back key is consumed whenever the edit box has focus; if the edit child is shown it
		// closes the box and the emoji grid instead of leaving the screen.
		editReply.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mFootViewSwitcher.getDisplayedChild() == 1) {
						mFootViewSwitcher.setDisplayedChild(0);
						editReply.clearFocus();
						editReply.setVisibility(View.GONE);
						if (mGridView.getVisibility() == View.VISIBLE) {
							hideFace();
						}
					}
					ret = true;
				}
				return ret;
			}
		});
		editReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showIMM();
			}

		});

		mFootViewSwitcher = (ViewSwitcher) findViewById(R.id.reply_detail_foot_viewswitcher);
		mFootEditebox = (ImageView) findViewById(R.id.reply_footer_img);
		// Switching the footer to its next child reveals the edit box and moves focus into it.
		mFootEditebox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFootViewSwitcher.showNext();
				editReply.setVisibility(View.VISIBLE);
				editReply.requestFocus();
				editReply.requestFocusFromTouch();
			}
		});
		((TextView) findViewById(R.id.titleTextView)).setText("回帖");
		((TextView) findViewById(R.id.reply_tv_title)).setText(topicTitle);
		refreshBar = (ProgressBar) findViewById(R.id.loading_prgressBar);
		imageFace = (ImageView) findViewById(R.id.reply_footer_img_face);
		// Starts with the face tag, so the first tap opens the emoji grid.
		imageFace.setTag(ICON_TAG_FACE);
		imageFace.setImageResource(R.drawable.widget_bar_face);
		imageFace.setOnClickListener(this);
		initGridView();
	}

	/**
	 * 显示前一个视图
	 */
	private void showPreviousView() {
		// Does anything only when the editing child, index 1, is shown.
		if (mFootViewSwitcher.getDisplayedChild() == 1) {
			mFootViewSwitcher.setDisplayedChild(0);
			if (mGridView.getVisibility() == View.VISIBLE) {
				mGridView.setVisibility(View.GONE);
				imageFace.setTag(ICON_TAG_FACE);
				imageFace.setImageResource(R.drawable.widget_bar_face);
			}
			editReply.clearFocus();
			editReply.setVisibility(View.GONE);
		}
	}

	private void updateTopicList() {
		// The adapter is created once on the first result and afterwards only notified, since it
		// keeps a reference to data.
		if (replyAdapter == null) {
			replyAdapter = new ReplyAdapter(this, R.layout.reply_list_item, data);
			replyListView.setAdapter(replyAdapter);
		} else {
			replyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 获取回复列表
	 * 
	 */
	private void getListData() {
		// Used for the first load and after a sort change: the list restarts at offset 0 with a
		// loading dialog.
		offset = 0;
		if (!data.isEmpty()) {
			data.clear();
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = MyDialog.createLoadingDialog(ReplyAct.this, "正在获取数据");
		pd.show();
		// Runs this activity's run method, and so startTask(WHAT_START), on Manager.singleThread.
		Manager.singleThread.execute(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Config.useUMENG) {
			MobclickAgent.onResume(this);
		}
		// Returning to the screen always closes an open emoji grid.
		if (mGridView.getVisibility() == View.VISIBLE) {
			hideFace();
		}

	}

	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView = (GridView) findViewById(R.id.reply_pub_faces);
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageView img = (ImageView) view.findViewById(R.id.face_item_img);
				// The face image's tag holds the text to insert; the ImageSpan covers that whole
				// text so it displays as the 19 by 19 drawable whose resource id getItemId
				// returns.
				SpannableString ss = new SpannableString(img.getTag().toString());
				Drawable d = getResources().getDrawable((int) mGVFaceAdapter.getItemId(position));
				d.setBounds(0, 0, 19, 19);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, 0, img.getTag().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Inserts at the cursor position instead of appending.
				editReply.getText().insert(editReply.getSelectionStart(), ss);
			}
		});
		// Slides the grid up from 224 pixels below its place over 300 ms.
		faceViewShowAnimation = new TranslateAnimation(0.0f, 0.0f, 224.0f, 0.0f);
		faceViewShowAnimation.setFillAfter(false);
		faceViewShowAnimation.setDuration(300);
	}

	/**
	 * 显示软键盘
	 */
	private void showIMM() {
		showOrHideIMM(ICON_TAG_SOFT);
	}

	/**
	 * 显示表情
	 */
	private void showFace() {
		imageFace.setImageResource(R.drawable.widget_bar_soft);
		imageFace.setTag(ICON_TAG_SOFT);
		mGridView.setVisibility(View.VISIBLE);
		mGridView.startAnimation(faceViewShowAnimation);
	}

	/**
	 * 隐藏表情
	 */
	private void hideFace() {
		imageFace.setImageResource(R.drawable.widget_bar_face);
		imageFace.setTag(ICON_TAG_FACE);
		mGridView.setVisibility(View.GONE);
	}

	/**
	 * 
	 * 显示或者隐藏软键盘及表情
	 */
	private void showOrHideIMM(int tag) {
		// The face tag hides the keyboard and then shows the grid through the delayed message; the
		// soft tag shows the keyboard and hides the grid.
		editReply.requestFocus();
		if (tag == ICON_TAG_FACE) {
			imm.hideSoftInputFromWindow(imageFace.getWindowToken(), 0);
			myHandler.sendEmptyMessageDelayed(WHAT_SOFT_HIDE, 100);
		} else {
			imm.showSoftInput(editReply, 0);
			this.hideFace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			// The reply count is handed back as the result code, not inside an intent.
			this.setResult(replies);
			this.finish();
			break;
		case R.id.reply_footer_img_face:
			// The icon's tag tells which panel the tap should open.
			int tag = (Integer) v.getTag();
			showOrHideIMM(tag);
			break;
		case R.id.replyBtn:
			// Without a login the reply is not sent and the login screen is opened.
			if (!model.getLogin()) {
				Toast.makeText(ReplyAct.this, "你还没有登录，请登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ReplyAct.this, LoginAct.class));
				return;
			}
			final String content = editReply.getText().toString();
			// Empty text is rejected with a toast and nothing is sent.
			if (content != null && !content.equals("")) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				pd = MyDialog.createLoadingDialog(ReplyAct.this, "正在提交回复，请稍候");
				pd.show();
				Manager.threadPool.execute(new Runnable() {

					@Override
					public void run() {
						Map<String, String> m = new HashMap<String, String>();
						String applytime = Config.getDate(new Date());
						// The key is the MD5 of Config.getPkey() followed by the formatted time,
						// and the same time is sent as applytime.
						String key = MD5.getMD5(Config.getPkey() + applytime);
						m.put("SID", model.getSid());
						m.put("act", "createpost");
						m.put("uid", model.getUid());
						m.put("topicid", String.valueOf(topicId));
						m.put("content", content);
						m.put("ssouid", model.getName() + Config.getLoginDomain());
						m.put("key", key);
						m.put("applytime", applytime);
						m.put("siteid", String.valueOf(4));
						ResponseMessage rm = BbsService.getInstance().postTopic(m);
						int arg = -1;
						Message msg = new Message();
						// WHAT_REPLY checks only whether obj is null; any failure, including a
						// null response, leaves obj null.
						if (rm != null && rm.getStatusCode() == 200) {
							arg = 200;
							msg.obj = rm.getObj();
						} else {
							msg.obj = null;
						}
						msg.arg1 = arg;
						msg.what = WHAT_REPLY;
						myHandler.sendMessage(msg);
					}
				});
			} else {
				Toast.makeText(ReplyAct.this, "内容不能为空，请重新输入", Toast.LENGTH_SHORT).show();
			}
			break;
		// 切换排序方式
		case R.id.actionButton:
			// Flips sort from the button's current tag and reloads from the start; the tag itself
			// changes later in resetButton.
			int btnTag = StringUtils.toInt(v.getTag());
			if (btnTag == TAG_ASC) {
				sort = TAG_DESC;
			} else {
				sort = TAG_ASC;
			}
			getListData();
			break;
		default:
			break;
		}
	}

	@Override
	public void run() {
		// Body of the task started by getListData.
		startTask(WHAT_START);
	}

	private void resetButton() {
		if (sort == TAG_ASC) {
			btnSort.setTag(TAG_ASC);
			btnSort.setText("顺序");
		} else {
			btnSort.setTag(TAG_DESC);
			btnSort.setText("倒序");
		}
	}

	/**
	 * 停止执行刷新
	 * 
	 */
	private void onLoad() {
		// Ends both the pull-refresh and the load-more animations and records the refresh time on
		// the list.
		replyListView.stopRefresh();
		replyListView.stopLoadMore();
		replyListView.setRefreshTime();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key returns replies as the result and finishes; other keys return false for
		// default handling.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.setResult(replies);
			finish();
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Blocks on the network, so it is called only from worker threads; the request carries the
	 * shared offset and sort as they are when it runs.
	 */
	private void startTask(int what) {
		Map<String, String> m = new HashMap<String, String>();
		String applytime = Config.getDate(new Date());
		String key = MD5.getMD5(Config.getPkey() + applytime);
		ResponseMessage rm;
		m.put("topicid", String.valueOf(topicId));
		m.put("offset", String.valueOf(offset));
		m.put("num", String.valueOf(SIZE));
		m.put("key", key);
		m.put("applytime", applytime);
		m.put("order", String.valueOf(sort));
		m.put("siteid", String.valueOf(4));
		rm = BbsService.getInstance().getReplyListInfo(m);
		int arg = -1;
		Message msg = new Message();
		// On any failure the same page is read from the database by topic, offset and sort, and
		// nums comes from the stored reply count, so cached replies can still be shown.
		if (rm != null && rm.getStatusCode() == 200) {
			arg = 200;
			msg.obj = rm.getObj();
			nums = rm.getNums();
		} else {
			msg.obj = DbHelper.readReplyByTopicId(topicId, offset, sort);
			nums = DbHelper.getReplyCount(topicId);
		}
		// arg1 200 marks a network result; the handler uses it to decide whether to save the page
		// or show an error toast.
		msg.arg1 = arg;
		msg.what = what;
		myHandler.sendMessage(msg);
	}

	@Override
	public void onRefresh() {
		// A pull-down refresh always fetches the first page again.
		offset = 0;
		Manager.threadPool.execute(new Runnable() {

			@Override
			public void run() {
				startTask(WHAT_REFRESH);
			}
		});

	}

	@Override
	public void onLoadMore() {
		// Example: 20 of 45 replies loaded requests offset 20; 45 of 45 shows the toast and hides
		// the footer without a request.
		offset = data.size();
		if (offset >= nums) {
			Toast.makeText(ReplyAct.this, "没有更多了", Toast.LENGTH_SHORT).show();
			replyListView.hideFootView();
		} else {
			Manager.threadPool.execute(new Runnable() {
				@Override
				public void run() {
					startTask(WHAT_MORE);
				}
			});
		}
	}
}
