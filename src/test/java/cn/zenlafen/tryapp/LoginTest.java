/*
 * Tests sign-in and registration end to end against the backend: the first-launch agreement and
 * saved credentials, password login, field checks, registration with an avatar, third-party login
 * remembered across launches, and a points gift opened from a beg link. Each test makes its own
 * users with newUser(). It checks both the screens (toasts, finishing, the next started activity)
 * and the backend state through ask() and points(). Launches share the login_info preferences, so
 * several tests first consume the agreement intent that a first launch starts before checking the
 * next one.
 */
package cn.zenlafen.tryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch, password login, register, agreement, QQ login, gift from a beg link. */
public class LoginTest extends AppTest {

	/**
	 * login_info is the preference file the login screen reads and writes; tests seed and inspect
	 * it directly.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("login_info", Context.MODE_PRIVATE);
	}

	@Test
	public void firstLaunchOpensAgreementOnceAndLaterFillsSavedAccount() {
		LoginNewActivity login = launch();
		AgreementActivity agreement = next(login, AgreementActivity.class);
		tap(agreement, "返回");
		assertTrue(agreement.isFinishing());
		// Leaving the agreement records that the first launch is over, so later launches do not
		// open it again.
		assertFalse(prefs().getBoolean("first_time", true));

		prefs().edit().putString("username", "13800000000").putString("password", "secret").commit();
		login = launch();
		// No agreement this time, and the saved username and password fill the fields.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("13800000000", text(login, R.id.et_login_username));
		assertEquals("secret", text(login, R.id.et_login_password));
	}

	@Test
	public void passwordLoginOpensMainWithTheUsersOpenid() throws Exception {
		String[] user = newUser();
		LoginNewActivity login = launch();
		// Drains the agreement intent so the next started activity checked below is the one the
		// login opens.
		shadowOf(login).getNextStartedActivity();
		type(login, R.id.et_login_username, user[0]);
		type(login, R.id.et_login_password, user[1]);
		tap(login, "登录");
		// Login runs off the main thread; await keeps idling the looper until the screen finishes.
		await(login::isFinishing);
		assertEquals(user[2], app().getOpenid());
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordLoginChecksItsFields() throws Exception {
		LoginNewActivity login = launch();
		type(login, R.id.et_login_username, "");
		tap(login, "登录");
		awaitToast("用户名不能为空");
		type(login, R.id.et_login_username, newUser()[0]);
		type(login, R.id.et_login_password, "");
		tap(login, "登录");
		awaitToast("密码不能为空");
		type(login, R.id.et_login_password, "wrong");
		tap(login, "登录");
		// An existing name with a wrong password is refused by the server, and the screen stays
		// open.
		awaitToast("登录名或密码错误");
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerWithAvatarReturnsTheNewUserToTheLoginScreen() throws Exception {
		LoginNewActivity login = launch();
		shadowOf(login).getNextStartedActivity(); // the agreement of the first launch
		tap(login, "注册");
		// Registration is started for a result; the intent is kept to hand that result back to the
		// login screen later.
		Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity register = start(RegisterActivity.class, toRegister);
		String name = "r" + System.nanoTime();
		type(register, R.id.et_register_username, name);
		type(register, R.id.et_register_password, "pw");
		type(register, R.id.et_register_confirm, "pw");
		type(register, R.id.et_register_nick, "小红");
		click(register, R.id.iv_register_gender_f);
		// This view toggles agreement consent; without it, registration stops at the agreement
		// toast, as the next test shows.
		click(register, R.id.iv_register_choose);
		java.io.File avatar = java.io.File.createTempFile("avatar", ".png");
		// A small non-empty file is accepted as the avatar, while an empty one is refused in the
		// next test.
		java.nio.file.Files.write(avatar.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		app().setImgpath(avatar.getPath());
		click(register, R.id.btn_register_register);
		await(register::isFinishing);
		assertEquals(name, prefs().getString("username", ""));
		// A successful registration clears the stored image path.
		assertEquals("", app().getImgpath());

		Intent result = shadowOf(register).getResultIntent();
		// Delivers the register result to the login screen by hand; the login then takes the new
		// user's id as openid and finishes.
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, result);
		String id = result.getStringExtra("user_id");
		assertEquals(id, app().getOpenid());
		assertTrue(login.isFinishing());
		assertTrue(ask(R.string.user_info, "openid=" + id).getString("head").contains("/try/upload/"));
		assertEquals("小红", ask(R.string.user_info, "openid=" + id).getString("nick"));
	}

	@Test
	public void registerChecksEachFieldAndTakenNames() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		// Each row is username, password, nick, confirm and the expected toast; each row fills one
		// more field, so the checks run in the order username, password, nick, confirm present,
		// confirm matching, agreement.
		String[][] steps = { { "", "", "", "", "手机号不能为空" }, { "a", "", "", "", "密码不能为空" },
				{ "a", "p", "", "", "昵称不能为空" }, { "a", "p", "n", "", "请输入确认密码" },
				{ "a", "p", "n", "q", "确认密码错误" }, { newUser()[0], "p", "n", "p", "请阅读并同意《用户使用协议》" } };
		for (String[] s : steps) {
			type(register, R.id.et_register_username, s[0]);
			type(register, R.id.et_register_password, s[1]);
			type(register, R.id.et_register_nick, s[2]);
			type(register, R.id.et_register_confirm, s[3]);
			click(register, R.id.btn_register_register);
			awaitToast(s[4]);
		}
		click(register, R.id.iv_register_choose);
		click(register, R.id.btn_register_register);
		awaitToast("用户名已存在");
		assertFalse(register.isFinishing());

		app().setImgpath(java.io.File.createTempFile("empty", ".jpg").getPath()); // the server refuses it
		click(register, R.id.btn_register_register);
		awaitToast("图片上传失败");
		// After the upload failure, the progress dialog must already be dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Reset so the shared application state does not leak into other tests.
		app().setImgpath("");
	}

	@Test
	public void agreementOpensFromRegister() {
		RegisterActivity register = start(RegisterActivity.class);
		tap(register, "《用户使用协议》");
		AgreementActivity agreement = next(register, AgreementActivity.class);
		tap(agreement, "返回");
		assertTrue(agreement.isFinishing());
	}

	@Test
	public void qqLoginPostsUserInfoAndIsRememberedForTheNextLaunch() throws Exception {
		LoginNewActivity login = launch();
		shadowOf(login).getNextStartedActivity();
		tap(login, "QQ登录");
		await(login::isFinishing);
		String openid = app().getOpenid();
		// Third-party login yields an openid of 32 characters.
		assertEquals(32, openid.length());
		assertEquals(openid, prefs().getString("openid", ""));
		// expires_in is stored as an absolute time in milliseconds and must lie in the future.
		assertTrue(prefs().getLong("expires_in", 0) > System.currentTimeMillis());
		assertTrue(ask(R.string.user_info, "openid=" + openid).getString("nick").startsWith("QQ用户"));

		// Clearing the openid in memory shows that the next launch signs in from the stored
		// preferences alone and goes straight to the main screen.
		app().setOpenid("");
		login = launch();
		assertTrue(login.isFinishing());
		assertEquals(openid, app().getOpenid());
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void olderQqScreenSignsInToo() {
		LoginActivity login = start(LoginActivity.class);
		shadowOf(login).getNextStartedActivity();
		tap(login, "QQ登录");
		await(login::isFinishing);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void begLinkLeadsToAGiftOfAHundredPoints() throws Exception {
		String[] giver = newUser();
		String begger = newUser()[2];
		// begid carries the user id with one digit added on each side, which the app strips: the
		// gift lands on begger's account. begName arrives URL-encoded and is shown decoded.
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://203.0.113.10/try/?begid=4" + begger + "7&begName=%E5%B0%8F%E6%98%8E"));
		LoginNewActivity login = open(LoginNewActivity.class, link);
		shadowOf(login).getNextStartedActivity();
		type(login, R.id.et_login_username, giver[0]);
		type(login, R.id.et_login_password, giver[1]);
		tap(login, "登录");
		await(login::isFinishing);
		GiftActivity gift = next(login, GiftActivity.class);
		assertEquals("赠送给 小明 100积分吗？", text(gift, R.id.tv_gift_content));
		tap(gift, "赠送");
		awaitToast("赠送成功");
		assertTrue(gift.isFinishing());
		// Every new account starts with 200 points and the gift moves 100, so 200 + 100 = 300 and
		// 200 − 100 = 100.
		assertEquals(300, points(begger));
		assertEquals(100, points(giver[2]));

		// The giver, now at 100 points, is refused a second 100-point gift.
		gift = start(GiftActivity.class, new Intent().putExtra("begid", begger).putExtra("begName", "小明"));
		tap(gift, "赠送");
		awaitToast("积分不足");
		// A gift to one's own id is refused with its own message.
		gift = start(GiftActivity.class, new Intent().putExtra("begid", giver[2]).putExtra("begName", "我"));
		tap(gift, "赠送");
		awaitToast("无法赠送给自己");
	}
}
