/*
 * Collects registration input, checks it, and sends it to a server in one or two stages on
 * background threads. When the application object holds a non-empty image path, ThreadPostFile
 * uploads that image first, and handler_postimg adds the returned pic_url to jsonRegister and then
 * starts ThreadRegister; otherwise register starts ThreadRegister directly. Worker threads store
 * server replies in shared fields and post a message whose what is 0 for no reply and 1 for a
 * reply. The handlers then read those fields on the main thread, show toasts and cancel the
 * progress dialog. On success the credentials are saved to shared preferences, user_id is returned
 * as the activity result and the image path is cleared.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.zenlafen.utils.CreateCircleImage;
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
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements AInterfaceValues{

	ImageView iv_choose;// 注册协议同意按钮
	Button btn_register;//注册按钮
	EditText et_username,et_password,et_confirm,et_nick;// 输入框
	ImageView iv_head,iv_gender_f,iv_gender_m;//头像，男女
	ToastShow toastShow;
	MyProgressDialog dialog;
	/**
	 * Toggled by iv_choose; register refuses to submit while this is false.
	 */
	boolean choose = false;// 注册协议同意按钮选择标识
	CreateCircleImage createCircleImage;// 圆形处理类
	/**
	 * Sent as gender "m" when true and "f" when false.
	 */
	boolean gender = true;//男
	
	/**
	 * Built fresh in register and may gain pic_url in handler_postimg before ThreadRegister
	 * serializes it, so the upload must finish before that thread starts.
	 */
	JSONObject jsonRegister;
	JSONObject jsonRegisterReturn;
	Handler handler_register;
	StringBuilder builderReturn;
	
	Handler handler_postimg;
	StringBuilder builderReturn_post_img;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		
		init();
		
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread even
		// though ThreadRegister sends from a worker thread.
		handler_register = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				if(msg.what == 0){
					toastShow.toastShow("请检查网络连接..");
				}else{
					try {
						// Reads the field ThreadRegister wrote; a message with what 1 only tells
						// that the field is non-null.
						JSONObject jsonObject = jsonRegisterReturn;
						
						String res = jsonObject.getString("res");
						// Only "2" counts as success; a code not listed here shows no toast, but
						// the dialog is still cancelled below.
						if(res.equals("0")){
							toastShow.toastShow("注册失败");
						}else if(res.equals("1")){
							toastShow.toastShow("参数错误");
						}else if(res.equals("3")){
							toastShow.toastShow("用户名已存在");
						}else if(res.equals("2")){
							toastShow.toastShow("注册成功");
							String username = et_username.getText().toString();
							String password = et_password.getText().toString();
							SharedPreferences sp = getSharedPreferences(LOGIN, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(USERNAME,username);
							editor.putString(PASSWORD,password);
							// commit writes synchronously, so the values are stored before finish
							// runs.
							editor.commit();
							
							String user_id = jsonObject.getString("user_id");
							
							Intent intent=new Intent();
							intent.putExtra("user_id", user_id);
							setResult(RESULT_OK, intent);
							
							((MyApplication)getApplication()).setImgpath("");
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						toastShow.toastShow("注册失败..");
					}
				}
				
				// This handler always ends the chain, so the dialog is cancelled on every outcome.
				dialog.cancel();
			};
		};
		
		handler_postimg = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				if(msg.what == 0){
					toastShow.toastShow("请检查网络连接..");
					dialog.cancel();
				}else{
					try {
						// Malformed JSON or a missing res key falls into the catch below, which
						// reports both failures and closes the dialog.
						JSONObject jsonObject = new JSONObject(builderReturn_post_img.toString());
						String res = jsonObject.getString("res");
						if(res.equals("0")){
							toastShow.toastShow("图片上传失败");
						}else if(res.equals("1")){
							toastShow.toastShow("参数错误");
						}else if(res.equals("2")){
							toastShow.toastShow("图片上传成功");
							String pic_url = jsonObject.getString("pic_url");
							jsonRegister.put("pic_url", pic_url);
							// The dialog stays open here because handler_register cancels it when
							// registration completes.
							new Thread(new ThreadRegister()).start();
						}
						// Every result except "2" ends the chain, so the dialog is closed here.
						if(!res.equals("2")) dialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
						toastShow.toastShow("图片上传失败");
						toastShow.toastShow("注册失败..");
						dialog.cancel();
					}
				}
			};
		};
	}
	
	/**
	 * 初始化各个参数
	 */
	private void init(){
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		
		createCircleImage = new CreateCircleImage();
		iv_choose = (ImageView) findViewById(R.id.iv_register_choose);
		btn_register = (Button) findViewById(R.id.btn_register_register);
		et_username = (EditText) findViewById(R.id.et_register_username);
		et_password = (EditText) findViewById(R.id.et_register_password);
		et_confirm = (EditText) findViewById(R.id.et_register_confirm);
		et_nick = (EditText) findViewById(R.id.et_register_nick);
		iv_head = (ImageView) findViewById(R.id.iv_register_head);
		iv_gender_f = (ImageView) findViewById(R.id.iv_register_gender_f);
		iv_gender_m = (ImageView) findViewById(R.id.iv_register_gender_m);
		
		// Shows the launcher icon as a circle of size 100 until the user picks an image.
		iv_head.setImageBitmap(createCircleImage.createCirclePhoto(100,
				BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher)));
		
		
		iv_head.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterActivity.this, GetImageActivity.class);
				// Started without expecting a result; the chosen path is read back from the
				// application object in onResume.
				startActivity(intent);
			}
		});
		
		iv_choose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(choose){
					choose = false;
					iv_choose.setImageResource(R.drawable.icon_no_choose);
					btn_register.setBackgroundResource(R.color.gray);
					btn_register.setTextColor(getResources().getColor(R.color.black));
				}else{
					choose = true;
					iv_choose.setImageResource(R.drawable.icon_choose);
					btn_register.setBackgroundResource(R.drawable.btn_login);
					btn_register.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});
		
		iv_gender_f.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_gender_f.setImageResource(R.drawable.icon_gender_on);
				iv_gender_m.setImageResource(R.drawable.icon_gender_off);
				gender = false;
			}
		});
		
		iv_gender_m.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_gender_m.setImageResource(R.drawable.icon_gender_on);
				iv_gender_f.setImageResource(R.drawable.icon_gender_off);
				gender = true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including after GetImageActivity, so a newly chosen
		// image replaces the preview.
		if(!(((MyApplication)getApplication()).getImgpath()).equals("")){
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(((MyApplication)getApplication()).getImgpath());
				iv_head.setImageBitmap(createCircleImage.createCirclePhoto(100, bitmap));
			} catch (OutOfMemoryError e) {
				toastShow.toastShow("请选择其他头像");
				((MyApplication)getApplication()).setImgpath("");
			}
		}
	}

	/**
	 * 注册
	 * @param v
	 */
	public void register(View v){
		// 获取用户输入的的信息
		String username = et_username.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		String nick = et_nick.getText().toString().trim();
		String confirm = et_confirm.getText().toString().trim();
		
		// 判断用户是否输入了注册信息
		if(username == null || username.equals("")){
			toastShow.toastShow("手机号不能为空");
		}else if(password == null || password.equals("")){
			toastShow.toastShow("密码不能为空");
		}else if(nick == null || nick.equals("")){
			toastShow.toastShow("昵称不能为空");
		}else if(confirm == null || confirm.equals("")){
			toastShow.toastShow("请输入确认密码");
		}else if(!password.equals(confirm)){
			toastShow.toastShow("确认密码错误");
		}else if(!choose){
			toastShow.toastShow("请阅读并同意《用户使用协议》");
		}else{
			// A new object on each attempt, so a pic_url left from an earlier attempt is not sent.
			jsonRegister = new JSONObject();
			try {
				jsonRegister.put("username", username);
				jsonRegister.put("password", password);
				jsonRegister.put("nick", nick);
				if(gender){
					jsonRegister.put("gender", "m");
				}else{
					jsonRegister.put("gender", "f");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Shown before the thread starts; whichever handler ends the chain cancels it.
			dialog.show();
			if(!(((MyApplication)getApplication()).getImgpath()).equals("")){
				new Thread(new ThreadPostFile()).start();
			}else{
				new Thread(new ThreadRegister()).start();
			}
		}
	}
	
	/**
	 * 返回
	 * @param v
	 */
	public void back(View v){
		finish();
	}
	
	/**
	 * 用户同意协议
	 * @param v
	 */
	public void protocol(View v){
		Intent intent = new Intent(RegisterActivity.this,AgreementActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * 开启上传图片线程
	 *
	 */
	class ThreadPostFile implements Runnable{

		@Override
		public void run() {
			// Reset so the catch block can tell whether a reply body was read before the failure.
			builderReturn_post_img = null; // 上一次上传的回复不作数
			PostMethod filePost = null;
			try {
				Message msg = new Message();
				msg.what = 0;
				String url = getResources().getString(R.string.upload_pic);
				filePost = new PostMethod(url);
				
				File imgForPost = new File(((MyApplication)getApplication()).getImgpath());
				
				// Multipart body with the image under "pic" and a "status" part holding the
				// URL-encoded form content type.
				Part[] parts = { new FilePart("pic",imgForPost),
						new StringPart("status", URLEncoder.encode("application/x-www-form-urlencoded", "utf-8"))};

				filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
				HttpClient clients = new HttpClient();
				// 读取内容
				clients.executeMethod(filePost);
				InputStream inputStream = filePost.getResponseBodyAsStream();
				builderReturn_post_img = PostForInfo.getByIs(inputStream);
				// An empty response body is reported like a network failure.
				if(builderReturn_post_img.length() == 0){
					msg.what = 0;
				}else{
					msg.what = 1;
				}
				
				handler_postimg.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				// If the exception came after a non-empty body was read, what is still 1, so the
				// handler tries to parse that body.
				if(builderReturn_post_img == null || builderReturn_post_img.length() == 0){
					msg.what = 0;
				}else{
					msg.what = 1;
				}
				handler_postimg.sendMessage(msg);
			} finally {
				// Releases the connection on success and on failure alike.
				if(filePost != null) filePost.releaseConnection();
			}
		}
		
	}
	
	/**
	 * 开启注册线程
	 *
	 */
	class ThreadRegister implements Runnable{

		@Override
		public void run() {
			String url = getResources().getString(R.string.reg);
			// A null return is treated as no reply by the check below; the result is kept in a
			// field for handler_register to read.
			jsonRegisterReturn = PostForInfo.getJSONData(url, jsonRegister.toString(), "post");
			Message msg = new Message();
			if(jsonRegisterReturn==null){
				msg.what = 0;
			}else{
				msg.what = 1;
			}
			handler_register.sendMessage(msg);
		}
		
	}
}
