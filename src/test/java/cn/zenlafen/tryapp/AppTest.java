/*
 * Base class for the app's Robolectric tests: it makes sure the backend is running before each
 * test and offers helpers that drive screens as a user and the system would. The app's worker
 * threads post results to the main looper, so await() idles that looper over and over while
 * polling a condition, and advance() moves the looper's clock for delayed work. Screens are opened
 * through the manifest's intent resolution, which checks routing along the way. Accounts are
 * created and queried directly over HTTP through PostForInfo and the same string resources the
 * screens use.
 */
package cn.zenlafen.tryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.TryServer;
import cn.zenlafen.utils.PostForInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the backend replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startBackend() {
		TryServer.ensureStarted();
	}

	/** Lets the app's worker threads answer: runs the main looper until the condition holds. */
	static void await(BooleanSupplier condition) {
		// Polls up to 500 times with 20 ms sleeps, about ten seconds plus idle time, before
		// failing.
		for (int i = 0; i < 500; i++) {
			// Idling first runs posted messages, such as a handler's result, before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** Advances the app's clock, running what falls due (timers of the wheels, delayed posts). */
	static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	static String url(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	/** Registers a fresh account on the backend and returns {user name, password, user_id}. */
	static String[] newUser() throws Exception {
		// A random 8-character suffix gives each call a new account name, so tests do not collide
		// on names already taken.
		String name = "t" + UUID.randomUUID().toString().substring(0, 8);
		JSONObject reg = new JSONObject().put("username", name).put("password", "pw").put("nick", "N" + name)
				.put("gender", "m");
		JSONObject answer = PostForInfo.getJSONData(url(R.string.reg), reg.toString(), "post");
		// Throws if registration failed, since the answer is then null or lacks user_id.
		return new String[] { name, "pw", answer.getString("user_id") };
	}

	/** Logs a fresh account in as the app holds it after login, and returns its user_id. */
	static String loggedIn() throws Exception {
		String id = newUser()[2];
		// Sets the openid on the application object, which the pay screen reads when building its
		// request.
		app().setOpenid(id);
		return id;
	}

	/** Asks the backend a query string resource, as the screens do. */
	static JSONObject ask(int res, String query) throws Exception {
		// Like the screens, it appends the query to the resource URL and posts with an empty body.
		HttpURLConnection c = (HttpURLConnection) new URL(url(res) + query).openConnection();
		c.setRequestMethod("POST");
		return new JSONObject(PostForInfo.getByIs(c.getInputStream()).toString());
	}

	static int points(String openid) throws Exception {
		JSONObject info = ask(R.string.user_info, "openid=" + openid);
		// A user's points are score plus daily_score from the user info reply.
		return info.getInt("score") + info.getInt("daily_score");
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		// setup() takes the activity through create, start, postCreate, resume and visible.
		return c.setup().get();
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Starts the app as the launcher does, from the manifest's launcher activity. */
	static LoginNewActivity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return open(LoginNewActivity.class, intent);
	}

	/** Opens an intent with the screen the manifest routes it to. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails unless the manifest resolves the intent to exactly this class.
		assertEquals(type.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return start(type, intent);
	}

	/** The screen that the activity opened next, started from that intent as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Reading the next started intent consumes it, so each call sees the one after.
		return open(type, shadowOf(from).getNextStartedActivity());
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	/** Taps the view that shows this word, as a user finds a button. */
	static void tap(Activity a, String word) {
		View v = find(a.getWindow().getDecorView(), word);
		assertTrue(word, v != null && v.performClick());
	}

	private static View find(View v, String word) {
		// Matches only clickable TextViews, Buttons included, whose text equals the word; the
		// search is depth first, so the first match in view order wins.
		if (v instanceof TextView && v.isClickable() && word.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), word);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
