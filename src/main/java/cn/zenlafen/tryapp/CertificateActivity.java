/*
 * Shows the user's records as a list loaded twenty at a time from a server, with a footer that
 * loads the next page and pull-to-refresh that starts again from page one. Each load runs
 * ThreadGetList on a new thread, which POSTs the openid and page number and sends the reply to
 * handler_get_list on the main thread. The handler appends parsed entries to list_show, advances
 * idx, rebuilds the adapter and decides from the count whether more pages remain. idx and
 * list_show are shared by the footer, the refresh paths and the handler; a reload resets both and
 * then fetches page 1.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.PullToRefreshView;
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

public class CertificateActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener {
	ListView lv_certificate;
	ProgressBar progressBar;
	PullToRefreshView refreshView;
	View footView;
	TextView tv_footview;
	ProgressBar pb_footview;

	ToastShow toastShow;
	MyProgressDialog dialog;
	/**
	 * Next page to request, starting at 1; after each successful reply idx - 1 equals the number
	 * of pages loaded.
	 */
	int idx = 1;
	Handler handler_get_list;

	/**
	 * When set, the next onResume reloads from page 1 and clears it.
	 */
	public static boolean refresh = false;
	List<Map<String, Object>> list_show = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate_activity);
		init();
		footView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pb_footview.setVisibility(View.VISIBLE);
				// The footer stays unclickable while a page loads; the reply makes it clickable
				// again, unless it was the last page.
				footView.setClickable(false);
				new Thread(new ThreadGetList(
						((MyApplication) getApplication()).getOpenid(), idx))
						.start();
			}
		});
		// Runs on the main thread and reads the reply that the worker hands over in msg.obj. A reply
		// to a page asked before a reload (msg.arg1 no longer idx) is dropped.
		handler_get_list = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.arg1 != idx) return;
				// Re-enabled even after a failure so the footer can be tapped to retry.
				footView.setClickable(true);
				// what 0 means an empty reply or a worker exception, since a Message's what
				// defaults to 0.
				if (msg.what == 0) {
					toastShow.toastShow("请检查网络连接");
				} else {
					try {
						String s = msg.obj.toString();
						JSONObject jsonObject = new JSONObject(s);
						String res = jsonObject.getString("res");
						if (res.equals("2")) {
							if (jsonObject.has("list")) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("list");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject2 = jsonArray
											.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", jsonObject2.getString("id"));
									map.put("pic", jsonObject2.getString("pic"));
									map.put("title",
											jsonObject2.getString("title"));
									map.put("name",
											jsonObject2.getString("name"));
									map.put("expire_date",
											jsonObject2.getString("expire_date"));
									map.put("status",
											jsonObject2.getString("status"));
									if (jsonObject2.has("pre_pay"))
										map.put("pre_pay",
												jsonObject2
														.getString("pre_pay"));
									list_show.add(map);
								}
								// Only parsing every entry reaches here; a JSON error in any entry
								// jumps to the catch with idx unchanged, though entries already
								// added stay in list_show.
								idx++;
								AdapterCertificate adapter = new AdapterCertificate(
										CertificateActivity.this, list_show);
								lv_certificate.setAdapter(adapter);
								lv_certificate.setVisibility(View.VISIBLE);
								footView.setClickable(true);
								tv_footview.setText("加载更多..");
								// A page shorter than 20 means no more: after page 2, idx is 3, so
								// fewer than 40 entries in total disables the footer.
								if (list_show.size() < (idx - 1) * 20) {
									footView.setClickable(false);
									tv_footview.setText("没有了..");
								}
								// Scrolls to the first entry of the page just added: index 20
								// after page 2, 0 after page 1.
								lv_certificate.setSelection((idx - 2) * 20);
							} else {
								// A success reply without a list still counts as a page; for
								// example 40 entries with idx becoming 4 gives 40 <= 60, so the
								// footer is disabled.
								idx++;
								AdapterCertificate adapter = new AdapterCertificate(
										CertificateActivity.this, list_show);
								lv_certificate.setAdapter(adapter);
								lv_certificate.setVisibility(View.VISIBLE);
								footView.setClickable(true);
								if (list_show.size() <= (idx - 1) * 20) {
									footView.setClickable(false);
									tv_footview.setText("没有了..");
								}
								lv_certificate.setSelection((idx - 2) * 20);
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
				// Runs for every current reply, success or not, to hide both spinners and show the
				// list.
				lv_certificate.setVisibility(View.VISIBLE);
				pb_footview.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		};
		refresh = false;// 首次载入已是最新，免得 onResume 再载一遍使记录重复
		new Thread(new ThreadGetList(
				((MyApplication) getApplication()).getOpenid(), idx)).start();
	}

	private void init() {
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		lv_certificate = (ListView) findViewById(R.id.lv_certificate);
		progressBar = (ProgressBar) findViewById(R.id.pb_certificate);
		refreshView = (PullToRefreshView) findViewById(R.id.prv_certificate);
		footView = View.inflate(this, R.layout.footview, null);
		tv_footview = (TextView) footView.findViewById(R.id.tv_footview);
		pb_footview = (ProgressBar) footView.findViewById(R.id.pb_footview);
		lv_certificate.addFooterView(footView);
		refreshView.setOnHeaderRefreshListener(this);
	}

	@Override
	protected void onResume() {
		// Resets paging so the next reply is treated as page 1; the list is hidden and the spinner
		// shown until it arrives.
		if (refresh) {
			idx = 1;
			list_show = new ArrayList<Map<String, Object>>();
			progressBar.setVisibility(View.VISIBLE);
			lv_certificate.setVisibility(View.INVISIBLE);
			new Thread(new ThreadGetList(
					((MyApplication) getApplication()).getOpenid(), idx))
					.start();
			refresh = false;
		}
		super.onResume();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The reload waits 200 ms, and the header is marked complete as soon as the fetch starts,
		// not when its reply arrives.
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				idx = 1;
				list_show = new ArrayList<Map<String, Object>>();
				progressBar.setVisibility(View.VISIBLE);
				lv_certificate.setVisibility(View.INVISIBLE);
				new Thread(new ThreadGetList(
						((MyApplication) getApplication()).getOpenid(), idx))
						.start();
				refreshView.onHeaderRefreshComplete();
			}
		}, 200);
	}

	/**
	 * Keeps its own copy of the page number so the reply's arg1 names the page actually asked for,
	 * even if a reload changes the activity's idx meanwhile.
	 */
	class ThreadGetList implements Runnable {
		String openid;
		int idx;

		public ThreadGetList(String openid, int idx) {
			this.openid = openid;
			this.idx = idx;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = idx;
			try {
				// Parameters go in the query string of a POST; the connection gives up after 3000
				// ms.
				URL url = new URL(getResources().getString(
						R.string.lottery_record)
						+ "openid=" + openid + "&idx=" + idx);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();
				httpURLConnection.setConnectTimeout(3000);
				httpURLConnection.setRequestMethod("POST");
				InputStream inputStream = httpURLConnection.getInputStream();
				StringBuilder builderReturn = PostForInfo.getByIs(inputStream);
				msg.obj = builderReturn;
				if (builderReturn.length() == 0) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler_get_list.sendMessage(msg);
		}
	}
}
