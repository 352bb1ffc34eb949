/*
 * Exercises CertificateActivity, the tickets list, with records made directly on the backend
 * through win, which draws once and confirms. The unpaid test pays a ticket through
 * PrePayActivity, with BillingClient first refusing and then accepting. It also checks that the
 * static CertificateActivity.refresh flag reloads the list on resume. The paging test fills more
 * than one page and then drags the pull-to-refresh header with synthetic touches. The details test
 * opens CheckActivity and then CodeActivity from a paid ticket.
 */
package cn.zenlafen.tryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import billing.BillingClient;
import cn.zenlafen.pay.PrePayActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The tickets list, pre-pay and paging; a ticket's details and its exchange code. */
public class TicketTest extends AppTest {

	@After
	public void unpaid() {
		// Runs after every test, so an answer set to paid cannot leak into the next one.
		BillingClient.setAnswerPaid(false);
	}

	/** Draws until a win in activity aid, as the slot machine does, and keeps the record. */
	static String win(String openid, int aid) throws Exception {
		// One draw only: the test fails unless the backend answers res 3. confirm_lottery then
		// keeps that draw as a ticket, whose id is returned.
		JSONObject draw = ask(R.string.start_lottery, "openid=" + openid + "&aid=" + aid + "&cost=10");
		assertEquals("3", draw.getString("res"));
		ask(R.string.confirm_lottery, "openid=" + openid + "&id=" + draw.getString("id"));
		return draw.getString("id");
	}

	static View row(CertificateActivity c, int i) {
		ListView lv = c.findViewById(R.id.lv_certificate);
		return lv.getAdapter().getView(i, null, lv);
	}

	static String row(CertificateActivity c, int i, int id) {
		return ((TextView) row(c, i).findViewById(id)).getText().toString();
	}

	static int rows(CertificateActivity c) {
		ListView lv = c.findViewById(R.id.lv_certificate);
		// The adapter count includes the footer, hence the minus one. A hidden list, or one with
		// no adapter, gives -1, so a wait for a row count cannot pass before the list has loaded.
		return lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null ? lv.getAdapter().getCount() - 1 : -1;
	}

	static String status(String openid, String id) throws Exception {
		return ask(R.string.show_ticket, "openid=" + openid + "&id=" + id).getString("status");
	}

	@Test
	public void unpaidTicketIsPrePaidAndTheListReloads() throws Exception {
		String openid = loggedIn();
		// The win in activity 1 comes out paid and the one in activity 2 unpaid. Activity 2's
		// ticket is listed as row 0.
		win(openid, 1);
		String unpaid = win(openid, 2);
		ActivityController<CertificateActivity> ctl = Robolectric.buildActivity(CertificateActivity.class).setup();
		CertificateActivity cert = ctl.get();
		await(() -> rows(cert) == 2);
		assertEquals("河坊街小吃套餐", row(cert, 0, R.id.tv_adapter_certificate_title));
		assertEquals("小吃套餐", row(cert, 0, R.id.tv_adapter_certificate_prize));
		assertEquals("待支付", row(cert, 0, R.id.tv_adapter_certificate_status));
		assertEquals("2027-06-30过期", row(cert, 0, R.id.tv_adapter_certificate_time));
		assertEquals("已支付", row(cert, 1, R.id.tv_adapter_certificate_status));
		// Two records fit on one page, so the footer already says there are no more.
		assertEquals("没有了..", cert.tv_footview.getText().toString());

		assertTrue(row(cert, 0).performClick());
		PrePayActivity prepay = next(cert, PrePayActivity.class);
		assertEquals("奖品：小吃套餐\n预付金额：￥9.9", text(prepay, R.id.tv_prepay_content));
		tap(prepay, "支付");
		// While BillingClient answers unpaid, the ticket stays at status 0 and the pre-pay screen
		// stays open.
		awaitToast("支付未完成");
		assertEquals("0", status(openid, unpaid));
		assertFalse(prepay.isFinishing());

		BillingClient.setAnswerPaid(true);
		tap(prepay, "支付");
		await(prepay::isFinishing);
		assertEquals("1", status(openid, unpaid));
		// Paying sets the static flag. The pause and resume below consume it and reload the list.
		assertTrue(CertificateActivity.refresh);
		ctl.pause().resume();
		assertFalse(CertificateActivity.refresh);
		await(() -> rows(cert) == 2 && row(cert, 0, R.id.tv_adapter_certificate_status).equals("已支付"));
	}

	@Test
	public void footerPagesByTwentyAndPullingDownReloadsPageOne() throws Exception {
		String openid = loggedIn();
		// Buying adds 60 to the starting 200, which covers 21 draws at 10 each (210).
		ask(R.string.buy, "openid=" + openid + "&id=1"); // 60 more points: 21 draws cost 210
		for (int i = 0; i < 21; i++) win(openid, 1);
		CertificateActivity cert = start(CertificateActivity.class);
		// The first page holds 20 rows; the footer loads the 21st and then stops being clickable.
		await(() -> rows(cert) == 20);
		assertTrue(cert.footView.isClickable());
		assertTrue(cert.footView.performClick());
		await(() -> rows(cert) == 21);
		assertFalse(cert.footView.isClickable());
		assertEquals("没有了..", cert.tv_footview.getText().toString());

		// Back at the top of the list, pull: the header follows half the finger's travel and
		// fires past its own height (about 40 px).
		((ListView) cert.findViewById(R.id.lv_certificate)).setSelection(0);
		// Advancing lets the selection take effect before the drag starts.
		advance(100);
		View prv = cert.findViewById(R.id.prv_certificate);
		long t = SystemClock.uptimeMillis();
		// The finger travels 410 - 10 = 400 px, so the header moves about 200 px, far past its
		// height, and the release starts a refresh.
		float[] ys = { 10, 60, 300, 410 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			prv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0));
		assertEquals("正在刷新…", text(cert, R.id.pull_to_refresh_text));
		// The reload returns to page one: 20 rows, a clickable footer and the header back on its
		// resting text.
		advance(200);
		await(() -> rows(cert) == 20);
		assertTrue(cert.footView.isClickable());
		assertEquals("加载更多..", cert.tv_footview.getText().toString());
		assertEquals("下拉刷新", text(cert, R.id.pull_to_refresh_text));
	}

	@Test
	public void paidTicketShowsDetailsAndItsCodeLarge() throws Exception {
		String openid = loggedIn();
		String id = win(openid, 1);
		JSONObject ticket = ask(R.string.show_ticket, "openid=" + openid + "&id=" + id);
		// Setting the flag before the screen opens tests that a refresh pending at start does not
		// load the records twice.
		CertificateActivity.refresh = true; // as the slot machine leaves it after a win
		CertificateActivity cert = start(CertificateActivity.class);
		await(() -> rows(cert) == 1);
		assertTrue(row(cert, 0).performClick());
		CheckActivity check = next(cert, CheckActivity.class);
		await(() -> text(check, R.id.tv_check_code).length() > 0);
		// Parallel arrays: shown[i] is the expected text of views[i]. The title and the company
		// carry the same text in the backend data.
		String[] shown = { "龙井茶一杯", "西湖龙井品茶", "原价￥28", "凭券到店体验", "西湖龙井品茶", "0571-88000001",
				"杭州市西湖区龙井路7号", "2027-06-30过期", ticket.getString("code") };
		int[] views = { R.id.tv_check_prize, R.id.tv_check_title, R.id.tv_check_worth, R.id.tv_check_digest,
				R.id.tv_check_company, R.id.tv_check_tel, R.id.tv_check_addr, R.id.tv_check_expire_date,
				R.id.tv_check_code };
		for (int i = 0; i < views.length; i++)
			assertEquals(shown[i], text(check, views[i]));
		ImageView code = check.findViewById(R.id.iv_check_code);
		// width is 0 until a bitmap is set, so this waits for the downloaded code image.
		await(() -> width(code) == 240); // the backend's QR image, 240 px square

		code.performLongClick();
		Intent toCode = shadowOf(check).peekNextStartedActivity();
		// The long click hands the ticket's exchange_code, not its code, to the large code screen.
		assertEquals(ticket.getString("exchange_code"), toCode.getStringExtra("exchange_code"));
		CodeActivity large = next(check, CodeActivity.class);
		ImageView big = large.findViewById(R.id.iv_code_code);
		await(() -> width(big) == 240);
		assertTrue(big.performClick());
		assertTrue(large.isFinishing());

		assertEquals(1, rows(cert)); // each record once: the pending refresh does not load it again
		// An empty exchange_code must produce the failure toast instead of an image.
		start(CodeActivity.class, new Intent().putExtra("exchange_code", ""));
		awaitToast("二维码获取失败");
	}

	/**
	 * Returns 0 for an empty view or a drawable that is not a bitmap, so waits on a size never
	 * throw.
	 */
	static int width(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}
}
