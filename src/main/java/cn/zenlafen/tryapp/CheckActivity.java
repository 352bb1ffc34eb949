/*
 * Shows the details of one ticket. onCreate reads the ticket id and prize from the launching
 * Intent and binds the views. It then starts ThreadGetDetail, which POSTs to a URL built from a
 * string resource, the application's openid and the id. The thread stores the response text in
 * builderReturn and sends one Message to handler_get_detail. The handler runs on the main thread:
 * it parses the JSON into the text views and, when an exchange_code URL is present, downloads that
 * image and opens CodeActivity on long press. Whatever the outcome, the progress bar is then
 * replaced by the content.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenlafen.utils.ImageDownloadThread;
import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class CheckActivity extends Activity{
	ImageView iv_code;
	TextView tv_title,tv_expire_date,tv_worth,tv_digest,
		tv_company,tv_tel,tv_addr,tv_prize,tv_code;
	LinearLayout ll_content;
	/**
	 * Written by the worker thread and read by the handler. The handler only parses it when what
	 * is 1, which the thread sets only after assigning it.
	 */
	StringBuilder builderReturn;
	/**
	 * exchange_code is reset for each successful response and read by the long-click listener at
	 * press time, so the listener sends the last parsed value.
	 */
	String lid,prize,exchange_code;
	Handler handler_get_detail;
	MyProgressDialog dialog;
	ToastShow toastShow;
	ProgressBar progressBar;
	View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.check_activity, null);
		setContentView(view);
		Intent intent = getIntent();
		lid = intent.getStringExtra("id");
		prize = intent.getStringExtra("prize");
		init();
		tv_prize.setText(prize);
		// Created on the main thread with no Looper argument, so handleMessage runs on the main
		// thread and may touch views. It must exist before the thread at the end of onCreate
		// starts, because run() sends to it.
		handler_get_detail=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what is 0 both for an empty body and for any exception in the thread, since a
				// new Message starts with what 0 and neither catch block sets it.
				if(msg.what==0){
					toastShow.toastShow("请检查网络连接");
				}else{
					try {
						JSONObject jsonObject=new JSONObject(builderReturn.toString());
						String res=jsonObject.getString("res");
						// res "2" is success. Every field read with getString throws if missing,
						// which lands in the catch below. "1" and any other value only show a
						// toast.
						if (res.equals("2")) {
							String title=jsonObject.getString("title");
							String worth=jsonObject.getString("worth");
							String digest=jsonObject.getString("digest");
							String company=jsonObject.getString("company");
							String tel=jsonObject.getString("tel");
							String addr=jsonObject.getString("addr");
							String expire_date=jsonObject.getString("expire_date");
							exchange_code="";
							// exchange_code is optional; without it the string stays empty and the
							// image is hidden.
							if(jsonObject.has("exchange_code")){
								exchange_code=jsonObject.getString("exchange_code");
							}
							jsonObject.getString("status");
							String code=jsonObject.getString("code");
							tv_title.setText(title);
							tv_worth.setText("原价￥"+worth);
							tv_digest.setText(digest);
							tv_company.setText(company);
							tv_tel.setText(tel);
							tv_addr.setText(addr);
							tv_expire_date.setText(expire_date+"过期");
							tv_code.setText(code);
							if(exchange_code==null||exchange_code.equals("")){
								iv_code.setVisibility(View.GONE);
							}else{
								// The tag equals the download URL so the callback can find this
								// view by it. If the tag no longer matches, findViewWithTag
								// returns null and the bitmap is dropped.
								iv_code.setTag(exchange_code);
								ImageDownloadThread.ImageDownloadItem imageDownloadItem = new ImageDownloadThread.ImageDownloadItem();
								imageDownloadItem.imageUrl = exchange_code;
								imageDownloadItem.callback = new ImageDownloadThread.ImageDownloadCallback() {
									@Override
									public void update(Bitmap bitmap, String imageUrl, boolean sign) {
										ImageView imageView = (ImageView) view.findViewWithTag(imageUrl);
										if (imageView != null && bitmap != null) {
											imageView.setImageBitmap(bitmap);
										}
									}
								};
								ImageDownloadThread.getInstance().downloadWithCache(imageDownloadItem);
								// On long press, passes the current exchange_code to CodeActivity,
								// which downloads the same URL to show it larger.
								iv_code.setOnLongClickListener(new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										Intent intent_code=new Intent(CheckActivity.this, CodeActivity.class);
										intent_code.putExtra("exchange_code", exchange_code);
										startActivity(intent_code);
										return false;
									}
								});
							}							
						}else if(res.equals("1")){
							toastShow.toastShow("参数错误");
						}else{
							toastShow.toastShow("获取列表失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("获取列表失败");
						e.printStackTrace();
					}
				}
				// Runs for every message, success or failure, so the spinner never stays up; on
				// failure the content area shows its unfilled views.
				ll_content.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		};
		new Thread(new ThreadGetDetail()).start();
	}
	
	private void init() {
		toastShow=new ToastShow(this);
		dialog=new MyProgressDialog(this);
		tv_title=(TextView) findViewById(R.id.tv_check_title);
		tv_expire_date=(TextView) findViewById(R.id.tv_check_expire_date);
		tv_worth=(TextView) findViewById(R.id.tv_check_worth);
		tv_digest=(TextView) findViewById(R.id.tv_check_digest);
		tv_company=(TextView) findViewById(R.id.tv_check_company);
		tv_tel=(TextView) findViewById(R.id.tv_check_tel);
		tv_addr=(TextView) findViewById(R.id.tv_check_addr);
		tv_prize=(TextView) findViewById(R.id.tv_check_prize);
		iv_code=(ImageView) findViewById(R.id.iv_check_code);
		tv_code=(TextView) findViewById(R.id.tv_check_code);
		ll_content=(LinearLayout) findViewById(R.id.ll_check_content);
		progressBar=(ProgressBar) findViewById(R.id.pb_check);
	}
	
	public void back(View view){
		finish();
	}
	
	/**
	 * Runs off the main thread because the HTTP call blocks. Every path through run() ends by
	 * sending exactly one Message.
	 */
	class ThreadGetDetail implements Runnable{
		@Override
		public void run() {
			Message msg=new Message();
			try {
				// If the resource ends with "?", openid abc and id 7 give a URL ending in
				// "?openid=abc&id=7".
				URL url = new URL(getResources().getString(R.string.show_ticket)+"openid="+((MyApplication)getApplication()).getOpenid()+"&id="+lid);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();
				// The 3000 ms limit applies to connecting only; reading uses the connection's
				// default timeout.
				httpURLConnection.setConnectTimeout(3000);
				httpURLConnection.setRequestMethod("POST");
				InputStream inputStream = httpURLConnection.getInputStream();
				builderReturn = PostForInfo.getByIs(inputStream);
				// An empty body is reported like a network failure, as what 0.
				if (builderReturn.length()==0) {
					msg.what=0;
				}else{
					msg.what=1;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler_get_detail.sendMessage(msg);
		}
	}
}
