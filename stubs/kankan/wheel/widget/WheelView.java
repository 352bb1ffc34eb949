// Stand-in for the kankan wheel widget: a small working wheel showing the current item between its neighbours, turned by Handler steps on the main looper.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

public class WheelView extends View {
	static final int STEP_MS = 20, ROUND_MS = 60, SET_MS = 300;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final View[] cache = new View[3];
	private AbstractWheelAdapter adapter;
	private int current;
	private boolean cyclic;
	private Runnable scrollStep, roundStep;

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private static int wrap(int index, int n) {
		return ((index % n) + n) % n;
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** Cyclic indexes wrap; otherwise they are clamped. Animated, it turns forward there in SET_MS. */
	public void setCurrentItem(int index, boolean animated) {
		int n = count();
		if (n == 0) {
			return;
		}
		// The kankan wheel leaves a non-cyclic wheel where it is for an out-of-range index instead
		// of clamping it.
		index = cyclic ? wrap(index, n) : Math.max(0, Math.min(n - 1, index));
		if (index == current) {
			return;
		}
		if (animated) {
			// The kankan wheel takes whichever way round a cyclic wheel is shorter, instead of
			// always going forward.
			scroll(cyclic ? wrap(index - current, n) : index - current, SET_MS);
		} else {
			moveTo(index);
		}
	}

	private void moveTo(int index) {
		int old = current;
		current = index;
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, old, index);
		}
		invalidate();
	}

	/** One item forward (or back); false at the end of a non-cyclic wheel or with no items. */
	private boolean step(int dir) {
		int n = count(), next = current + dir;
		if (n == 0 || (!cyclic && (next < 0 || next >= n))) {
			return false;
		}
		moveTo(wrap(next, n));
		return true;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	/**
	 * Turns the wheel by items (negative turns back) over timeMs, slowing down towards the end:
	 * onScrollingStarted at once, onChanged per item, onScrollingFinished after the last step.
	 */
	public void scroll(final int items, int timeMs) {
		if (scrollStep != null) {
			handler.removeCallbacks(scrollStep);
			scrollStep = null;
		}
		final int steps = Math.max(1, timeMs / STEP_MS);
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			l.onScrollingStarted(this);
		}
		scrollStep = new Runnable() {
			int k, done;

			public void run() {
				k++;
				double x = 1 - (double) k / steps;
				int target = (int) Math.round(items * (1 - x * x));
				while (done != target) {
					int dir = target > done ? 1 : -1;
					done += dir;
					if (!step(dir)) {
						done = target;
					}
				}
				if (k < steps) {
					handler.postDelayed(this, STEP_MS);
				} else {
					finishScrolling();
				}
			}
		};
		handler.postDelayed(scrollStep, STEP_MS);
	}

	private void finishScrolling() {
		scrollStep = null;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			l.onScrollingFinished(this);
		}
	}

	/** Ends a running scroll() where it stands, with onScrollingFinished. */
	public void stopScrolling() {
		if (scrollStep != null) {
			handler.removeCallbacks(scrollStep);
			finishScrolling();
		}
	}

	/** Keeps turning one item every ROUND_MS until stopTimer(); no scroll listeners are told. */
	public void roundForver() {
		stopTimer();
		roundStep = new Runnable() {
			public void run() {
				step(1);
				handler.postDelayed(this, ROUND_MS);
			}
		};
		handler.postDelayed(roundStep, ROUND_MS);
	}

	public void stopTimer() {
		if (roundStep != null) {
			handler.removeCallbacks(roundStep);
			roundStep = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height here is always three rows of 60 dp each, while the kankan wheel shows five
		// items by default.
		int h = (int) (3 * 60 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	/** Draws the item above, the current item and the item below, a third of the height each. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = count(), w = getWidth(), rowH = getHeight() / 3;
		if (n == 0 || w == 0 || rowH == 0) {
			return;
		}
		for (int row = 0; row < 3; row++) {
			int index = current + row - 1;
			if (cyclic) {
				index = wrap(index, n);
			} else if (index < 0 || index >= n) {
				continue;
			}
			View v = adapter.getItem(index, cache[row], null);
			if (v == null) {
				continue;
			}
			cache[row] = v;
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rowH, MeasureSpec.EXACTLY));
			v.layout(0, 0, w, rowH);
			canvas.save();
			canvas.translate(0, row * rowH);
			v.draw(canvas);
			canvas.restore();
		}
	}
}
