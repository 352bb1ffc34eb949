/*
 * Drives SlotMachineActivity under Robolectric against the test backend. play opens it with the
 * extras the detail screen passes. start and stop tap the same btn_mix button in turn, and run
 * advances the app clock so the wheel timers can settle. The win test follows a draw from start
 * through the confirmed record and the again path. The loss test covers a losing draw and a draw
 * that costs more than the account holds. Points are read back from the backend, so each figure
 * counts the draws made earlier in the same test.
 */
package cn.zenlafen.tryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Slot machine: materials, rules, start, stop, win, loss, too few points, again. */
public class SlotMachineTest extends AppTest {

	/** The slot machine as ActivityDetailActivity.play_game opens it, once its materials are loaded. */
	private static ActivityController<SlotMachineActivity> play(String aid, int cost, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlotMachineActivity.class)
				.putExtra("aid", aid).putExtra("cost", cost).putExtra("title", title);
		// setup runs the activity up to resumed. btn_mix becomes enabled only once the materials
		// have arrived, so waiting on it keeps later wheel reads from seeing an empty list.
		ActivityController<SlotMachineActivity> c = Robolectric.buildActivity(SlotMachineActivity.class, intent)
				.setup();
		await(() -> c.get().findViewById(R.id.btn_mix).isEnabled());
		return c;
	}

	private static WheelView wheel(SlotMachineActivity slot, int i) {
		// i must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
		return (WheelView) slot.findViewById(new int[] { R.id.slot_1, R.id.slot_2, R.id.slot_3 }[i]);
	}

	/** Taps start and waits for start_lottery's answer, which enables the button again. */
	private static void start(SlotMachineActivity slot) {
		click(slot, R.id.btn_mix);
		// The button is disabled while start_lottery is in flight, so checking it right after the
		// tap proves the request began before the wait.
		assertFalse(slot.findViewById(R.id.btn_mix).isEnabled());
		await(() -> slot.findViewById(R.id.btn_mix).isEnabled());
	}

	/** Lets the app's clock run (the wheels' timers) until the condition holds. */
	private static void run(BooleanSupplier condition) {
		await(() -> {
			// Each poll moves the clock 250 ms before testing; without that, the timer-driven
			// wheels would never come to rest while waiting.
			advance(250);
			return condition.getAsBoolean();
		});
	}

	/** Taps stop and lets the wheels turn out; returns the screen that opens. */
	private static CongratulateActivity stop(SlotMachineActivity slot) {
		click(slot, R.id.btn_mix);
		// The same button stops the wheels, and the result screen starts only after they come to
		// rest, so the loop runs until an activity start is queued.
		run(() -> shadowOf(slot).peekNextStartedActivity() != null);
		return next(slot, CongratulateActivity.class);
	}

	private static String material(SlotMachineActivity slot, int wheel) {
		// Looks up the wheel's current position in list_resources and returns that material's id.
		return (String) slot.list_resources.get(wheel(slot, wheel).getCurrentItem()).get("id");
	}

	@Test
	public void winIsConfirmedAndShownAndAgainSpinsAnew() throws Exception {
		String id = loggedIn();
		ActivityController<SlotMachineActivity> c = play("1", 10, "西湖龙井品茶");
		SlotMachineActivity slot = c.get();
		assertEquals(7, slot.list_resources.size()); // materials 1 and 7 share a picture
		assertEquals("西湖龙井品茶", text(slot, R.id.tv_slot_machine_title));
		GridView grid = slot.findViewById(R.id.gv_slot_machine);
		await(() -> grid.getVisibility() == View.VISIBLE);
		assertEquals(1, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("龙井茶一杯", ((TextView) cell.findViewById(R.id.tv_grid_adapter)).getText().toString());
		ImageView image = cell.findViewById(R.id.iv_grid_adapter3);
		await(() -> image.getDrawable() != null); // material 1's image, from the server or its cache

		start(slot);
		// One 10-point draw leaves 190, so the account starts at 200.
		assertEquals(190, points(id));
		assertEquals("好期待呀", text(slot, R.id.pwd_status));
		// 200 ms of spinning must move wheel 0 off position 0.
		advance(200);
		assertNotEquals(0, wheel(slot, 0).getCurrentItem()); // the wheels turn with the materials

		CongratulateActivity congratulate = stop(slot);
		assertEquals("恭喜获得了龙井茶一杯", text(congratulate, R.id.tv_congratulate_content));
		assertEquals("恭喜获得了龙井茶一杯", text(slot, R.id.pwd_status));
		for (int i = 0; i < 3; i++) assertEquals("1", material(slot, i)); // the rule 1,1,1
		JSONArray records = ask(R.string.lottery_record, "openid=" + id + "&idx=1").getJSONArray("list");
		assertEquals(1, records.length());
		assertEquals("龙井茶一杯", records.getJSONObject(0).getString("name"));
		// The flag is static and outlives this test, so it is cleared here before other tests read
		// it.
		assertTrue(CertificateActivity.refresh); // the ticket list reloads after a win
		CertificateActivity.refresh = false;

		// Pausing first lets the resume below act as the return from the result screen, where the
		// again request is picked up.
		c.pause();
		tap(congratulate, "再来一次");
		assertTrue(congratulate.isFinishing());
		c.resume();
		assertFalse(slot.findViewById(R.id.btn_mix).isEnabled()); // spinning anew
		await(() -> slot.findViewById(R.id.btn_mix).isEnabled());
		// The second draw costs another 10: 190 - 10 = 180.
		assertEquals(180, points(id));
		// The flag is cleared once the respin starts, so a later resume cannot start another draw.
		assertFalse(SlotMachineActivity.again);

		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// After destroy, the main looper is drained and wall-clock time passes; handler_led must
		// then have no message 0 pending.
		Thread.sleep(1500);
		assertFalse("the lights stop with the screen", slot.handler_led.hasMessages(0));
	}

	@Test
	public void lossShowsTheSorryTextAndTooFewPointsResetTheWheels() throws Exception {
		String id = loggedIn();
		SlotMachineActivity slot = play("3", 10, "灵隐素斋").get();
		start(slot);
		CongratulateActivity sorry = stop(slot);
		assertEquals("真可惜，就差一点了", text(sorry, R.id.tv_congratulate_content));
		// A losing draw may show two alike, but never all three.
		assertFalse("a loss never shows three alike",
				material(slot, 0).equals(material(slot, 1)) && material(slot, 1).equals(material(slot, 2)));
		assertEquals(190, points(id));
		assertEquals(0, ask(R.string.lottery_record, "openid=" + id + "&idx=1").getJSONArray("list").length());

		// Activity 4 costs 500 and only 190 points remain, so this draw is refused.
		slot = play("4", 500, "钱塘江夜游船").get();
		start(slot);
		awaitToast("积分不足");
		advance(1000);
		// The refused draw must leave all three wheels back at item 0 and the points untouched,
		// and it must open no result screen.
		for (int i = 0; i < 3; i++) assertEquals(0, wheel(slot, i).getCurrentItem());
		assertEquals(190, points(id));
		assertNull(shadowOf(slot).getNextStartedActivity());
	}
}
