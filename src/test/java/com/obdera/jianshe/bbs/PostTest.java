/*
 * Tests the new-topic screen: the field checks, choosing a forum on the plate screen, and
 * attaching a picture from the gallery or the camera. open builds PostActivity for forum 11, and
 * write fills in the title and content and clicks submit, so each call makes one attempt. Results
 * are checked through the service itself: topicsOf fetches the first page of a forum's topics and
 * contentOf fetches one topic's body, both with a signed parameter map. The camera test registers
 * a stub media provider and recreates the activity while the camera result is pending.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obdera.jianshe.bbs.common.Constant;
import com.obdera.jianshe.bbs.entity.TopicItem;
import com.obdera.jianshe.bbs.net.ResponseMessage;
import com.obdera.jianshe.bbs.service.BbsService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PostTest extends AppTestBase {
	/**
	 * Registered in setup but not logged into the app; tests that post call logInApp first, and
	 * the rules test relies on staying logged out.
	 */
	private String[] user;

	@Before
	public void setUpForums() {
		loadCatalog();
		user = registerAndLogin("zhaoliu", "secret4");
		// Creates the image folder that the picture tests write into.
		new File(Constant.IMG_PATH).mkdirs();
	}

	private PostActivity open() {
		Intent intent = new Intent(app, PostActivity.class).putExtra("forumid", 11).putExtra("forumtitle", "一级建造师");
		return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
	}

	private static void write(PostActivity post, String title, String content) {
		((EditText) post.findViewById(R.id.bbs_post_title)).setText(title);
		((EditText) post.findViewById(R.id.bbs_post_content)).setText(content);
		post.findViewById(R.id.bbs_post_sumbit).performClick();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<TopicItem> topicsOf(int forumId) {
		Map<String, String> m = signed();
		m.put("from", "forum");
		m.put("forumid", String.valueOf(forumId));
		// Page index 0 asks for the first page; the list comes back as the response's obj and is
		// cast unchecked.
		ResponseMessage rm = BbsService.getInstance().getPostList(m, 0);
		return (ArrayList<TopicItem>) rm.getObj();
	}

	private String contentOf(int topicId) {
		Map<String, String> m = signed();
		m.put("topicid", String.valueOf(topicId));
		return ((com.obdera.jianshe.bbs.entity.TopicContent) BbsService.getInstance().getTopicContent(m)
				.getObj()).getTopicContent();
	}

	@Test
	public void titleAndContentRulesAndLogin() {
		PostActivity post = open();
		// One rule trips per attempt: a blank title, a 21-character title, two-character content,
		// then 301-character content, each with its own message, while "标题" and "足够长的内容了" pass.
		write(post, "  ", "足够长的内容了");
		assertEquals(text(R.string.bbs_Post_input_title), ShadowToast.getTextOfLatestToast());
		write(post, "一二三四五六七八九十一二三四五六七八九十一", "足够长的内容了");
		assertEquals(text(R.string.bbs_Post_many_title), ShadowToast.getTextOfLatestToast());
		write(post, "标题", "太短");
		assertEquals(text(R.string.bbs_backup_input_content_min), ShadowToast.getTextOfLatestToast());
		write(post, "标题", new String(new char[301]).replace('\0', '字'));
		assertEquals(text(R.string.bbs_Post_many_content), ShadowToast.getTextOfLatestToast());

		// Valid fields while logged out give the not-logged-in toast and open LoginAct instead of
		// sending.
		write(post, "标题", "足够长的内容了");
		assertEquals("用户没有登录，请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginAct.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void textPostGoesToTheForumChosenOnTheChoiceScreen() {
		logInApp(user);
		PostActivity post = open();
		// The choice button starts the plate screen. Its intent is captured to build that screen
		// and later to route the result back with the same request.
		post.findViewById(R.id.choise_plate).performClick();
		Intent choose = shadowOf(post).getNextStartedActivity();
		ChoiesPlateAct plates = Robolectric.buildActivity(ChoiesPlateAct.class, choose).setup().get();
		ExpandableListView list = plates.findViewById(R.id.Plate_exp);
		// The plate list has no adapter until its data loads, so the test waits before expanding
		// group 1.
		waitUntil(() -> list.getExpandableListAdapter() != null);
		list.expandGroup(1);
		// Group 1, child 0 is converted to a flat position and clicked; that pick sets RESULT_OK
		// and titles the post screen "造价工程师", which the final checks show is forum 21.
		list.performItemClick(new View(plates),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(plates).getResultCode());
		shadowOf(post).receiveResult(choose, Activity.RESULT_OK, shadowOf(plates).getResultIntent());
		assertEquals("造价工程师", ((TextView) post.findViewById(R.id.titleTextView)).getText().toString());

		write(post, "第一帖", "这是我的第一个帖子");
		waitForToast("发帖成功");
		assertTrue(post.isFinishing());
		// The topic lands in forum 21, and forum 11, the one the screen was opened with, stays
		// empty.
		assertEquals("第一帖", topicsOf(21).get(0).getTopicTitle());
		assertTrue(topicsOf(11).isEmpty());
	}

	@Test
	public void pictureFromTheGalleryIsUploadedAndPostedAsAnImgTag() throws Exception {
		logInApp(user);
		PostActivity post = open();
		File picture = new File(app.getCacheDir(), "gallery.png");
		// Copies the launcher icon so the screen gets real PNG bytes to show and upload.
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		post.findViewById(R.id.bbs_post_choice).performClick();
		Intent gallery = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery result carries a file Uri, and the screen must then show its preview.
		shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(View.VISIBLE, post.findViewById(R.id.bbs_post_photo).getVisibility());

		post.findViewById(R.id.bbs_post_photo).performClick();
		// Tapping the preview opens DrawActivity with a "path" extra naming a non-empty image
		// file.
		Intent crop = shadowOf(post).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), crop.getComponent().getClassName());
		assertTrue(new File(crop.getStringExtra("path")).length() > 0);

		write(post, "有图", "请看这张图片");
		waitForToast("发帖成功");
		// The body is the text followed by an img tag pointing into the test server's files
		// folder, and the file named after the last slash must exist there with content.
		String content = contentOf(topicsOf(11).get(0).getTopicId());
		assertTrue(content, content.startsWith("请看这张图片<img src=\"http://127.0.0.1:18090/files/img"));
		// The url is cut from the first double quote to the quote before " border", so the tag
		// must keep src first and border right after it.
		String url = content.substring(content.indexOf('"') + 1, content.indexOf("\" border"));
		assertTrue(new File(server.filesDir, url.substring(url.lastIndexOf('/') + 1)).length() > 0);
	}

	/** The device's media provider, which hands the camera a content Uri for the app's file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Returns a fixed content Uri under EXTRA_STREAM, whatever method is named.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return out;
		}

		/**
		 * The remaining overrides return true, null or 0.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void cameraPictureIsCopiedAndItsTemporaryFileRemoved() throws Exception {
		// Registers the provider under MediaStore's authority so the screen's request for a
		// capture Uri reaches it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Intent intent = new Intent(app, PostActivity.class).putExtra("forumid", 11).putExtra("forumtitle", "一级建造师");
		ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, intent).setup();
		controller.get().findViewById(R.id.bbs_post_photograph).performClick();
		Intent camera = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Reads the capture Uri the screen keeps privately and writes a picture at its path, as a
		// camera would.
		File shot = new File(((Uri) field(controller.get(), "mImageCaptureUri")).getPath());
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// the system may recreate the screen while the camera is in front
		PostActivity post = controller.recreate().get();
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
		// Once the result is handled, the temporary shot file is deleted and the delete button
		// appears; clicking it hides the preview.
		assertFalse(shot.exists());
		assertEquals(View.VISIBLE, post.findViewById(R.id.delPic).getVisibility());

		post.findViewById(R.id.delPic).performClick();
		assertEquals(View.GONE, post.findViewById(R.id.bbs_post_photo).getVisibility());
	}
}
