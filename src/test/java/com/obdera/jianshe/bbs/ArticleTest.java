/*
 * Robolectric tests of the article screen. Before each test, a picture is put on the stub server,
 * the catalog is loaded, a member is registered and two topics are posted in forum 11, the older
 * one with an image. openFirstTopic opens the newer topic by going from TopicAct to ArticleAct,
 * with the Intent round-tripped through a Parcel. It then reports the page as loaded, because the
 * WebView does not load pages here. callPage reaches the page's JavaScript interface by
 * reflection. The tests cover paging, reading settings, full screen, reply count, the offline
 * cache, quick reply, collecting, the image viewer and media links.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdera.jianshe.bbs.common.ImageHelper;
import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.jianshe.bbs.view.BBSWebView;
import com.obdera.jianshe.bbs.view.XListView;
import com.obdera.lib.crypto.Encoder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ArticleTest extends AppTestBase {
	/**
	 * Address of pic.png, which postTopics copies into the server's files folder.
	 */
	static final String PICTURE = "http://127.0.0.1:18090/files/pic.png";
	/**
	 * The member's sid, uid and name, in that order, as registerAndLogin returns them.
	 */
	private String[] user;

	@Before
	public void postTopics() throws Exception {
		// Copies the launcher icon so the image in the older topic can be downloaded.
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), new File(server.filesDir, "pic.png").toPath());
		loadCatalog();
		user = registerAndLogin("lisi", "secret2");
		// Posted first, so this is the older topic, reached with the next button from the newer
		// one.
		post(user, 11, 0, "older", "第一篇 <img src=\"" + PICTURE + "\" />");
		post(user, 11, 0, "newer", "第二篇");
	}

	/** Opens the first row of the topic list, the Intent passing through a Parcel as between processes. */
	private ArticleAct openFirstTopic() {
		TopicAct topics = Robolectric.buildActivity(TopicAct.class,
				new Intent(app, TopicAct.class).putExtra("forumid", 11)).setup().get();
		// Waits until both the list's data and the local database hold the two topics, so the
		// article screen can page between cached rows.
		waitUntil(() -> topics.data.size() == 2 && DbHelper.getCountByForum(11, 0) == 2);
		XListView list = topics.findViewById(R.id.topicListView);
		// Position 1 opens the newer topic, as the content check in the first test shows.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent intent = shadowOf(topics).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading the Intent back, so the activity only gets extras that
		// survived parcelling.
		parcel.setDataPosition(0);
		ArticleAct article = Robolectric.buildActivity(ArticleAct.class,
				Intent.CREATOR.createFromParcel(parcel)).setup().get();
		// Content is shown only after the page reports itself loaded.
		pageLoaded(article);
		return article;
	}

	/** What the WebView reports once blank.html has loaded. */
	private static void pageLoaded(ArticleAct article) {
		BBSWebView web = article.findViewById(R.id.webView);
		// Robolectric does not load pages, so the finish callback the app relies on is fired by
		// hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/blank.html");
	}

	/** The page's "demo" interface method, reachable from JavaScript, called as blank.html calls it. */
	private static void callPage(ArticleAct article, String name, String... args) throws Exception {
		// Looks up the named method with one String parameter per argument.
		Object demo = shadowOf((BBSWebView) article.findViewById(R.id.webView)).getJavascriptInterface("demo");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = demo.getClass().getDeclaredMethod(name, types);
		// Requiring the annotation keeps the test to methods that the page's script can actually
		// reach.
		assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
		method.setAccessible(true);
		method.invoke(demo, (Object[]) args);
	}

	private static Object shown(ArticleAct article) {
		// Reads the WebView's private content field, the text handed to the page, searching its
		// class and superclasses.
		return field(article.findViewById(R.id.webView), "content");
	}

	@Test
	public void readsTopicsPagesAndChangesReadingSettings() throws Exception {
		ArticleAct article = openFirstTopic();
		BBSWebView web = article.findViewById(R.id.webView);
		waitUntil(() -> web.getVisibility() == View.VISIBLE);
		// The body is stored escaped with Encoder.escape, not as raw HTML.
		assertEquals(Encoder.escape("第二篇"), shown(article));
		assertEquals("一级建造师", ((android.widget.TextView) article.findViewById(R.id.titleTextView)).getText());
		assertEquals("0回帖", ((Button) article.findViewById(R.id.actionButton)).getText());
		// Waits until the content is cached under id 2, which the offline test relies on.
		waitUntil(() -> DbHelper.readContent(2) != null);

		article.findViewById(R.id.artical_next).performClick();
		// Next moves to the older topic, whose content keeps the img tag.
		waitUntil(() -> Encoder.escape("第一篇 <img src=\"" + PICTURE + "\" />").equals(shown(article)));
		article.findViewById(R.id.artical_next).performClick();
		// A second next at the last topic only toasts.
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());

		article.findViewById(R.id.content_btn_font_up).performClick();
		article.findViewById(R.id.content_btn_font_up).performClick();
		// Two taps leave the stored size at 2, and the second one reports that the maximum is
		// reached.
		assertEquals(2, Preference.getInstance().readQuestionTextSize());
		assertEquals("已经是最大了", ShadowToast.getTextOfLatestToast());
		article.findViewById(R.id.content_btn_mode).performClick();
		assertTrue(Preference.getInstance().readBrightMode());
		// Turning on the mode is stored in preferences and applied to the page through a
		// JavaScript URL.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("setStyleNight"));

		// Double tap toggles full screen each time; a single tap shows the settings panel.
		article.onDoubleTap();
		assertTrue(article.isFull());
		article.onDoubleTap();
		assertFalse(article.isFull());
		article.onsingleTap();
		assertEquals(View.VISIBLE, article.findViewById(R.id.artical_setting).getVisibility());

		// the reply screen hands back the topic's reply count
		article.findViewById(R.id.actionButton).performClick();
		Intent replies = shadowOf(article).getNextStartedActivity();
		assertEquals(ReplyAct.class.getName(), replies.getComponent().getClassName());
		// The count travels as the result code, with no result Intent, and the button text is
		// rebuilt from it.
		shadowOf(article).receiveResult(replies, 5, null);
		assertEquals("5回帖", ((Button) article.findViewById(R.id.actionButton)).getText());
	}

	@Test
	public void cachedArticleIsShownWhenTheServerIsDown() throws Exception {
		ArticleAct article = openFirstTopic();
		waitUntil(() -> DbHelper.readContent(2) != null);
		article.finish();
		// With the screen finished and the server stopped, the next screen can only show the
		// database copy.
		server.stop();

		// Reuses the first screen's extras, so the same topic is requested.
		Intent again = new Intent(app, ArticleAct.class).putExtras(article.getIntent());
		ArticleAct offline = Robolectric.buildActivity(ArticleAct.class, again).setup().get();
		pageLoaded(offline);
		waitUntil(() -> offline.findViewById(R.id.webView).getVisibility() == View.VISIBLE);
		assertEquals(Encoder.escape("第二篇"), shown(offline));
	}

	@Test
	public void quickReplyNeedsLoginAndTextThenCountsTheReply() {
		ArticleAct article = openFirstTopic();
		article.findViewById(R.id.artical_reply).performClick();
		// A logged-out reply only toasts and sends the user to LoginAct.
		assertEquals("你还没有登录，请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginAct.class.getName(),
				shadowOf(article).getNextStartedActivity().getComponent().getClassName());

		// Sets the app's login fields directly instead of going through LoginAct.
		logInApp(user);
		article.findViewById(R.id.artical_footer_img).performClick();
		article.findViewById(R.id.artical_reply).performClick();
		// An empty reply is refused before any request.
		assertEquals("内容不能为空，请重新输入", ShadowToast.getTextOfLatestToast());

		((EditText) article.findViewById(R.id.artical_edit_content)).setText("说得好");
		article.findViewById(R.id.artical_reply).performClick();
		waitForToast("回复成功");
		assertEquals("1回帖", ((Button) article.findViewById(R.id.actionButton)).getText());
		// After a successful reply the count goes up by one and the footer switcher returns to
		// child 0.
		assertEquals(0, ((android.widget.ViewSwitcher) article
				.findViewById(R.id.artical_detail_foot_viewswitcher)).getDisplayedChild());
	}

	@Test
	public void collectOnceThenAlreadyCollected() {
		ArticleAct article = openFirstTopic();
		logInApp(user);
		// Collecting twice: the server accepts the first request and answers the second with
		// already collected.
		article.findViewById(R.id.artical_collection).performClick();
		waitForToast("收藏成功");
		article.findViewById(R.id.artical_collection).performClick();
		waitForToast("已经收藏过了");
	}

	@Test
	public void pictureInTheArticleOpensTheViewer() throws Exception {
		ArticleAct article = openFirstTopic();
		// Invokes openImage as the page would when its picture is tapped.
		callPage(article, "openImage", PICTURE);
		Intent viewer = shadowOf(article).getNextStartedActivity();
		assertEquals(ImageAct.class.getName(), viewer.getComponent().getClassName());

		ImageAct image = Robolectric.buildActivity(ImageAct.class, viewer).setup().get();
		// The viewer downloads the picture asynchronously, and the downloaded file lands in the
		// image file cache.
		waitUntil(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
		assertTrue(ImageHelper.getFileCacheSize(app) > 0);
		assertNotNull(image);
	}

	@Test
	public void aLinkInTheArticleGoesToTheMediaPlayerOrAToast() throws Exception {
		ArticleAct article = openFirstTopic();
		// blank.html hands over the link and its file extension
		callPage(article, "openMedia", "http://127.0.0.1:18090/files/talk.mp3", "mp3");
		Intent music = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, music.getAction());
		assertEquals("audio/mp3", music.getType());
		assertEquals("http://127.0.0.1:18090/files/talk.mp3", music.getDataString());
		callPage(article, "openMedia", "http://127.0.0.1:18090/files/clip.mp4", "mp4");
		Intent video = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://127.0.0.1:18090/files/clip.mp4", video.getDataString());
		// Extensions other than mp3 and mp4 toast and start nothing.
		callPage(article, "openMedia", "http://127.0.0.1:18090/files/notes.pdf", "pdf");
		assertEquals("文件格式无法解析，请谅解", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(article).getNextStartedActivity());
	}

	@Test
	public void anMp3GoesToAnotherPlayerWhenTheStockOneIsMissing() throws Exception {
		ArticleAct article = openFirstTopic();
		// Registers an outside activity that can view http audio.
		ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
		IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
		audio.addCategory(Intent.CATEGORY_DEFAULT);
		audio.addDataScheme("http");
		audio.addDataType("audio/*");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, audio);
		// With activity checking on, a start that nothing resolves throws, so the mp3 start
		// succeeding proves the registered player matches.
		shadowOf(app).checkActivities(true);
		callPage(article, "openMedia", "http://127.0.0.1:18090/files/talk.mp3", "mp3");
		assertEquals("audio/mp3", shadowOf(article).getNextStartedActivity().getType());
	}
}
