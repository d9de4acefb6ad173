/*
 * Shows one forum topic picked from a list passed in the launching intent, and lets the user page
 * through neighbouring topics, reply, add the topic to a collection and change reading settings.
 * onCreate takes the "data" list and "position" from the intent. reset copies the chosen item's
 * id, title and nickname into fields, and startTask runs run() on a single worker thread. run()
 * reads the local database or the service and posts the result to myHandler on the UI thread.
 * Replies and collection requests run on the thread pool and report back to the same handler,
 * keyed by msg.what; the handler also drives the timed hiding of the settings bar and the delayed
 * opening of the face grid.
 */
package com.obdera.jianshe.bbs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obdera.jianshe.bbs.adapter.GridViewFaceAdapter;
import com.obdera.jianshe.bbs.common.Config;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.entity.TopicContent;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;
import com.obdera.jianshe.bbs.view.BBSWebView;
import com.obdera.lib.crypto.Encoder;
import com.obdera.lib.crypto.MD5;
import com.obdera.lib.view.MyDialog;
import com.obdera.lib.view.MyToast;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ArticleAct extends BaseAct implements View.OnClickListener, Runnable,
		BBSWebView.WebViewManagerListener {

	/**
	 * WebView
	 */
	private BBSWebView webContent;

	/** menu */
	private View toolbarTop;
	private LinearLayout toolbarBottom;
	private LinearLayout toolBarSetting;

	/**
	 * Values for msg.what that myHandler switches on; WHAT_FROM_DATABASE is instead stored in arg1
	 * by run() to mark content read from the local database, so sharing a value with WHAT_REPLY
	 * does not mix the two.
	 */
	private final int WHAT_WEB_DATA = 0;
	private final int WHAT_REPLY = 1;
	private final int WHAT_COLLECT = 2;
	private final int WHAT_SOFT_HIDE = 3;
	private final int WHAT_FROM_DATABASE = 1;

	/**
	 * Tags stored on imageFace: ICON_TAG_FACE while the icon offers the face grid, ICON_TAG_SOFT
	 * while it offers the keyboard; onClick passes the tag to showOrHideIMM.
	 */
	private final int ICON_TAG_FACE = 0;
	private final int ICON_TAG_SOFT = 1;

	private final int WHAT_DISMISS = 4;

	/**
	 * True while the title and bottom bars are hidden; set by controlTitleBarAndBottomBar and
	 * flipped by onMenuKeyDown.
	 */
	private boolean isFull = false;
	/*** 数据 */
	// title
	private TextView textTitle;

	TopicItem item;
	ArrayList<TopicItem> data;
	/**
	 * Index of the shown topic in data; prePage and nextPage keep it between 0 and data.size()-1.
	 */
	private int position;
	private int topicId;
	private String topicTitle;
	private String nickName;
	private ProgressDialog pd;

	/**
	 * 属性
	 */
	private ModelApplication model;
	// webcontent
	private String uid;

	// foot
	private Button btnReplies;
	private Button btnSendReply;
	private ImageView mFootEditebox;
	private InputMethodManager imm;
	private TranslateAnimation faceViewShowAnimation;
	private ViewSwitcher mFootViewSwitcher;
	private EditText editContent;
	private GridView mGridView;
	private ImageView imageFace;
	private GridViewFaceAdapter mGVFaceAdapter;
	
	private Animation dismissAnimation;

	private TranslateAnimation showTopMenu;
	private TranslateAnimation hideTopMenu;
	private TranslateAnimation showBottomMenu;
	private TranslateAnimation hideBottomMenu;
	private TranslateAnimation showBottomSetting;
	private TranslateAnimation hideBottomSetting;
	private ImageView btnMode;
	/**
	 * Font level read from preferences and kept between 0 and 2 by the font buttons.
	 */
	private int fontSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artical);
		// initAnimation must run first because it assigns toolBarSetting, which initSettingView
		// reads; imm and editContent must be set before controlTitleBarAndBottomBar, which hides
		// the keyboard when the bars are hidden.
		initAnimation();
		initSettingView();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		editContent = (EditText) findViewById(R.id.artical_edit_content);
		controlBgColor(Preference.getInstance().readBrightMode());
		controlTitleBarAndBottomBar(Preference.getInstance().readFullScreen());
		model = (ModelApplication) getApplication();

		findViewById(R.id.backButton).setOnClickListener(this);
		textTitle = (TextView) findViewById(R.id.titleTextView);
		// data.get(position) needs the intent's position to be a valid index; textTitle must
		// already be found because reset writes the forum title into it.
		data = getIntent().getParcelableArrayListExtra("data");
		position = getIntent().getExtras().getInt("position");
		item = data.get(position);
		reset(item);
		// titlebar
		findViewById(R.id.artical_pre).setOnClickListener(this);
		findViewById(R.id.artical_next).setOnClickListener(this);
		findViewById(R.id.artical_collection).setOnClickListener(this);
		btnReplies = (Button) findViewById(R.id.actionButton);
		btnReplies.setOnClickListener(this);
		btnReplies.setBackgroundResource(R.drawable.action_text_button);
		// foot
		mFootViewSwitcher = (ViewSwitcher) findViewById(R.id.artical_detail_foot_viewswitcher);
		btnSendReply = (Button) findViewById(R.id.artical_reply);
		btnSendReply.setOnClickListener(this);

		mFootEditebox = (ImageView) findViewById(R.id.artical_footer_img);
		mFootEditebox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches the footer to its second child, the reply editor; focusing the edit box
				// then opens the keyboard through the focus listener below.
				mFootViewSwitcher.showNext();
				editContent.setVisibility(View.VISIBLE);
				editContent.requestFocus();
				editContent.requestFocusFromTouch();
			}
		});
		editContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imm.showSoftInput(v, 0);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

			}
		});
		editContent.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Back is consumed whenever this box has key focus: it collapses the editor back
				// to child 0 and closes the face grid instead of letting the activity finish.
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					if (mFootViewSwitcher.getDisplayedChild() == 1) {
						mFootViewSwitcher.setDisplayedChild(0);						
						editContent.clearFocus();
						editContent.setVisibility(View.GONE);
						if (mGridView.getVisibility() == View.VISIBLE) {
							hideFace();
						}
					}
					result = true;
				}
				return result;
			}
		});
		editContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showIMM();
			}
		});
		imageFace = (ImageView) findViewById(R.id.artical_footer_img_face);
		imageFace.setTag(ICON_TAG_FACE);
		imageFace.setImageResource(R.drawable.widget_bar_face);
		imageFace.setOnClickListener(this);
		/**
		 * 表情列表
		 */
		initGridView();
		/**
		 * 初始化webview
		 */
		webContent = (BBSWebView) findViewById(R.id.webView);
		webContent.setInit(false);
		webContent.setOnTurnPageListener(this);
		// Kept invisible here; startTask then shows a loading dialog and fetches the content.
		webContent.setVisibility(View.INVISIBLE);
		startTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Config.useUMENG) {
			MobclickAgent.onResume(this);
		}
		// The face grid is closed on every resume so it is not left open over the footer.
		if (mGridView.getVisibility() == View.VISIBLE) {
			hideFace();
		}
	}

	private void initSettingView() {
		// 字体
		fontSize = Preference.getInstance().readQuestionTextSize();
		findViewById(R.id.content_btn_font_down).setOnClickListener(this);
		findViewById(R.id.content_btn_font_up).setOnClickListener(this);
		// 亮度
		btnMode = (ImageView) findViewById(R.id.content_btn_mode);
		btnMode.setOnClickListener(this);
		if (Preference.getInstance().readBrightMode()) {
			btnMode.setImageResource(R.drawable.tool_daymode_button);
		} else {
			btnMode.setImageResource(R.drawable.tool_nightmode_button);
		}
		// toolBarSetting is assigned in initAnimation, which is why onCreate calls that method
		// before this one.
		if (toolBarSetting.getVisibility() == View.VISIBLE) {
			toolBarSetting.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化GridView
	 */
	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView = (GridView) findViewById(R.id.artical_pub_faces);
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ImageView img = (ImageView) view.findViewById(R.id.face_item_img);
				// The span keeps the face's tag text as its characters and draws the drawable over
				// them, so the reply's getText().toString() still holds the tag text; the drawable
				// id comes from the adapter's item id, sized to 19 by 19 pixels.
				SpannableString ss = new SpannableString(img.getTag().toString());
				Drawable d = getResources()
						.getDrawable(
								(int) mGVFaceAdapter.getItemId(position));
				d.setBounds(0, 0, 19, 19);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, 0, img.getTag().toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editContent.getText().insert(
						editContent.getSelectionStart(), ss);
			}
		});

		// Slides the grid up from 224 pixels below its place over 300 ms.
		faceViewShowAnimation = new TranslateAnimation(0, 0, 224, 0);
		faceViewShowAnimation.setFillAfter(false);
		faceViewShowAnimation.setDuration(300);
	}

	private void showIMM() {
		showOrHideIMM(1);
	}

	private void showFace() {
		imageFace.setImageResource(R.drawable.widget_bar_soft);
		imageFace.setTag(ICON_TAG_SOFT);
		mGridView.setVisibility(View.VISIBLE);
		mGridView.startAnimation(faceViewShowAnimation);
	}

	private void hideFace() {
		imageFace.setImageResource(R.drawable.widget_bar_face);
		imageFace.setTag(ICON_TAG_FACE);
		mGridView.setVisibility(View.GONE);
	}

	private void showPreviousView() {
		// Child 1 is the reply editor; going back to child 0 also closes the face grid and resets
		// its icon, then drops focus so the focus listener hides the keyboard.
		if (mFootViewSwitcher.getDisplayedChild() == 1) {
			mFootViewSwitcher.setDisplayedChild(0);
			if (mGridView.getVisibility() == View.VISIBLE) {
				mGridView.setVisibility(View.GONE);
				imageFace.setTag(ICON_TAG_FACE);
				imageFace.setImageResource(R.drawable.widget_bar_face);
			}
			editContent.clearFocus();
			editContent.setVisibility(View.GONE);
		}
	}

	private void showOrHideIMM(int tag) {
		// For the face tag the keyboard is hidden first and WHAT_SOFT_HIDE opens the grid 100 ms
		// later, so the two are not shown at once; any other tag opens the keyboard and closes the
		// grid.
		if (tag == ICON_TAG_FACE) {
			// 隐藏软键盘
			imm.hideSoftInputFromWindow(imageFace.getWindowToken(), 0);
			// 显示表情
			myHandler.sendEmptyMessageDelayed(WHAT_SOFT_HIDE, 100);
		} else {
			// 显示软键盘
			imm.showSoftInput(editContent, 0);
			// 隐藏表情
			hideFace();
		}
	}
	
	/**
	 * Only copies fields from the item; the content itself is loaded by a later startTask or
	 * loadHtml call.
	 */
	private void reset(TopicItem item) {
		this.item = item;
		textTitle.setText(DbHelper.getForumTitle(item.getForumId()));
		topicId = item.getTopicId();
		topicTitle = item.getTopicTitle();
		nickName = item.getNickName();
	}

	private void resetViews(int replies) {		
		// getReplies shortens large counts, for example 2500 becomes "2千".
		btnReplies.setText(getReplies(replies) + "回帖");
		btnReplies.setVisibility(View.VISIBLE);
	}

	private void initAnimation() {
		/***** menu *****/
		toolbarTop = findViewById(R.id.artical_titlebar);
		toolbarBottom = (LinearLayout) findViewById(R.id.artical_footer);
		
		/**底部设置条**/
		toolBarSetting = (LinearLayout) findViewById(R.id.artical_setting);
		// The settings bar slides 86 pixels down and turns GONE when done; showing runs the
		// reverse and then starts the auto-hide timer through controalSettingBar.
		hideBottomSetting = new TranslateAnimation(0f, 0f, 0f, 86);
		hideBottomSetting.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				toolBarSetting.setVisibility(View.GONE);
			}
		});
		hideBottomSetting.setDuration(300);
		
		showBottomSetting =  new TranslateAnimation(0f, 0f, 86, 0f);
		showBottomSetting.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				
			}

			public void onAnimationRepeat(Animation animation) {
				
			}

			public void onAnimationEnd(Animation animation) {
				controalSettingBar();
			}});
		showBottomSetting.setDuration(300);
				
		/**titlebar**/
		showTopMenu = new TranslateAnimation(0f, 0f, -80f, 0f);
		// The visibility of both bars changes only in these top-menu listeners: both become
		// visible when showing starts and GONE when hiding ends; the bottom animations have no
		// listeners and rely on this.
		showTopMenu.setAnimationListener(new Animation.AnimationListener() {

			// 播放开始的时候
			public void onAnimationStart(Animation animation) {
				toolbarTop.setVisibility(View.VISIBLE);
				toolbarBottom.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}
		});

		hideTopMenu = new TranslateAnimation(0f, 0f, 0f, -80f);
		hideTopMenu.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				toolbarTop.setVisibility(View.GONE);
				toolbarBottom.setVisibility(View.GONE);
			}
		});
		// 完成保持
		hideTopMenu.setFillAfter(true);
		// fillAfter keeps each bar at the animation's end position once it finishes.
		showTopMenu.setFillAfter(true);

		// 时长
		showTopMenu.setDuration(500);
		hideTopMenu.setDuration(500);

		/***** bottombar *****/
		showBottomMenu = new TranslateAnimation(0f, 0f, 80f, 0f);

		hideBottomMenu = new TranslateAnimation(0f, 0f, 0f, 80f);
		// 完成保持
		showBottomMenu.setFillAfter(true);
		hideBottomMenu.setFillAfter(true);
		// 时长
		hideBottomMenu.setDuration(500);
		showBottomMenu.setDuration(500);
		
		/** 设置消失的动画*/
		dismissAnimation = AnimationUtils.loadAnimation(this, R.anim.exit);
		dismissAnimation.setAnimationListener(new Animation.AnimationListener() {

			
			public void onAnimationStart(Animation animation) {
				
			}

			
			public void onAnimationRepeat(Animation animation) {
				
			}

			
			public void onAnimationEnd(Animation animation) {
				toolBarSetting.setVisibility(View.GONE);
			}});
	}
	
	private void startTask() {
		// A dialog still showing is dismissed before a new one is made, so pd holds only the
		// current loading dialog.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = MyDialog.createLoadingDialog(this, "正在加载...");
		pd.show();
		// The single-thread executor runs run() of this activity; the handler dismisses pd when
		// the result arrives.
		Manager.singleThread.execute(this);
	}

	private void loadHtml() {
		startTask();
	}

	/**
	 * handler
	 */
	Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// pd is dismissed for every message, including the delayed face and auto-hide
			// messages.
			if (pd != null && pd.isShowing())
				pd.dismiss();
			switch (msg.what) {
			case WHAT_DISMISS:
				toolBarSetting.startAnimation(dismissAnimation);
				break;
			case WHAT_WEB_DATA:
				TopicContent contentItem = (TopicContent) msg.obj;
				if (contentItem != null) {
					// arg1 is 200 only for fresh server content, which is cached in the background
					// when its verify flag is 1. -1 means the server failed and any content came
					// from the database. Content read from the database up front carries
					// WHAT_FROM_DATABASE and takes neither branch.
					if (msg.arg1 == 200) {
						if (contentItem.getVerify() == 1) {
							final TopicContent contEntry = contentItem;
							Manager.threadPool.execute(new Runnable() {
								public void run() {
									DbHelper.updateTopicContent(contEntry);
								}
							});
						}
					} else if (msg.arg1 == -1) {
						Toast.makeText(ArticleAct.this, R.string.bbs_net_error,
								Toast.LENGTH_SHORT).show();
					}
					// For any non-null content, whatever its source, the reply button and the page
					// are refreshed.
					resetViews(contentItem.getPostCount());
					webContent.set(topicTitle, contentItem.getAddTime(),
							nickName, Encoder.escape(contentItem
									.getTopicContent()));
				} else {
					Toast.makeText(ArticleAct.this, R.string.bbs_data_null,
							Toast.LENGTH_SHORT).show();
				}

				break;
			case WHAT_REPLY:
				Object res = msg.obj;
				if (res != null) {
					@SuppressWarnings("rawtypes")
					HashMap data = (HashMap) msg.obj;
					int status = -1;
					try {
						// A missing or non-numeric status makes parseInt throw, leaving status at
						// -1, which is handled as a failure.
						status = Integer.parseInt((String) data.get("status"));
					} catch (NumberFormatException e) {

					}
					if (status == 1) {
						showPreviousView();
						Toast.makeText(ArticleAct.this, "回复成功",
								Toast.LENGTH_SHORT).show();
						editContent.setText("");
						// The server's new count updates the button, the in-memory item and, on
						// the pool, the stored count.
						final int postCount = Integer.parseInt((String) data
								.get("postcount"));
						btnReplies.setText(postCount + "回帖");
						item.setReplies(postCount);
						Manager.threadPool.execute(new Runnable() {
							public void run() {
								DbHelper.updatePostCount(topicId, postCount);
							}
						});
					} else {
						Toast.makeText(ArticleAct.this, "回复失败，请稍候再试",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ArticleAct.this, R.string.bbs_net_error,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case WHAT_COLLECT:
				Object collecRes = msg.obj;
				if (collecRes != null) {
					ResponseMessage rm = (ResponseMessage) collecRes;
					int status = rm.getStatus();
					// Status 1 means collected, 2 means already collected and any other value
					// means failure; a null object means no response or a status code other than
					// 200.
					if (status == 1) {
						Toast.makeText(ArticleAct.this, "收藏成功",
								Toast.LENGTH_SHORT).show();
					} else if (status == 2) {
						Toast.makeText(ArticleAct.this, "已经收藏过了",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ArticleAct.this, "收藏失败",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(ArticleAct.this, R.string.bbs_net_error,
							Toast.LENGTH_SHORT).show();
				}
				break;

			case WHAT_SOFT_HIDE:
				showFace();
				break;
			}
		};
	};

	// 开启或者关闭标题栏和底栏
	private void onMenuKeyDown() {
		// Flips full-screen mode and animates the bars to match.
		if (isFull) {
			isFull = false;
		} else {
			isFull = true;
		}
		controlTitleBarAndBottomBar(isFull);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.artical_pre:
			prePage();
			break;
		case R.id.artical_collection:
			if (!model.getLogin()) {
				Toast.makeText(this, "你还没有登录，请登录", Toast.LENGTH_SHORT)
						.show();
				startActivity(new Intent(this, LoginAct.class));
			} else {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				pd = MyDialog.createLoadingDialog(this, "正在提交收藏，请稍候...");
				pd.show();
				Manager.threadPool.execute(new Runnable() {
					public void run() {
						Map<String, String> m = new HashMap<String, String>();
						String applytime = Config.getDate(new Date());
						// Each request is signed with the MD5 of the configured key followed by
						// the timestamp string, and that same timestamp is sent as applytime.
						String key = MD5.getMD5(Config.getPkey() + applytime);
						m.put("SID", model.getSid());
						m.put("uid", model.getUid());
						m.put("topicid", String.valueOf(topicId));
						m.put("key", key);
						m.put("applytime", applytime);
						m.put("siteid", String.valueOf(4));
						ResponseMessage rm = BbsService.getInstance().collect(
								m);
						int arg = -1;
						Message msg = new Message();
						if (rm != null
								&& rm.getStatusCode() == 200) {
							arg = 200;
							msg.obj = rm;
						} else {
							msg.obj = null;
						}
						msg.arg1 = arg;
						msg.what = WHAT_COLLECT;
						myHandler.sendMessage(msg);
					}
				});
			}
			break;
		case R.id.artical_next:
			nextPage();
			break;
		case R.id.artical_footer_img_face: {
			// The icon's tag shows which panel it currently offers; showFace and hideFace switch
			// it.
			final int tag = (Integer) v.getTag();
			showOrHideIMM(tag);
			break;
		}
		case R.id.artical_reply:
			if (!model.getLogin()) {
				Toast.makeText(this, "你还没有登录，请登录", Toast.LENGTH_SHORT)
						.show();
				startActivity(new Intent(this, LoginAct.class));
			} else {
				final String content = editContent.getText().toString();
				// An empty box only shows a toast; no request is sent.
				if (content == null || content.equals("")) {
					Toast.makeText(this, "内容不能为空，请重新输入", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					pd = MyDialog.createLoadingDialog(this, "正在提交回复，请稍候...");
					pd.show();
					Manager.threadPool.execute(new Runnable() {

						public void run() {
							Map<String, String> m = new HashMap<String, String>();
							String applytime = Config.getDate(new Date());
							String key = MD5.getMD5(Config.getPkey()
									+ applytime);
							m.put("SID", model.getSid());
							m.put("act", "createpost");
							m.put("uid", model.getUid());
							m.put("topicid", String.valueOf(topicId));
							m.put("content", content);
							// ssouid joins the login name and the configured login domain.
							m.put("ssouid", model.getName() + Config.getLoginDomain());
							m.put("key", key);
							m.put("applytime", applytime);
							m.put("siteid", String.valueOf(4));
							ResponseMessage rm = BbsService.getInstance()
									.postTopic(m);
							int arg = -1;
							Message msg = new Message();
							if (rm != null
									&& rm.getStatusCode() == 200) {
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
				}
			}
			break;
		case R.id.backButton:
			finish();
			break;
		case R.id.content_btn_mode:
			// Flips the stored mode, tells the web view, shows the icon for the other mode and
			// restarts the settings bar's auto-hide timer.
			if(Preference.getInstance().readBrightMode()){
				Preference.getInstance().writeBrightMode(false);
				webContent.changeBrightMode();
				btnMode.setImageResource(R.drawable.tool_nightmode_button);
			}else{
				Preference.getInstance().writeBrightMode(true);
				webContent.changeBrightMode();
				btnMode.setImageResource(R.drawable.tool_daymode_button);
			}
			controalSettingBar();
			break;
		case R.id.content_btn_font_down:
			// Clamped at 0: a press at 0 stays at 0 and shows a toast, yet the value is still
			// stored and the web view updated.
			fontSize--;
			if(fontSize<0){
				fontSize = 0;
				MyToast.show(this, "已经是最小了");
			}
			Preference.getInstance().writeQuestionTextSize(fontSize);
			webContent.changeFontSize();
			controalSettingBar();
			break;
		case R.id.content_btn_font_up:
			fontSize++;
			if(fontSize>2){
				fontSize = 2;
				MyToast.show(this, "已经是最大了");
			}
			Preference.getInstance().writeQuestionTextSize(fontSize);
			webContent.changeFontSize();
			controalSettingBar();
			break;
		case R.id.actionButton:
			// Nothing opens without a topic id and title; ReplyAct uses request code 0, whose
			// result onActivityResult handles.
			if (topicId <= 0 || topicTitle == null) {
				return;
			}
			Intent intent = new Intent(this, ReplyAct.class);
			intent.putExtra("topicid", topicId);
			intent.putExtra("topictitle", topicTitle);
			startActivityForResult(intent, 0);
		}
	}
	
	private void prePage(){
		// Going below 0 restores position to 0 and only shows a toast; otherwise the previous item
		// is reset and reloaded.
		position--;
		if(position<0){
			Toast.makeText(this, "已经是第一页了", Toast.LENGTH_SHORT).show();
			position=0;
		}else{
			reset(data.get(position));
			loadHtml();
		}
	}

	private void nextPage(){
		// Past the end, for example size 5 and position 5, position returns to 4 with a toast and
		// no reload.
		position++;
		if(position>=data.size()){
			Toast.makeText(this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
			position = data.size()-1;
		}else{
			reset(data.get(position));
			loadHtml();
		}
	}
	/*
	 * 线程
	 */
	public void run() {
		// Runs on Manager.singleThread; the database is checked first, and a hit skips the
		// network.
		TopicContent item = DbHelper.readContent(topicId);
		Message msg = new Message();
		if (item != null) {
			msg.arg1 = WHAT_FROM_DATABASE;
			msg.obj = item;
		} else {
			Map<String, String> m = new HashMap<String, String>();
			String applytime = Config.getDate(new Date());
			String key = MD5.getMD5(Config.getPkey() + applytime);

			// uid is sent only when it is non-empty.
			if (uid != null && !uid.equals("")) {
				m.put("uid", uid);
			}
			m.put("topicid", String.valueOf(topicId));
			m.put("key", key);
			m.put("applytime", applytime);
			m.put("type", "android");
			m.put("siteid", String.valueOf(4));
			ResponseMessage rm = BbsService.getInstance().getTopicContent(m);
			int arg = -1;
			// Success needs both HTTP 200 and status 1. Otherwise the database is read again and
			// arg1 stays -1, so the handler shows a network error if that read found content, or a
			// no-data toast if not.
			if (rm != null && rm.getStatusCode() == 200
					&& rm.getStatus() == 1) {
				arg = 200;
				msg.obj = rm.getObj();
			} else {
				msg.obj = DbHelper.readContent(topicId);
			}
			msg.arg1 = arg;
		}
		msg.what = WHAT_WEB_DATA;
		myHandler.sendMessage(msg);
	}

	public void controlTitleBarAndBottomBar(boolean isHide) {
		isFull = isHide;
		if (isFull) {
			// 因为imm打开，这个锁在，我们就需要隐藏
			imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
			toolbarBottom.startAnimation(hideBottomMenu);
			toolbarTop.startAnimation(hideTopMenu);
		} else {
			toolbarBottom.startAnimation(showBottomMenu);
			toolbarTop.startAnimation(showTopMenu);
		}
	}

	/**
	 * isNight receives readBrightMode, so a stored true selects the night colour.
	 */
	private void controlBgColor(boolean isNight) {
		View view = findViewById(R.id.artical_parent);
		if (isNight) {
			view.setBackgroundColor(getResources().getColor(
					R.color.artical_night_color));
		} else {
			view.setBackgroundColor(getResources().getColor(
					R.color.artical_bg_day_color));
		}
	}

	public boolean isFull() {
		return isFull;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is taken as the new reply count; zero or a negative value changes
		// nothing.
		if(requestCode==0&&item!=null&&resultCode>0){
			item.setReplies(resultCode);
			btnReplies.setText(resultCode+"回帖");
			final int recount = resultCode;
			Manager.threadPool.execute(new Runnable() {
				public void run() {
					DbHelper.updatePostCount(topicId, recount);
				}
			});
		}		
	}
	private String getReplies(int replies){
		// Integer division drops the remainder: 999 gives "999", 1500 gives "1千", 9999 gives "9千",
		// 10000 gives "1万", 25000 gives "2万".
		return replies > 999 && replies < 10000 ? replies / 1000 + "千"
				: replies >= 10000 ? replies / 10000 + "万" : "" + replies;
	}

	/**
	 * Web view callbacks: page turns map to nextPage and prePage, a double tap toggles full
	 * screen, and a single tap toggles the settings bar.
	 */
	public void showNextPage() {
		nextPage();		
	}

	public void showPrevPage() {
		prePage();		
	}

	public void onDoubleTap() {
		onMenuKeyDown();		
	}

	public void onsingleTap() {
		// A pending auto-hide is cancelled first so it cannot hide the bar in the middle of this
		// tap's animation.
		if(myHandler.hasMessages(WHAT_DISMISS))
			myHandler.removeMessages(WHAT_DISMISS);
		if(toolBarSetting.getVisibility() == View.VISIBLE){
			toolBarSetting.startAnimation(hideBottomSetting);
		}else{
			toolBarSetting.setVisibility(View.VISIBLE);
			toolBarSetting.startAnimation(showBottomSetting);
		}		
	}
	
	private void controalSettingBar(){
		// Restarts a 5 second timer while the bar is visible; when it fires the handler plays
		// dismissAnimation, whose end sets the bar GONE.
		if(toolBarSetting.getVisibility() == View.VISIBLE){
			if(myHandler.hasMessages(WHAT_DISMISS))
				myHandler.removeMessages(WHAT_DISMISS);
			myHandler.sendEmptyMessageDelayed(WHAT_DISMISS, 5000);
		}
	}
	
}
