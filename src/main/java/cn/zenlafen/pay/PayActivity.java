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
 * 购买积分：extras "score" (int)、"price"、"id"。先经支付，付成功才请求 buy 记入积分。
 */
public class PayActivity extends Activity {

	TextView tv_subject, tv_digest, tv_price;
	MyProgressDialog dialog;
	ToastShow toastShow;
	Handler handler_pay;
	StringBuilder builderReturn;
	String price, id, subject;
	int score;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		Intent intent = getIntent();
		score = intent.getIntExtra("score", 0);
		price = intent.getStringExtra("price");
		id = intent.getStringExtra("id");
		init();
		subject = score + "积分";
		tv_subject.setText(subject);
		tv_digest.setText("购买" + score + "积分");
		tv_price.setText("￥" + price);

		// what: 0 network failure, 1 buy answered, 2 payment not completed.
		handler_pay = new Handler() {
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
							toastShow.toastShow("购买成功");
							finish();
						} else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						} else {
							toastShow.toastShow("购买失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("购买失败");
						e.printStackTrace();
					}
				}
			}
		};
	}

	private void init() {
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		tv_subject = (TextView) findViewById(R.id.product_subject);
		tv_digest = (TextView) findViewById(R.id.product_digest);
		tv_price = (TextView) findViewById(R.id.product_price);
	}

	public void back(View v) {
		finish();
	}

	public void pay(View v) {
		dialog.show();
		new Thread(new ThreadPay()).start();
	}

	class ThreadPay implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			if (!BillingClient.pay(PayActivity.this, id, subject, price)) {
				msg.what = 2;
			} else {
				try {
					URL url = new URL(getResources().getString(R.string.buy) + "openid="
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
			handler_pay.sendMessage(msg);
		}
	}
}
