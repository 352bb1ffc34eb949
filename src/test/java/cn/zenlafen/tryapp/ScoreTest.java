/*
 * Drives the score screen and the flows it opens: the score display counting up, the avatar path
 * from camera through crop to upload, buying points through PayActivity with a settable billing
 * answer, the beg share link, and logout. Activity controllers are kept wherever a test must pause
 * and resume a screen. follow() starts the activity an intent names and checks that it is the
 * expected class. BillingClient's paid answer is static, so unpaid() resets it after every test to
 * keep later tests from paying.
 */
package cn.zenlafen.tryapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import billing.BillingClient;
import cn.zenlafen.pay.PayActivity;
import cn.zenlafen.utils.PostForInfo;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import so.udl.cropimage.CropImageActivity;

/** My score, change avatar, buy points, beg for points, logout. */
public class ScoreTest extends AppTest {

	@After
	public void unpaid() {
		BillingClient.setAnswerPaid(false);
	}

	/** MyScoreActivity as the main tab starts it, recording each score it shows. */
	private static ActivityController<MyScoreActivity> myScore(List<String> shown) {
		// Only created at first, so a watcher can be attached to the score text before start and
		// resume load it and count it up; otherwise the first values would be missed.
		ActivityController<MyScoreActivity> c = Robolectric.buildActivity(MyScoreActivity.class).create();
		((TextView) c.get().findViewById(R.id.tv_my_score_score)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
			public void onTextChanged(CharSequence s, int a, int b, int n) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		c.start().resume().visible();
		// 200 is a new account's starting balance, so reaching it means the count has finished.
		await(() -> "200".equals(text(c.get(), R.id.tv_my_score_score)));
		return c;
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("login_info", Context.MODE_PRIVATE);
	}

	private static <T extends Activity> ActivityController<T> follow(Intent intent, Class<T> type) {
		// Unlike open() in AppTest, this checks the explicit component already in the intent
		// instead of resolving through the manifest.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static Bitmap shown(Activity a, int id) {
		// Returns the bitmap the ImageView shows; the cast fails if the drawable is not a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void myScoreShowsNickRoundAvatarAndCountsThePointsUpFromZero() throws Exception {
		String id = loggedIn();
		List<String> shown = new ArrayList<>();
		MyScoreActivity score = myScore(shown).get();
		assertEquals(ask(R.string.user_info, "openid=" + id).getString("nick"), text(score, R.id.tv_my_score_nick));
		// The avatar is shown as a 200 px wide bitmap.
		assertEquals(200, shown(score, R.id.iv_my_score_head).getWidth());
		// The count starts at 0 and never goes down across more than ten updates on its way to
		// 200.
		assertEquals("0", shown.get(0));
		assertTrue(shown.size() > 10);
		for (int i = 1; i < shown.size(); i++)
			assertTrue(Integer.parseInt(shown.get(i)) >= Integer.parseInt(shown.get(i - 1)));
	}

	@Test
	public void cameraPhotoIsRotatedCroppedUploadedAndShownAsTheNewAvatar() throws Exception {
		String id = loggedIn();
		ActivityController<MyScoreActivity> scoreC = myScore(new ArrayList<>());
		MyScoreActivity score = scoreC.get();
		click(score, R.id.iv_my_score_head);
		ActivityController<ChangeHeadActivity> changeC = follow(shadowOf(score).getNextStartedActivity(),
				ChangeHeadActivity.class);
		ChangeHeadActivity change = changeC.get();
		// A user without an avatar reaches the change screen with an empty pic_url.
		assertEquals("", change.getIntent().getStringExtra("pic_url"));
		tap(change, "选择图片");
		// Paused as the system would when another screen covers it, so the later resume shows the
		// chosen image.
		changeC.pause();
		GetImageActivity get = follow(shadowOf(change).getNextStartedActivity(), GetImageActivity.class).get();

		// External storage must be mounted for the camera result to be kept; the next test shows
		// the refusal otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(get, "拍照");
		Intent camera = shadowOf(get).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		// The camera returns a 60x40 bitmap in the data extra, and the picker passes it on to the
		// crop screen as a path.
		shadowOf(get).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Intent toCrop = shadowOf(get).getNextStartedActivityForResult().intent;
		CropImageActivity crop = follow(toCrop, CropImageActivity.class).get();
		assertEquals(60, shown(crop, R.id.gl_modify_avatar_image).getWidth());
		tap(crop, "右转");
		// A right turn gives 40x60; two left turns then leave the image one turn left of the
		// original, 40 wide again.
		assertEquals(40, shown(crop, R.id.gl_modify_avatar_image).getWidth());
		assertEquals(60, shown(crop, R.id.gl_modify_avatar_image).getHeight());
		tap(crop, "左转");
		tap(crop, "左转");
		assertEquals(40, shown(crop, R.id.gl_modify_avatar_image).getWidth());
		tap(crop, "保存");
		await(crop::isFinishing);
		ShadowActivity cropped = shadowOf(crop);
		assertEquals(Activity.RESULT_OK, cropped.getResultCode());
		String path = cropped.getResultIntent().getStringExtra("path");
		// The crop writes a new file instead of overwriting its input.
		assertFalse(path.equals(toCrop.getStringExtra("path")));
		Bitmap square = BitmapFactory.decodeFile(path);
		// Cropping 40x60 to its centred square gives 40x40.
		assertEquals(40, square.getWidth());
		assertEquals(40, square.getHeight());

		// Handing the crop result back makes GetImageActivity store the path and finish.
		shadowOf(get).receiveResult(toCrop, Activity.RESULT_OK, cropped.getResultIntent());
		assertTrue(get.isFinishing());
		assertEquals(path, app().getImgpath());
		changeC.resume();
		// On resume the change screen shows the stored path; the shown bitmap's description
		// records it as a file: source.
		assertTrue(shadowOf(shown(change, R.id.iv_change_head)).getDescription().contains("file:" + path));

		tap(change, "提交");
		await(change::isFinishing);
		assertEquals("更换成功", ShadowToast.getTextOfLatestToast());
		assertEquals(id, app().getOpenid());
		// A successful upload clears the stored path and leaves the user logged in.
		assertEquals("", app().getImgpath());
		String head = ask(R.string.user_info, "openid=" + id).getString("head");
		// The stored head URL must lie under the upload directory, found by replacing the
		// upload_pic segment of the upload URL with "upload/".
		assertTrue(head, head.startsWith(url(R.string.upload_pic).replace("upload_pic", "upload/")));

		// Pause and resume make the score screen load the new avatar, and the file it shows must
		// match the cropped JPEG byte for byte.
		scoreC.pause().resume();
		await(() -> shadowOf(shown(score, R.id.iv_my_score_head)).getDescription().contains("file:"));
		// Takes the path between "file:" and the end of that line of the description.
		String file = shadowOf(shown(score, R.id.iv_my_score_head)).getDescription().split("file:")[1].split("\n")[0];
		assertArrayEquals(Files.readAllBytes(Paths.get(path)), Files.readAllBytes(Paths.get(file)));
		// Waits for the score to settle at 200 again before the test ends.
		await(() -> "200".equals(text(score, R.id.tv_my_score_score)));
	}

	@Test
	public void avatarChoiceChecksStorageCancelAndEmptyCommit() throws Exception {
		loggedIn();
		ChangeHeadActivity change = start(ChangeHeadActivity.class);
		tap(change, "提交");
		// Submitting without a chosen image is refused without leaving the screen.
		awaitToast("请选择头像");
		assertFalse(change.isFinishing());
		app().setImgpath(java.io.File.createTempFile("empty", ".jpg").getPath()); // the server refuses it
		tap(change, "提交");
		awaitToast("图片上传失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		app().setImgpath("");

		GetImageActivity get = start(GetImageActivity.class);
		// Storage starts out removed here, so the camera result is refused with a toast and no
		// crop screen opens.
		assertEquals(Environment.MEDIA_REMOVED, Environment.getExternalStorageState());
		tap(get, "拍照");
		Intent camera = shadowOf(get).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		shadowOf(get).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		awaitToast("sd卡不可用");
		assertNull(shadowOf(get).getNextStartedActivityForResult());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(get).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Intent toCrop = shadowOf(get).getNextStartedActivityForResult().intent;
		CropImageActivity crop = start(CropImageActivity.class, toCrop);
		tap(crop, "取消");
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		// A cancelled crop leaves the picker open for another choice.
		shadowOf(get).receiveResult(toCrop, Activity.RESULT_CANCELED, null);
		assertFalse(get.isFinishing());

		tap(get, "从相册选择");
		Intent album = shadowOf(get).getNextStartedActivityForResult().intent;
		// A content URI that the provider cannot map to a file path is rejected.
		shadowOf(get).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		awaitToast("请选择其他头像"); // a provider with no file path for the image
		assertNull(shadowOf(get).getNextStartedActivityForResult());
		assertFalse(get.isFinishing());
	}

	@Test
	public void buyingPointsCreditsOnlyAPaidOrder() throws Exception {
		String id = loggedIn();
		MyScoreActivity score = myScore(new ArrayList<>()).get();
		tap(score, "购买积分");
		ProductActivity products = next(score, ProductActivity.class);
		ListView list = (ListView) products.findViewById(R.id.lv_product);
		// The product list loads from the server; waits until its three rows exist.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		String[][] rows = { { "60", "￥6.00" }, { "150", "￥12.00" }, { "400", "￥30.00" } };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.tv_product_adapter_score)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.tv_product_adapter_price)).getText().toString());
		}
		// Clicking the second row opens payment for 150 points at 12.00.
		assertTrue(list.getAdapter().getView(1, null, list).performClick());
		PayActivity pay = next(products, PayActivity.class);
		assertEquals("150积分", text(pay, R.id.product_subject));
		assertEquals("￥12.00", text(pay, R.id.product_price));

		tap(pay, "支付");
		// With billing answering unpaid, no order is sent and the balance stays at 200.
		awaitToast("支付未完成");
		assertFalse(pay.isFinishing());
		assertEquals(200, points(id));

		// A second tap on the same screen now pays, so the buy request credits 150, giving 200 +
		// 150 = 350, and the screen finishes.
		BillingClient.setAnswerPaid(true);
		tap(pay, "支付");
		awaitToast("购买成功");
		assertTrue(pay.isFinishing());
		assertEquals(350, points(id));
	}

	@Test
	public void begSharesALinkWithOneDigitAroundTheOpenidAndTheEncodedNick() throws Exception {
		// A nick containing a space checks that the link carries it form-encoded, as URLEncoder
		// produces it.
		String nick = "小 明";
		JSONObject reg = new JSONObject().put("username", "b" + System.nanoTime()).put("password", "pw")
				.put("nick", nick).put("gender", "f");
		String id = PostForInfo.getJSONData(url(R.string.reg), reg.toString(), "post").getString("user_id");
		app().setOpenid(id);
		MyScoreActivity score = myScore(new ArrayList<>()).get();
		// The shared text may start with anything before a space; the link must wrap the openid
		// between two digits from 1 to 9 and end with the encoded nick.
		Pattern link = Pattern.compile(".* http://203\\.0\\.113\\.10/try/\\?begid=[1-9]" + Pattern.quote(id)
				+ "[1-9]&begName=" + Pattern.quote(URLEncoder.encode(nick, "UTF-8")));
		// Repeats the share 30 times, so a wrapping digit outside 1 to 9 on any single share fails
		// the test.
		for (int i = 0; i < 30; i++) {
			tap(score, "求积分");
			// Sharing goes through a chooser that wraps an ACTION_SEND text intent.
			Intent chooser = shadowOf(score).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			String text = send.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, link.matcher(text).matches());
		}
	}

	@Test
	public void begBeforeTheUserInfoHasLoadedAsksToRetry() {
		// An openid the backend does not know makes the user info load fail.
		app().setOpenid("nobody");
		MyScoreActivity score = Robolectric.buildActivity(MyScoreActivity.class).setup().get();
		awaitToast("获取列表失败");
		tap(score, "求积分");
		// With no user info loaded, the beg button stops with a network toast and starts nothing.
		awaitToast("请检查网络连接");
		assertNull(shadowOf(score).getNextStartedActivity());
	}

	@Test
	public void logoutAsksFirstThenClearsTheSessionAndOpensTheLoginScreen() throws Exception {
		String id = loggedIn();
		// Seeds a stored session with a token and an expiry an hour ahead, so logout has something
		// to clear.
		prefs().edit().putString("openid", id).putString("access_token", "T")
				.putLong("expires_in", System.currentTimeMillis() + 3600000).commit();
		MyScoreActivity score = myScore(new ArrayList<>()).get();
		tap(score, "退出登录");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels: the openid in memory and in preferences stays, and so does
		// the screen.
		assertTrue(ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
		// Idling lets the dialog's click handling run on the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, app().getOpenid());
		assertEquals(id, prefs().getString("openid", ""));
		assertEquals("T", prefs().getString("access_token", ""));
		assertFalse(score.isFinishing());

		tap(score, "退出登录");
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming clears the openid, the token and the expiry (to 0), finishes the score screen
		// and opens the login screen through the manifest.
		assertEquals("", app().getOpenid());
		assertEquals("", prefs().getString("openid", "x"));
		assertEquals("", prefs().getString("access_token", "x"));
		assertEquals(0, prefs().getLong("expires_in", 1));
		assertTrue(score.isFinishing());
		LoginNewActivity login = next(score, LoginNewActivity.class);
		assertFalse(login.isFinishing());
	}
}
