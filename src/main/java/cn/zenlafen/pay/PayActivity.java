/*
 * Shows an order of points with its price and, when the pay button is tapped, runs the payment on
 * a worker thread. Only after payment succeeds does it post the order to the URL held in the
 * string resource `request`, adding the app's openid and the order id. The worker stores the
 * server's reply text in builderReturn and sends one Message to handler_pay, whose `what` code
 * picks a toast or paid() on the main thread. show() runs from onCreate before the handler is
 * built, so a subclass can change request and failed there; paid() is the other point a subclass
 * overrides.
 */
package cn.zenlafen.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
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
 * PrePayActivity 走同一支付流程。
 */
public class PayActivity extends Activity {

	MyProgressDialog dialog;
	ToastShow toastShow;
	Handler handler_pay;
	StringBuilder builderReturn;
	/**
	 * subject is filled in by show() and sent with id and price to BillingClient.pay.
	 */
	String price, id, subject;
	/** The request that a paid order makes, and the text when the server refuses it. */
	int request = R.string.buy;
	String failed = "购买失败";

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		// price and id are read before show() because show() displays the price; a missing extra
		// leaves the field null.
		price = getIntent().getStringExtra("price");
		id = getIntent().getStringExtra("id");
		show();

		// what: 0 network failure, 1 the server answered, 2 payment not completed.
		handler_pay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The dialog is cancelled first on every outcome, so the progress dialog goes away
				// whatever the result.
				dialog.cancel();
				if (msg.what == 2) {
					toastShow.toastShow("支付未完成");
				} else if (msg.what == 0) {
					toastShow.toastShow("请检查网络连接");
				} else {
					try {
						// The reply must be a JSON object with a "res" field; "2" means credited,
						// "1" a parameter error, and any other value or unparsable text gets the
						// failure text.
						String res = new JSONObject(builderReturn.toString()).getString("res");
						if (res.equals("2")) {
							paid();
						} else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						} else {
							toastShow.toastShow(failed);
						}
					} catch (Exception e) {
						toastShow.toastShow(failed);
						e.printStackTrace();
					}
				}
			}
		};
	}

	/** Shows the order: the points bought and their price. */
	void show() {
		setContentView(R.layout.pay_activity);
		int score = getIntent().getIntExtra("score", 0);
		subject = score + "积分";
		((TextView) findViewById(R.id.product_subject)).setText(subject);
		((TextView) findViewById(R.id.product_digest)).setText("购买" + score + "积分");
		((TextView) findViewById(R.id.product_price)).setText("￥" + price);
	}

	/** The server took the paid order. */
	void paid() {
		toastShow.toastShow("购买成功");
		finish();
	}

	public void back(View v) {
		finish();
	}

	/**
	 * The dialog is shown before the thread starts and stays up until handler_pay gets the single
	 * result message.
	 */
	public void pay(View v) {
		dialog.show();
		new Thread(new ThreadPay()).start();
	}

	class ThreadPay implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			// A false return skips the server request, so an unpaid order is never sent for
			// crediting.
			if (!BillingClient.pay(PayActivity.this, id, subject, price)) {
				msg.what = 2;
			} else {
				try {
					// The resource string is used as a prefix that must already end where the
					// query begins, since "openid=" is appended directly.
					URL url = new URL(getResources().getString(request) + "openid="
							+ ((MyApplication) getApplication()).getOpenid() + "&id=" + id);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(3000);
					conn.setRequestMethod("POST");
					InputStream inputStream = conn.getInputStream();
					builderReturn = PostForInfo.getByIs(inputStream);
					// An empty body counts as a network failure (what 0); an exception also leaves
					// what at its default 0 and gives the same toast.
					msg.what = builderReturn.length() == 0 ? 0 : 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			handler_pay.sendMessage(msg);
		}
	}
}
