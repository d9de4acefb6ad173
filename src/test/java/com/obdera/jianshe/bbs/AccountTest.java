/*
 * Robolectric tests that drive the register and login screens by filling their EditTexts and
 * clicking OK, against the stub server AppTestBase starts. Input checks made before any request
 * are read at once from the latest toast. Server-backed outcomes are awaited with waitForToast.
 * The login test also checks app fields, the user-info preference, the account table and the
 * encrypted password in jsBbs.db, then restarts the app to see the login restored.
 */
package com.obdera.jianshe.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obdera.jianshe.bbs.db.DbHelper;
import com.obdera.jianshe.bbs.helper.Preference;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/**
	 * Builds and sets up a fresh LoginAct each call, then taps OK. It returns as soon as the click
	 * is handled, so results that depend on the server must be waited for.
	 */
	private static LoginAct login(String name, String password) {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) login.findViewById(R.id.login_edit_user)).setText(name);
		((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
		login.findViewById(R.id.login_btn_ok).performClick();
		return login;
	}

	/**
	 * Same as login, for the registration screen with name, password and confirmation.
	 */
	private static RegisterAct register(String name, String password, String again) {
		RegisterAct register = Robolectric.buildActivity(RegisterAct.class).setup().get();
		((EditText) register.findViewById(R.id.register_edit_code)).setText(name);
		((EditText) register.findViewById(R.id.register_edit_password)).setText(password);
		((EditText) register.findViewById(R.id.register_edit_pw_ensure)).setText(again);
		register.findViewById(R.id.register_btn_ok).performClick();
		return register;
	}

	@Test
	public void registerChecksItsFieldsAndRefusesTakenOrIllegalNames() {
		// Checked in this order: name, password, confirmation, then whether the two passwords
		// match. Each check fails before any request, so the toast can be read without waiting.
		register("", "pw", "pw");
		assertEquals(text(R.string.bbs_code_input), ShadowToast.getTextOfLatestToast());
		register("sunqi", "", "");
		assertEquals(text(R.string.bbs_pw_input), ShadowToast.getTextOfLatestToast());
		register("sunqi", "pw", "");
		assertEquals(text(R.string.bbs_pwensure_input), ShadowToast.getTextOfLatestToast());
		register("sunqi", "pw1", "pw2");
		assertEquals(text(R.string.bbs_psw_error), ShadowToast.getTextOfLatestToast());

		// A successful registration finishes the screen. Registering the same name again fails and
		// leaves the screen open.
		RegisterAct done = register("sunqi", "pw1", "pw1");
		waitForToast(text(R.string.bbs_register_sucess));
		assertTrue(done.isFinishing());
		RegisterAct taken = register("sunqi", "other", "other");
		waitForToast("用户名已存在");
		assertFalse(taken.isFinishing());
		// A one-character name is refused with the illegal-name message.
		register("x", "pw1", "pw1");
		waitForToast("用戶名非法");
	}

	@Test
	public void loginKeepsTheUserAndRestoresItAtTheNextStart() throws Exception {
		// Registers the member on the server through the service, bypassing the UI; user[1] is the
		// uid looked up from the profile.
		String[] user = registerAndLogin("zhouba", "right-pw");
		// Fixes the Android id LoginAct will read, so the AES key checked below can be derived
		// here.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		LoginAct login = login("", "x");
		assertEquals(text(R.string.bbs_code_input), ShadowToast.getTextOfLatestToast());
		login = login("zhouba", "");
		assertEquals(text(R.string.bbs_pw_input), ShadowToast.getTextOfLatestToast());
		login("zhouba", "wrong-pw");
		waitForToast(text(R.string.bbs_login_fail));
		// A failed login leaves the app logged out.
		assertFalse(app.getLogin());

		login = login("zhouba", "right-pw");
		waitForToast(text(R.string.bbs_login_sucess));
		assertTrue(login.isFinishing());
		assertTrue(app.getLogin());
		assertEquals(user[1], app.getUid());
		// The stored user info is sid, uid and name joined by commas.
		assertEquals(app.getSid() + "," + user[1] + ",zhouba", Preference.getInstance().getUserInfo());
		// The account table now holds the name, which the recent-users popup reads.
		assertEquals("zhouba", DbHelper.getUserAccount().get(0));
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("jsBbs.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("select psw from USER", null)) {
			c.moveToFirst();
			// The column must not hold the plain password.
			assertNotEquals("right-pw", c.getString(0));
			// kept under this device's Android id
			byte[] stored = Base64.decode(c.getString(0), Base64.NO_WRAP);
			// The stored value is Base64 of a 16-byte IV followed by AES-CBC ciphertext. The key
			// is the 16-byte MD5 of the Android id, which makes it an AES-128 key.
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
					.digest("9774d56d682e549c".getBytes("UTF-8")), "AES"), new IvParameterSpec(stored, 0, 16));
			assertEquals("right-pw", new String(aes.doFinal(stored, 16, stored.length - 16), "UTF-8"));
		}

		// Clears the statics and reruns onCreate, as a new process would, so the login must come
		// back from stored data alone.
		restartApp();
		assertTrue(app.getLogin());
		assertEquals(user[1], app.getUid());
		assertEquals("zhouba", app.getName());
	}

	@Test
	public void recentUsersPopUpAndFillTheName() {
		// With no saved account yet, the recent-users button only toasts that there is no history.
		LoginAct first = Robolectric.buildActivity(LoginAct.class).setup().get();
		first.findViewById(R.id.login_moreUser).performClick();
		assertEquals("暂时还没有登录记录", ShadowToast.getTextOfLatestToast());

		// Logging in through LoginAct, not just through the service, is what saves the name for
		// the popup.
		registerAndLogin("wujiu", "pw");
		login("wujiu", "pw");
		waitForToast(text(R.string.bbs_login_sucess));
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		login.findViewById(R.id.login_moreUser).performClick();
		// The popup is attached through the application, so it is fetched from the application's
		// shadow.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView names = popup.getContentView().findViewById(R.id.popListView);
		// Clicking row 0 must fill the name field and close the popup.
		names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
		assertEquals("wujiu", ((EditText) login.findViewById(R.id.login_edit_user)).getText().toString());
		assertFalse(popup.isShowing());
	}
}
