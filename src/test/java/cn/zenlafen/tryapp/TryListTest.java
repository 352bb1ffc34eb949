/*
 * Covers MainActivity's tab bar and back-to-exit, DailyTryActivity's location-gated list with
 * paging and pull-to-refresh, and ActivityDetailActivity through to the slot machine intent. The
 * location is set by giving the shadow LocationManager a last known network location before the
 * screen starts. With that, the list loads for the Hangzhou point and not for the Shanghai one.
 * Touch gestures are built with MotionEvent.obtain and dispatched straight to the
 * PullToRefreshView. The back-press test sleeps, because the app times presses by the wall clock.
 */
package cn.zenlafen.tryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenlafen.utils.PullToRefreshView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main tabs, daily try list, activity detail. */
public class TryListTest extends AppTest {

	/**
	 * Latitude and longitude pairs, at index 0 and 1, as dailyTryAt reads them.
	 */
	static final double[] HANGZHOU = { 30.25, 120.15 }, SHANGHAI = { 31.23, 121.47 };

	/**
	 * Parallel tab tables indexed 0 to 2 in tab order: the tab tag, the bar to click, its icon and
	 * label, and the lit and unlit drawables.
	 */
	static final String[] TAG = { "try", "score", "certificate" };
	static final int[] BAR = { R.id.rl_main_try, R.id.rl_main_score, R.id.rl_main_certificate };
	static final int[] ICON = { R.id.iv_main_tab_try, R.id.iv_main_tab_score, R.id.iv_main_tab_certificate };
	static final int[] LABEL = { R.id.tv_main_try, R.id.tv_main_score, R.id.tv_main_certificate };
	static final int[] ON = { R.drawable.icon_try_on, R.drawable.icon_score_on, R.drawable.icon_certificate_on };
	static final int[] OFF = { R.drawable.icon_try_off, R.drawable.icon_score_off, R.drawable.icon_certificate_off };

	/** The chosen tab shows, and only its icon and label are lit. */
	static void assertChosen(MainActivity main, int chosen) {
		assertEquals(TAG[chosen], main.getTabHost().getCurrentTabTag());
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) main.findViewById(ICON[i]);
			// Compares the resource each icon's drawable was created from; only the chosen index
			// may show its lit drawable.
			assertEquals((i == chosen ? ON : OFF)[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			// The chosen label must be dark pink and the others black.
			int colour = main.getResources().getColor(i == chosen ? R.color.dark_pink : R.color.black);
			assertEquals(colour, ((TextView) main.findViewById(LABEL[i])).getCurrentTextColor());
		}
	}

	static void pressBack(MainActivity main) {
		// Down then up make one full press of the back key.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void tabBarSwitchesTabsAndLightsTheChosenOne() {
		MainActivity main = start(MainActivity.class);
		assertChosen(main, 0);
		// The sequence chooses tab 2 twice in a row, so tapping the current tab must leave it
		// chosen and lit.
		for (int i : new int[] { 1, 2, 2, 0, 2 }) {
			click(main, BAR[i]);
			assertChosen(main, i);
		}
	}

	@Test
	public void backTwiceWithinOneAndAHalfSecondsLeaves() throws Exception {
		MainActivity main = start(MainActivity.class);
		pressBack(main);
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		// 1600 ms is past the 1.5 s window, so the next press counts as a first press again: it
		// shows the toast once more and does not finish.
		Thread.sleep(1600); // the app reads the wall clock
		pressBack(main);
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		// This press falls within the window after the previous one, so it closes the screen.
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	/** Starts the daily try screen with the device placed at that point. */
	static DailyTryActivity dailyTryAt(double[] point) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(point[0]);
		fix.setLongitude(point[1]);
		fix.setTime(System.currentTimeMillis());
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		return start(DailyTryActivity.class);
	}

	static int rows(DailyTryActivity a) {
		ListView list = (ListView) a.findViewById(R.id.lv_daily_try);
		// Subtracts the footer so that only activity rows count; with no adapter yet the count is
		// 0.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
	}

	/** Pulls the list down by that many pixels and lets go. */
	static void pull(DailyTryActivity a, int by) {
		PullToRefreshView prv = (PullToRefreshView) a.findViewById(R.id.prv_daily_try);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		// For by = 400 the finger goes 20, 220, 420 and lifts at 420; for by = 40 it goes 20, 40,
		// 60.
		float[] ys = { 20, 20 + by / 2, 20 + by, 20 + by };
		for (int i = 0; i < 4; i++)
			prv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
	}

	static View footer(DailyTryActivity a) {
		ListView list = (ListView) a.findViewById(R.id.lv_daily_try);
		// Scrolling to the last position and idling the main looper lays out the footer, so its
		// view can be found and clicked.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the footer row that holds tv_footview, which is the view that takes the click.
		return (View) a.findViewById(R.id.tv_footview).getParent();
	}

	@Test
	public void hangzhouListPagesByTwentyAndReloadsOnPullDown() throws Exception {
		String id = loggedIn();
		// One 10-point draw is made before the screen opens, so score and present show different
		// figures.
		ask(R.string.start_lottery, "openid=" + id + "&aid=3&cost=10"); // spends 10 of today's gift
		DailyTryActivity a = dailyTryAt(HANGZHOU);
		await(() -> rows(a) == 20 && text(a, R.id.tv_daily_try_score).length() > 0);
		JSONObject info = ask(R.string.user_info, "openid=" + id);
		assertEquals(info.getString("nick"), text(a, R.id.tv_daily_try_nick));
		// The draw came out of the present column, 100 down to 90, while the score stays at 100.
		assertEquals("100", text(a, R.id.tv_daily_try_score));
		assertEquals("90", text(a, R.id.tv_daily_try_present));
		assertEquals("加载更多..", text(a, R.id.tv_footview));

		assertTrue(footer(a).performClick());
		// Page two adds 4 rows, for 24 in all, and the footer then reports nothing more.
		await(() -> rows(a) == 24);
		assertEquals("没有了..", text(a, R.id.tv_footview));
		assertFalse(footer(a).isClickable());

		((ListView) a.findViewById(R.id.lv_daily_try)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Before the 400 px pull below, 40 px of travel moves the header only 20 px, short of its
		// height, so nothing refreshes; 400 px moves it 200 px, which triggers a refresh.
		pull(a, 40); // the header comes half the finger's way: short of its height, it springs back
		assertEquals("下拉刷新", text(a, R.id.pull_to_refresh_text));
		pull(a, 400);
		assertEquals("正在刷新…", text(a, R.id.pull_to_refresh_text));
		advance(200);
		await(() -> rows(a) == 20);
		assertEquals("下拉刷新", text(a, R.id.pull_to_refresh_text));
		assertEquals("加载更多..", text(a, R.id.tv_footview));
	}

	@Test
	public void outsideHangzhouNothingLoadsEvenOnPullDown() throws Exception {
		loggedIn();
		DailyTryActivity a = dailyTryAt(SHANGHAI);
		View loading = a.findViewById(R.id.pb_daily_try);
		// The spinner hiding marks that the city lookup has answered; only after that does the
		// pull test anything.
		await(() -> loading.getVisibility() == View.GONE); // the city has answered
		pull(a, 400);
		advance(200);
		// Even after the pull, the spinner stays hidden and no rows appear.
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(0, rows(a));
		assertEquals("下拉刷新", text(a, R.id.pull_to_refresh_text)); // the header does not stay on refreshing
	}

	@Test
	public void rowOpensItsDetailAndPlayOpensTheSlotMachine() throws Exception {
		loggedIn();
		DailyTryActivity a = dailyTryAt(HANGZHOU);
		await(() -> rows(a) == 20);
		// The first visible row is activity 1, whose detail and play intent are checked below.
		assertTrue(((ListView) a.findViewById(R.id.lv_daily_try)).getChildAt(0).performClick());
		ActivityDetailActivity d = next(a, ActivityDetailActivity.class);
		await(() -> text(d, R.id.tv_activity_detail_title).length() > 0);
		assertEquals("西湖龙井品茶", text(d, R.id.tv_activity_detail_title));
		assertEquals("10", text(d, R.id.tv_activity_detail_score));
		assertEquals("原价￥28", text(d, R.id.tv_activity_detail_price));
		assertEquals("西湖龙井品茶", text(d, R.id.tv_activity_detail_company));
		assertEquals("0571-88000001", text(d, R.id.tv_activity_detail_tel));
		assertEquals("杭州市西湖区龙井路7号", text(d, R.id.tv_activity_detail_addr));
		WebView web = (WebView) d.findViewById(R.id.wv_activity_detail_content);
		// Activity 1's content is HTML, so it goes through loadDataWithBaseURL.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>西湖龙井品茶，每人限一次。</p>"));

		tap(d, "马上抢");
		// The play button must hand the slot machine the same aid, cost and title that
		// SlotMachineTest's play helper passes.
		Intent play = shadowOf(d).getNextStartedActivity();
		assertEquals(SlotMachineActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("1", play.getStringExtra("aid"));
		assertEquals(10, play.getIntExtra("cost", 0));
		assertEquals("西湖龙井品茶", play.getStringExtra("title"));
	}

	@Test
	public void typeOneDetailLoadsItsContentAsAUrl() throws Exception {
		String id = loggedIn();
		ActivityDetailActivity d = start(ActivityDetailActivity.class, new Intent().putExtra("id", "5"));
		await(() -> text(d, R.id.tv_activity_detail_title).length() > 0);
		// Activity 5's content field is a URL, so the WebView must load exactly that address with
		// loadUrl.
		String url = ask(R.string.act_detail, "openid=" + id + "&aid=5").getString("content");
		assertEquals(url, shadowOf((WebView) d.findViewById(R.id.wv_activity_detail_content)).getLastLoadedUrl());
	}
}
