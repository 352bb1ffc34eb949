/*
 * Shows the user's nickname, head picture and score, fetched from the server every time the screen
 * resumes. onResume shows a progress dialog and starts ThreadGetUserInfo, which stores the raw
 * response in builderReturn_userinfo and signals handler_get_user_info on the main thread. That
 * handler parses the JSON, starts a timer that counts the score up through handler_score, and
 * loads the head picture. beg_score shares a link through WeChat once nick is loaded, and logout
 * clears the stored login and returns to the login screen.
 */
package cn.zenlafen.tryapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenlafen.utils.CreateCircleImage;
import cn.zenlafen.utils.ImageDownloadThread;
import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.Tencent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyScoreActivity extends Activity implements AInterfaceValues {

	ToastShow toastShow;

	ImageView iv_head;
	TextView tv_nick;
	TextView tv_score;

	/**
	 * Written by the worker thread before it sends its message, and read by the handler only after
	 * that message arrives.
	 */
	StringBuilder builderReturn_userinfo;

	CreateCircleImage createCircleImage;

	/**
	 * Set from a successful response; beg_score reads nick, which stays null until a load
	 * succeeds, and asks to retry until then.
	 */
	String nick, head;

	/**
	 * Both handlers are created in onCreate on the main thread, so their handleMessage runs there
	 * and may touch views.
	 */
	Handler handler_get_user_info;
	Handler handler_score;

	MyProgressDialog dialog;

	/** 声明view **/
	View view;

	/** IWXAPI 是第三方app和微信通信的openapi接口 **/
	private IWXAPI api;

	final String APP_ID = "YOUR_WX_APP_ID";

	String share_info = "好多免费惊喜，快来抢啊！";
	
	final String URL = "http://203.0.113.10/try/?begid=";


	/**
	 * Creates and registers the WeChat API on each share. beg_score calls this before sendReq so
	 * that api is set.
	 */
	@SuppressLint("ResourceAsColor")
	private void reqToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		// 将应用的appId注册到微信
		api.registerApp(APP_ID);

	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.my_score_activity, null);
		setContentView(view);
		init();
		handler_get_user_info = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A what of 0 covers both an empty body and any exception caught in the worker.
				if (msg.what == 0) {
					toastShow.toastShow("请检查网络连接");
				} else {
					try {
						JSONObject jsonObject = new JSONObject(
								builderReturn_userinfo.toString());
						String res = jsonObject.getString("res");
						if (res.equals("2")) {
							int score = jsonObject.getInt("score");
							int daily_score = jsonObject.getInt("daily_score");
							head = jsonObject.getString("head");
							nick = jsonObject.getString("nick");

							// The displayed total is the sum of the two values. For example, score
							// 240 and daily_score 10 animate up to 250.
							score = score + daily_score; // 最新分数
							// 分数从0逐步增加到最终值的动画
							final Timer timer = new Timer();
							// The anonymous task reads the inherited score field set through the
							// constructor, because the local score is reassigned and cannot be
							// captured. Every 7 ms it posts i and then advances by score/100, at
							// least 1, clamped to score. For 250 the step is 2, giving 0, 2, …,
							// 248. The run that cancels the timer still posts 250, so the final
							// value is exact. With score 0, the first run posts 0 and cancels.
							timer.schedule(new MyTimerTask(score) {
								int i = 0;

								@Override
								public void run() {
									if (i >= score)
										timer.cancel();// 连同计时线程一起结束
									Message msg = new Message();
									msg.what = i;
									handler_score.sendMessage(msg);
									i = i + Math.max(score / 100, 1);
									if (i > score)
										i = score;
								}
							}, 0, 7);

							tv_nick.setText(nick);
							// The view is tagged with the URL, and the callback finds the view by
							// that tag inside view. So the bitmap is drawn only while the view
							// still carries this URL, after passing through createCirclePhoto with
							// 100.
							if (head != null && !head.equals("")) {
								iv_head.setTag(head);
								ImageDownloadThread.ImageDownloadItem item = new ImageDownloadThread.ImageDownloadItem();
								item.imageUrl = head;
								item.callback = new ImageDownloadThread.ImageDownloadCallback() {

									@Override
									public void update(Bitmap bitmap,
											String imageUrl,
											boolean flagIsDownloadByUi) {
										ImageView iv_user_head = (ImageView) view
												.findViewWithTag(imageUrl);
										if (iv_user_head != null && bitmap != null) {
											iv_user_head
													.setImageBitmap(createCircleImage
															.createCirclePhoto(100,
																	bitmap));
										}
									}
								};
								ImageDownloadThread downloadThread = ImageDownloadThread
										.getInstance();
								downloadThread.downloadWithCache(item);
							}
							// Registered only after a successful load. It passes the loaded head
							// URL to ChangeHeadActivity.
							iv_head.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											MyScoreActivity.this,
											ChangeHeadActivity.class);
									intent.putExtra("pic_url", head);
									startActivity(intent);
								}
							});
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
				// Runs for every outcome, closing the dialog shown in onResume.
				dialog.cancel();
			}

		};

		handler_score = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what carries the count from the timer thread, so the text is set on the main
				// thread.
				tv_score.setText(msg.what + "");
			}

		};
	}

	/**
	 * Carries the target score into the anonymous task built in onCreate, which supplies its own
	 * run.
	 */
	class MyTimerTask extends TimerTask {
		int score;

		public MyTimerTask(int score) {
			this.score = score;
		}

		@Override
		public void run() {
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

				}
			};
			handler.sendMessage(null);

		}
	}

	private void init() {
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);

		createCircleImage = new CreateCircleImage();

		iv_head = (ImageView) findViewById(R.id.iv_my_score_head);
		tv_nick = (TextView) findViewById(R.id.tv_my_score_nick);
		tv_score = (TextView) findViewById(R.id.tv_my_score_score);

		// Until a head picture loads, the launcher icon is shown through the same circle crop.
		iv_head.setImageBitmap(createCircleImage.createCirclePhoto(100,
				BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher)));
	}

	@Override
	protected void onResume() {
		// Because it refetches on every resume, returning from ChangeHeadActivity or
		// ProductActivity reloads the head and score and replays the count-up.
		super.onResume();
		dialog.show();
		new Thread(new ThreadGetUserInfo()).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.cancel();
	}

	public void buy_score(View v) {
		Intent intent = new Intent(MyScoreActivity.this,
				ProductActivity.class);
		startActivity(intent);
	}

	/**
	 * begid is a digit from 1 to 9, then the openid, then another digit from 1 to 9. For
	 * example, 3 and 7 give begid=3<openid>7. The transaction timestamp tags the request.
	 */
	public void beg_score(View v) {
		if (nick == null) {
			toastShow.toastShow("请检查网络连接");
			return;
		}
		reqToWx();
		WXWebpageObject webpage = new WXWebpageObject();
		int random1 = new Random().nextInt(9) + 1;
		int random2 = new Random().nextInt(9) + 1;
		webpage.webpageUrl = URL + random1
				+ ((MyApplication)getApplication()).getOpenid() + random2 + "&begName="
				+ URLEncoder.encode(nick);
		WXMediaMessage mediaMessage = new WXMediaMessage(
				webpage);
		mediaMessage.title = "小样抢抢";
		mediaMessage.description = share_info;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		mediaMessage.thumbData = Util.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = System.currentTimeMillis() + "";
		req.message = mediaMessage;
		api.sendReq(req);
	}

	/**
	 * Nothing is cleared unless the user confirms. Confirming empties the openid in MyApplication
	 * and in the LOGIN preferences (openid, token, expiry 0; the key names come from
	 * AInterfaceValues). It then logs out of the QQ SDK, opens the login screen and finishes this
	 * one.
	 */
	public void logout(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提醒");
		builder.setMessage("退出该账号");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				((MyApplication)getApplication()).setOpenid("");
				SharedPreferences sp = getSharedPreferences(LOGIN,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(OPENID, "");
				editor.putString(ACCESS_TOKEN, "");
				editor.putLong(EXPIRES_IN, 0);
				// commit writes synchronously, so the cleared values are stored before the login
				// screen starts.
				editor.commit();
				Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
						getApplicationContext());
				mTencent.logout(MyScoreActivity.this);
				Intent intent = new Intent(MyScoreActivity.this,
						LoginNewActivity.class);

				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	class ThreadGetUserInfo implements Runnable {

		@Override
		public void run() {
			// what becomes 1 only when a non-empty body is read. Any Exception leaves it 0, and
			// the message is still sent, so the handler closes the dialog.
			Message msg = new Message();
			msg.what = 0;
			try {
				// The openid is appended to the user_info string resource as a query parameter.
				// The request is sent as POST with a 3-second connect timeout.
				URL url = new URL(getResources().getString(R.string.user_info)
						+ "openid="
						+ ((MyApplication)getApplication()).getOpenid());
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setConnectTimeout(3000);
				urlConnection.setRequestMethod("POST");
				InputStream inputStream = urlConnection.getInputStream();
				builderReturn_userinfo = PostForInfo.getByIs(inputStream);

				if (builderReturn_userinfo.length() == 0) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler_get_user_info.sendMessage(msg);

		}
	}
}
