/*
 * Reuses the payment flow to prepay a prize: show() swaps in the layout, subject, request and
 * failure text before the handler exists, and paid() sets CertificateActivity.refresh before
 * closing.
 */
package cn.zenlafen.pay;

import android.widget.TextView;

import cn.zenlafen.tryapp.CertificateActivity;
import cn.zenlafen.tryapp.R;

/**
 * 奖品预付：extras "prize"、"price"（预付金额）、"id"（中奖记录）。付成功才请求 prepay，
 * 成功后让 CertificateActivity 重新载入列表。
 */
public class PrePayActivity extends PayActivity {

	@Override
	void show() {
		setContentView(R.layout.prepay_activity);
		subject = getIntent().getStringExtra("prize");
		request = R.string.prepay;
		failed = "支付失败";
		((TextView) findViewById(R.id.tv_prepay_content)).setText("奖品：" + subject + "\n预付金额：￥" + price);
	}

	@Override
	void paid() {
		CertificateActivity.refresh = true;
		toastShow.toastShow("支付成功");
		finish();
	}
}
