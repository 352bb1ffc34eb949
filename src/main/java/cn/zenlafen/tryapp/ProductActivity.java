/*
 * Lists purchasable products, fetched once when the screen is created. onCreate assigns
 * handler_get_product before starting ThreadGetProduct, because the worker posts to it. The worker
 * stores the response in builderReturn_product and signals 1 for a non-empty body, or 0 otherwise.
 * The handler turns each item of the JSON list into a map for AdapterProduct, then swaps the
 * progress bar for the list whatever the result.
 */
package cn.zenlafen.tryapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductActivity extends Activity{

	ToastShow toastShow;

	MyProgressDialog dialog;

	ListView lv_product;
	
	ProgressBar progressBar;

	Handler handler_get_product;

	/**
	 * Filled only by the handler, which runs once for each created activity.
	 */
	List<Map<String, Object>> list_show;

	StringBuilder builderReturn_product;

	@SuppressWarnings("unchecked")
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_activity);
		init();
		handler_get_product = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					toastShow.toastShow("请检查网络连接");
				} else {
					try {
						JSONObject jsonObject = new JSONObject(
								builderReturn_product.toString());
						String res = jsonObject.getString("res");
						if (res.equals("2")) {
							if (jsonObject.has("list")) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("list");
								// Each map holds id, price and title as strings and score as an
								// int. An item lacking any of these throws and ends in the failure
								// toast. Earlier items stay in list_show, but no adapter is set.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject2 = jsonArray
											.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", jsonObject2.getString("id"));
									map.put("price",jsonObject2.getString("price"));
									map.put("title",jsonObject2.getString("title"));
									map.put("score",jsonObject2.getInt("score"));
									list_show.add(map);
								}
								AdapterProduct adapter = new AdapterProduct(
										ProductActivity.this, list_show);
								lv_product.setAdapter(adapter);
							} else {
								toastShow.toastShow("当前没有商品");
							}
						} else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						} else {
							toastShow.toastShow("获取列表失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("获取列表失败");
						e.printStackTrace();
					}
				}
				// Reached on every path through the handler, so the progress bar is hidden even
				// after a failure.
				lv_product.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		};
		new Thread(new ThreadGetProduct()).start();
	}

	private void init() {
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		lv_product = (ListView) findViewById(R.id.lv_product);
		progressBar = (ProgressBar) findViewById(R.id.pb_product);
		list_show = new ArrayList<Map<String, Object>>();
	}

	public void back(View v) {
		finish();
	}

	class ThreadGetProduct implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			try {
				// The openid and platform=0 are appended to the get_product resource and sent as
				// POST with a 3-second connect timeout. what stays 0 on an empty body or any
				// Exception.
				URL url = new URL(getResources().getString(R.string.get_product)
						+ "openid="
						+ ((MyApplication)getApplication()).getOpenid()
						+ "&platform=0");
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setConnectTimeout(3000);
				urlConnection.setRequestMethod("POST");
				InputStream inputStream = urlConnection.getInputStream();
				builderReturn_product = PostForInfo.getByIs(inputStream);

				if (builderReturn_product.length() == 0) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler_get_product.sendMessage(msg);
		}

	}
}
