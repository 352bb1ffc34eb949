package cn.zenlafen.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import billing.BillingClient;
import cn.zenlafen.tryapp.CertificateActivity;
import cn.zenlafen.tryapp.MyApplication;
import cn.zenlafen.tryapp.R;
import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 奖品预付：extras "prize"、"price"（预付金额）、"id"（中奖记录）。付成功才请求 prepay，
 * 成功后让 CertificateActivity 重新载入列表。
 */
public class PrePayActivity extends Activity {

	TextView tv_content;
	MyProgressDialog dialog;
	ToastShow toastShow;
	Handler handler_prepay;
	StringBuilder builderReturn;
	String prize, price, id;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prepay_activity);
		Intent intent = getIntent();
		prize = intent.getStringExtra("prize");
		price = intent.getStringExtra("price");
		id = intent.getStringExtra("id");
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		tv_content = (TextView) findViewById(R.id.tv_prepay_content);
		tv_content.setText("奖品：" + prize + "\n预付金额：￥" + price);

		// what: 0 network failure, 1 prepay answered, 2 payment not completed.
		handler_prepay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dialog.cancel();
				if (msg.what == 2) {
					toastShow.toastShow("支付未完成");
				} else if (msg.what == 0) {
					toastShow.toastShow("请检查网络连接");
				} else {
					try {
						String res = new JSONObject(builderReturn.toString()).getString("res");
						if (res.equals("2")) {
							CertificateActivity.refresh = true;
							toastShow.toastShow("支付成功");
							finish();
						} else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						} else {
							toastShow.toastShow("支付失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("支付失败");
						e.printStackTrace();
					}
				}
			}
		};
	}

	public void back(View v) {
		finish();
	}

	public void pay(View v) {
		dialog.show();
		new Thread(new ThreadPrePay()).start();
	}

	class ThreadPrePay implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			if (!BillingClient.pay(PrePayActivity.this, id, prize, price)) {
				msg.what = 2;
			} else {
				try {
					URL url = new URL(getResources().getString(R.string.prepay) + "openid="
							+ ((MyApplication) getApplication()).getOpenid() + "&id=" + id);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(3000);
					conn.setRequestMethod("POST");
					InputStream inputStream = conn.getInputStream();
					builderReturn = PostForInfo.getByIs(inputStream);
					msg.what = builderReturn.length() == 0 ? 0 : 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			handler_prepay.sendMessage(msg);
		}
	}
}
