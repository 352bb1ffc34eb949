/*
 * Lets the user replace the profile picture in two server calls. The screen first shows the
 * current picture from the intent's "pic_url" as a circle; change opens GetImageActivity, and
 * onResume shows whatever local path MyApplication then holds. commit uploads that file as a
 * multipart POST on ThreadPostFile; handler_postimg reads the reply and, on success, starts
 * ThreadChange to send the returned pic_url with the user's openid, and handler_change reports the
 * result. Each worker stores the reply body in a field before sending its message, so the handler
 * reading that field runs after it is filled.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.zenlafen.utils.CreateCircleImage;
import cn.zenlafen.utils.ImageDownloadThread;
import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONObject;

public class ChangeHeadActivity extends Activity {

	ImageView iv_head;
	String head;

	ToastShow toastShow;
	MyProgressDialog dialog;
	CreateCircleImage createCircleImage;
	/**
	 * Upload reply, written by ThreadPostFile and read by handler_postimg; null from the start of
	 * each upload until its body is read.
	 */
	StringBuilder builderReturn_post_img;
	StringBuilder builderReturn;
	Handler handler_postimg;
	Handler handler_change;
	
	/**
	 * Request body for ThreadChange, built by handler_postimg before that thread starts.
	 */
	JSONObject jsonChange;
	/**
	 * Root of the layout, kept so the download callback can search it for the view tagged with the
	 * URL.
	 */
	View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.change_head_activity, null);
		setContentView(view);
		head = getIntent().getStringExtra("pic_url");
		init();
		handler_postimg = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 0 means the upload reply was empty or nothing was read before an exception.
				if (msg.what == 0) {
					toastShow.toastShow("请检查网络连接..");
					dialog.cancel();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(
								builderReturn_post_img.toString());
						String res = jsonObject.getString("res");
						// Upload codes are 0 failed, 1 bad parameters, 2 success. On 0, 1 or an
						// unknown code the dialog is cancelled here; the success path hands off
						// to handler_change, which cancels it.
						if (res.equals("0")) {
							toastShow.toastShow("图片上传失败");
						} else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						} else if (res.equals("2")) {
							toastShow.toastShow("图片上传成功");
							String pic_url = jsonObject
									.getString("pic_url");
							jsonChange = new JSONObject();
							jsonChange.put("pic_url", pic_url);
							jsonChange
									.put("user_id",
											((MyApplication) getApplication())
													.getOpenid());
							new Thread(new ThreadChange()).start();
						}
						if (!res.equals("2")) dialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
						toastShow.toastShow("图片上传失败");
						dialog.cancel();
					}
				}
			}
		};
		handler_change = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					toastShow.toastShow("请检查网络连接..");
				} else {
					try {
						JSONObject jsonObject = new JSONObject(
								builderReturn.toString());
						String res = jsonObject.getString("res");
						if (res.equals("0")) {
							toastShow.toastShow("更换失败");
						} else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						} else if (res.equals("3")) {
							toastShow.toastShow("用户不存在");
						} else if (res.equals("2")) {
							// On success the chosen path is cleared, so onResume and commit treat
							// no image as picked, and the screen closes.
							toastShow.toastShow("更换成功");
							((MyApplication) getApplication()).setImgpath("");
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						toastShow.toastShow("注册失败..");
					}
				}
				// Cancels the dialog that commit showed, whatever the outcome, ending the
				// upload-and-change chain.
				dialog.cancel();
			}
		};
	}

	private void init() {
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		createCircleImage = new CreateCircleImage();
		iv_head = (ImageView) findViewById(R.id.iv_change_head);
		// Shows a circle made from the launcher icon until the current picture, if any, arrives.
		iv_head.setImageBitmap(createCircleImage.createCirclePhoto(100,
				BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)));
		if (head != null && !head.equals("")) {
			// The tag is the URL so the callback can find this view by the URL it reports; a null
			// bitmap or a missing view leaves the placeholder.
			iv_head.setTag(head);
			ImageDownloadThread.ImageDownloadItem item = new ImageDownloadThread.ImageDownloadItem();
			item.imageUrl = head;
			item.callback = new ImageDownloadThread.ImageDownloadCallback() {

				@Override
				public void update(Bitmap bitmap, String imageUrl,
						boolean fromFile) {
					ImageView imageViewByTag = (ImageView) view
							.findViewWithTag(imageUrl);
					if (imageViewByTag != null && bitmap != null) {
						imageViewByTag.setImageBitmap(createCircleImage.createCirclePhoto(100, bitmap));
					}
				}
			};
			ImageDownloadThread imageDownloadThread = ImageDownloadThread
					.getInstance();
			imageDownloadThread.downloadWithCache(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return, including from GetImageActivity, so a newly picked path is shown
		// at once.
		if (!((MyApplication) getApplication()).getImgpath().equals("")) {
			try {
				Bitmap bitmap = BitmapFactory
						.decodeFile(((MyApplication) getApplication())
								.getImgpath());
				iv_head.setImageBitmap(createCircleImage.createCirclePhoto(100, bitmap));
			} catch (OutOfMemoryError e) {
				toastShow.toastShow("请选择其他头像");
				((MyApplication) getApplication()).setImgpath("");
			}
		}
	}

	public void back(View v) {
		finish();
	}

	public void change(View v) {
		Intent intent = new Intent(this, GetImageActivity.class);
		startActivity(intent);
	}

	public void commit(View v) {
		// An empty path means nothing is picked; otherwise the dialog stays up until
		// handler_postimg or handler_change cancels it.
		if (((MyApplication) getApplication()).getImgpath().equals("")) {
			toastShow.toastShow("请选择头像");
		} else {
			dialog.show();
			new Thread(new ThreadPostFile()).start();
		}
	}

	class ThreadChange implements Runnable {
		
		@Override
		public void run() {
			String url = getResources().getString(R.string.changepic);
			InputStream inputStream = PostForInfo.http(url, jsonChange.toString());
			builderReturn = PostForInfo.getByIs(inputStream);
			Message msg = new Message();
			// An empty body is treated as a network failure.
			if (builderReturn.length() == 0) {
				msg.what = 0;
			} else {
				msg.what = 1;
			}
			handler_change.sendMessage(msg);
		}
		
	}

	class ThreadPostFile implements Runnable {

		@Override
		public void run() {
			builderReturn_post_img = null; // 上一次上传的回复不作数
			PostMethod filePost = null;
			try {
				Message msg = new Message();
				msg.what = 0;
				String url = getResources().getString(R.string.upload_pic);
				filePost = new PostMethod(url);
				File imgForPost = new File(((MyApplication) getApplication())
						.getImgpath());
				Part[] parts = {
						new FilePart("pic", imgForPost),
						new StringPart("status", URLEncoder.encode(
								"application/x-www-form-urlencoded", "utf-8")) };
				filePost.setRequestEntity(new MultipartRequestEntity(parts,
						filePost.getParams()));
				HttpClient clients = new HttpClient();
				// The response body is read only after executeMethod returns; any failure in
				// between is handled by the catch below.
				clients.executeMethod(filePost);
				InputStream inputStream = filePost.getResponseBodyAsStream();
				builderReturn_post_img = PostForInfo.getByIs(inputStream);
				if (builderReturn_post_img.length() == 0) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
				handler_postimg.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				// If this upload's body was read before the exception, a non-empty result still
				// reports what 1.
				if (builderReturn_post_img == null || builderReturn_post_img.length() == 0) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
				handler_postimg.sendMessage(msg);
			} finally {
				// Releases the connection whether the upload finished or threw.
				if (filePost != null) filePost.releaseConnection();
			}
		}

	}

}
