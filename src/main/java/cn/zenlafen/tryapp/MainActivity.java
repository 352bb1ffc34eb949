/*
 * Hosts three tabs, each running its own activity for daily try, score and certificate, and uses
 * three clickable layouts from its own layout as the tab bar. Clicks switch tabs by tag and
 * repaint the icons and label colours. mCurTabId starts at the first layout to match the default
 * tab. dispatchKeyEvent needs two back presses within 1.5 seconds to close the screen.
 */
package cn.zenlafen.tryapp;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.zenlafen.utils.ToastShow;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements View.OnClickListener {

	/**
	 * 三个tab的标签
	 */
	public static String TAG_ONE = "try";
	public static String TAG_TWO = "score";
	public static String TAG_THREE = "certificate";

	/**
	 * tabhost变量
	 */
	TabHost tabHost;

	/**
	 * 三个tab的图标和文字以及背景ImageView
	 */
	ImageView iv_try, iv_score, iv_certificate;
	TextView tv_try, tv_score, tv_certificate;
	RelativeLayout rl_try, rl_score, rl_certificate;

	/**
	 * 用id来记录当前所在的tab
	 */
	int mCurTabId = R.id.rl_main_try;

	/**
	 * 用于记录按下返回键时的时间
	 */
	long exitTime = 0;
	
	/**
	 * Kept as a field so the second back press can cancel the hint toast that the first press
	 * showed.
	 */
	ToastShow toastShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// init looks up views in the layout, so it must run after setContentView.
		init();
		Intent itTry = new Intent(this, DailyTryActivity.class);
		Intent itScore = new Intent(this, MyScoreActivity.class);
		Intent itCertificate = new Intent(this, CertificateActivity.class);
		// 声明一个tabhost变量，进行对TabHost容器的初始化
		tabHost = getTabHost();
		// 添加每一个tab，通过自定义的方法完成
		tabHost.addTab(buildTabSpec(TAG_ONE, R.string.try_today,
				R.drawable.test, itTry));
		tabHost.addTab(buildTabSpec(TAG_TWO, R.string.score, R.drawable.test,
				itScore));
		// The first tab is selected after all three are added. This matches the initial mCurTabId,
		// so clicks on the first layout do nothing until another tab is picked.
		tabHost.addTab(buildTabSpec(TAG_THREE, R.string.certificate,
				R.drawable.test, itCertificate));
		// 默认选项卡
		tabHost.setCurrentTabByTag(TAG_ONE);
	}

	/**
	 * The tag given here is what onClick later passes to setCurrentTabByTag, so it must equal one
	 * of the three TAG values. The content intent is started inside the tab.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return tabHost.newTabSpec(tag).setIndicator(getString(resLabel),
				getResources().getDrawable(resIcon)).setContent(content);
	}

	private void init() {
		iv_try = (ImageView) findViewById(R.id.iv_main_tab_try);
		iv_score = (ImageView) findViewById(R.id.iv_main_tab_score);
		iv_certificate = (ImageView) findViewById(R.id.iv_main_tab_certificate);

		tv_try = (TextView) findViewById(R.id.tv_main_try);
		tv_score = (TextView) findViewById(R.id.tv_main_score);
		tv_certificate = (TextView) findViewById(R.id.tv_main_certificate);

		rl_try = (RelativeLayout) findViewById(R.id.rl_main_try);
		rl_score = (RelativeLayout) findViewById(R.id.rl_main_score);
		rl_certificate = (RelativeLayout) findViewById(R.id.rl_main_certificate);

		rl_try.setOnClickListener(this);
		rl_score.setOnClickListener(this);
		rl_certificate.setOnClickListener(this);
		
		toastShow = new ToastShow(this);

	}

	/**
	 * Ignores a click on the tab already selected. Otherwise it turns all three icons and labels
	 * off, switches to the tapped tab and turns only that one on, so one tab stays highlighted.
	 * For example, tapping the score layout while on the first tab shows TAG_TWO with only its
	 * icon and label on.
	 */
	@Override
	public void onClick(View v) {
		/**
		 * 如果当前选定的tab与想要跳转的tab不是同一个
		 */
		if (mCurTabId != v.getId()) {
			/**
			 * 首先将三个图标全部置为非选中状态
			 */
			iv_try.setImageResource(R.drawable.icon_try_off);
			iv_score.setImageResource(R.drawable.icon_score_off);
			iv_certificate.setImageResource(R.drawable.icon_certificate_off);
			/**
			 * 将三个标签文字颜色也置为未选定颜色
			 */
			tv_try.setTextColor(getResources().getColor(R.color.black));
			tv_score.setTextColor(getResources().getColor(R.color.black));
			tv_certificate
					.setTextColor(getResources().getColor(R.color.black));
			/**
			 * 获取当前点击的tab的id，便于比较和跳转
			 */
			int checkedId = v.getId();
			switch (checkedId) {
			case R.id.rl_main_try:
				/**
				 * 将当前tabid置为点击的tab的id
				 */
				mCurTabId = checkedId;
				/**
				 * 跳转到第一个tag
				 */
				tabHost.setCurrentTabByTag(TAG_ONE);
				/**
				 * 将该tab的图标置为选中状态的图标
				 */
				iv_try.setImageResource(R.drawable.icon_try_on);
				/**
				 * 将该tab的标签置为粉色
				 */
				tv_try.setTextColor(getResources().getColor(R.color.dark_pink));
				break;
			case R.id.rl_main_score:
				mCurTabId = checkedId;
				tabHost.setCurrentTabByTag(TAG_TWO);
				iv_score.setImageResource(R.drawable.icon_score_on);
				tv_score.setTextColor(getResources().getColor(
						R.color.dark_pink));
				break;
			case R.id.rl_main_certificate:
				mCurTabId = checkedId;
				tabHost.setCurrentTabByTag(TAG_THREE);
				iv_certificate.setImageResource(R.drawable.icon_certificate_on);
				tv_certificate.setTextColor(getResources().getColor(
						R.color.dark_pink));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Only the first ACTION_DOWN of the back key counts, so holding the key, which gives
	 * repeatCount above 0, cannot exit. Every other event goes to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {
			long currentTime = System.currentTimeMillis();
			// A press more than 1500 ms after the last recorded one only shows the hint and is
			// consumed. For example, with exitTime 0, a press at 10000 ms gives 10000 > 1500, so
			// the hint shows and exitTime becomes 10000. A press at 11000 ms then gives 1000,
			// which exits.
			if (currentTime - exitTime > 1500) {
				toastShow.toastShow("再按一次返回键退出");
				exitTime = currentTime;
				result = true;
			} else {
				// The screen finishes only if the superclass handled the press. The hint toast is
				// cancelled first so it does not outlive the screen.
				result = super.dispatchKeyEvent(event);
				if (result) {
					toastShow.toastCancel();
					finish();
				}
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

}
