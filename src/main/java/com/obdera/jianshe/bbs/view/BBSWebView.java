/*
 * A WebView that loads a local blank asset page and, once that page has finished loading, fills in
 * title, date, author and content by calling JavaScript functions on it. Until then, set() retries
 * every 500 ms through a handler. Script on the page can call back through the "demo" interface to
 * open images, play audio or video, and unescape text. Touch events go to a GestureDetector, whose
 * callbacks pass double taps, confirmed single taps and horizontal flings longer than 150 px to
 * the WebViewManagerListener. Font size and day/night style are read from Preference.
 */
package com.obdera.jianshe.bbs.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.jianshe.bbs.ImageAct;
import com.obdera.jianshe.bbs.common.Manager;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.lib.crypto.Encoder;
import com.obdera.lib.view.MyToast;

public class BBSWebView extends WebView implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private String title;
	private String date;
	private String nickName;
	private String content;

	/**
	 * Created in init on the thread that builds the view; each message only calls getPaperAgain,
	 * so delayed retries run back on that thread.
	 */
	Handler myHandler;
	
	private static final String TAG = "BBSWebView";

	private GestureDetector mDetector;

	/**
	 * Minimum horizontal travel in pixels, from where a fling starts to where it ends, that turns
	 * a page.
	 */
	private final int INTERVAL_DISTANCE = 150;

	private DemoJavaScriptInterface demoJavaScriptInterface;
	private Context context;

	private WebViewManagerListener mOnTurnPageListener;

	public BBSWebView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public BBSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public BBSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	/**
	 * Stays false until the blank page reports onPageFinished; the script calls in loadPaper need
	 * functions from that page, so set() waits on this flag.
	 */
	private boolean init = false;
	
	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	WebSettings webSettings;

	public void init() {
		// 设置滚动条模式
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		// Any message, whatever its what value, triggers another attempt to show the stored paper.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {  
		         getPaperAgain();
		    }  
	     };

		webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setSupportZoom(true);
		
		// JS的alert直接确认，不弹出对话框
		this.setWebChromeClient(new MyWebChromeClient());
		demoJavaScriptInterface = new DemoJavaScriptInterface();
		// 第二个参数是android与JavaScript互动名称
		this.addJavascriptInterface(demoJavaScriptInterface, "demo");

		// loadPaper and changeBrightMode call setTitle, setContent, setStyleNight and similar
		// functions on whatever page is loaded, so this page must define them.
		this.loadUrl(BLANK_PAGE);
		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				BBSWebView.this.setInit(true);
			}

		});
		// 修改字体大小
		changeFontSize();
		// Because this class also implements OnDoubleTapListener, the detector reports double taps
		// and confirmed single taps as well as flings.
		mDetector = new GestureDetector(BBSWebView.this);
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);
				// Returning false leaves the event to the WebView, so scrolling, zooming and link
				// clicks keep working alongside gesture detection.
				return false;
			}

		});
	}

	public void changeBrightMode() {
		
		// A true preference selects the night style on the page; false selects the day style.
		if(Preference.getInstance().readBrightMode()){
			this.loadUrl("javascript:setStyleNight()");
		}else{
			this.loadUrl("javascript:setStyleDay()");
		}
	}

	public void changeFontSize() {
		// Stored values 0, 1 and 2 map to smaller, normal and larger text; any other value leaves
		// the current size unchanged.
		switch (Preference.getInstance().readQuestionTextSize()) {
		case 0:
			webSettings.setTextSize(WebSettings.TextSize.SMALLER);
			break;
		case 1:
			webSettings.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case 2:
			webSettings.setTextSize(WebSettings.TextSize.LARGER);
			break;

		default:
			break;
		}
	}

	// 转义后放入JS单引号字符串中
	private static String escapeJs(String s) {
		// A null field passes through, and Java string concatenation then sends the word null to
		// the page as literal text.
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added afterwards are not doubled again; for
		// example a'b\ becomes a\'b\\.
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Only valid once the page is ready: it pushes all four fields, applies the day or night
	 * style, scrolls to the top and makes a hidden view visible.
	 */
	private void loadPaper() {
		this.loadUrl("javascript:setTitle('" + escapeJs(title) + "')");
		this.loadUrl("javascript:setDate('" + escapeJs(date) + "')");
		this.loadUrl("javascript:setPerson('来自：" + escapeJs(nickName) + "')");
		this.loadUrl("javascript:setContent('" + escapeJs(content) + "')");
		changeBrightMode();
		BBSWebView.this.scrollTo(0, 0);
		if(View.INVISIBLE == this.getVisibility()) {
			this.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Retries read these fields when they run, so a second call before the page is ready replaces
	 * the first call's values.
	 */
	public void set(String title, String date, String nickName, String content) {
		this.title = title;
		this.date = date;
		this.nickName = nickName;
		this.content = content;
		getPaperAgain();
	}
	
	/**
	 * Polls until the page is ready: a pool task posts a message delayed 500 ms, and the handler
	 * calls back here, repeating until isInit() is true.
	 */
	private void getPaperAgain() {
		if (isInit()) {
			loadPaper();
		} else {
			// 页面未加载完成，稍后重试
			Manager.threadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					myHandler.sendEmptyMessageDelayed(0, 500);
				}
			});
		}
	}

	private final String BLANK_PAGE = "file:///android_asset/blank.html";

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Confirming the alert and returning true tells the WebView it was handled, so no
			// dialog appears.
			result.confirm();
			return true;
		}

	}

	/**
	 * JS调用android的方法
	 */

	final class DemoJavaScriptInterface {
		
		/**
		 * Bridge methods are called by page script; this one starts ImageAct with the URL under
		 * the extra "imgUrl".
		 */
		@JavascriptInterface
		public void openImage(String imageUrl) {
			Intent it = new Intent(context, ImageAct.class);
			it.putExtra("imgUrl", imageUrl);
			context.startActivity(it);
		}
		
		@JavascriptInterface
		public void openMedia(String mediaUrl, String type){
			Log.e("bbswebview", "mediaUrl="+mediaUrl +"类型="+type);
			if(type.equalsIgnoreCase("mp3")){
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.parse(mediaUrl), "audio/mp3");
				ComponentName cn = new ComponentName("com.android.music",
				"com.android.music.MediaPlaybackActivity");
				it.setComponent(cn);
				// Without the stock music player any player of the device takes it.
				if (context.getPackageManager().resolveActivity(it, 0) == null) {
					it.setComponent(null);
				}
				context.startActivity(it);
			}else if(type.equalsIgnoreCase("mov")||type.equalsIgnoreCase("mp4")){
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.parse(mediaUrl), "video/*");
				context.startActivity(it);
			}else{
				MyToast.show(context, "文件格式无法解析，请谅解");
			}
		}

		@JavascriptInterface
		public String unescape(String s){
			try {
				// Any failure returns a fixed apology message, so the page always gets a string
				// back.
				return Encoder.unescape(s);
			} catch (Exception e) {
				e.printStackTrace();
				return "对不起，服务器未返回数据，请谅解";
			}
		}
	}


	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Only flings that are mainly horizontal count. A positive start minus end x means the
		// finger moved left: from 400 to 200 gives 200 and shows the next page. From 100 to 200
		// gives −100, which is inside ±150, so nothing happens.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			Log.d(TAG, "velocityX = " + velocityX + " velocityY = " + velocityY
					+ " e1.getX() - e2.getX() = " + (e1.getX() - e2.getX()));
			if ((e1.getX() - e2.getX()) > INTERVAL_DISTANCE) {
				// The listener is used without a check, so setOnTurnPageListener must be called
				// before touch input arrives.
				this.mOnTurnPageListener.showNextPage();
			} else if ((e1.getX() - e2.getX()) < -INTERVAL_DISTANCE) {
				this.mOnTurnPageListener.showPrevPage();
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public interface WebViewManagerListener {
		void onDoubleTap(); // 双击

		void onsingleTap(); // 单击

		void showNextPage(); // 显示下页

		void showPrevPage(); // 显示前页
	}

	public void setOnTurnPageListener(WebViewManagerListener l) {
		mOnTurnPageListener = l;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		this.mOnTurnPageListener.onDoubleTap();
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Fires only after the double-tap timeout passes with no second tap, so a double tap does
		// not also report a single tap.
		this.mOnTurnPageListener.onsingleTap();
		return false;
	}
}
