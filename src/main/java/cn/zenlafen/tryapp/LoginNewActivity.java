/*
 * Offers two sign-in routes that end the same way, with the user id stored in MyApplication and
 * the main screen or gift screen opened. The first route is a username and password posted as JSON
 * by ThreadNewLogin and answered through handler_new_login. The second is QQ, where
 * LoginUiListener, getUserInfoUiListener, ThreadLogin and handler_login pass the token, profile
 * and server reply along in turn. A third exit is registration: RegisterActivity returns a user_id
 * to onActivityResult. Shared fields carry data between the worker threads and the main-thread
 * handlers, and each field is written before the message that reads it is sent.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginNewActivity extends Activity implements AInterfaceValues{
	Tencent mTencent;
	JSONObject getJson;
	MyProgressDialog dialog;
	Map<String, Object> mapLogin;
	Handler handler_login;
	StringBuilder builderReturn;
	/**
	 * Written by ThreadNewLogin and read by handler_new_login; null signals that no reply was
	 * received.
	 */
	JSONObject jsonNewLoginReturn;
	ToastShow toastShow;
	boolean isBegging = false;
	String begid;
	String begName;
	EditText et_username;
	EditText et_password;
	Handler handler_new_login;
	StringBuilder builderNewReturn;
	/**
	 * Request body built by login() before ThreadNewLogin starts; ThreadNewLogin reads it.
	 */
	JSONObject jsonNewLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_new_activity);
		SharedPreferences sp = getSharedPreferences(LOGIN, MODE_PRIVATE);
		boolean isFirst = sp.getBoolean(FIRST_TIME, true);
		if(isFirst){
			Intent intent = new Intent(LoginNewActivity.this, AgreementActivity.class);
			startActivity(intent);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(FIRST_TIME, false);
			editor.commit();
		}
		try{
			Intent intent = getIntent();
			String[] params = intent.getData().toString().split("\\?")[1].split("\\&");
			begid = params[0].split("\\=")[1];
			// Drops the first and last character, so "XidY" becomes "id".
			begid = begid.substring(1, begid.length()-1);
			begName = params[1].split("=")[1];
			begName = URLDecoder.decode(begName);
			isBegging = true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Must follow the link parsing, because init may leave at once and reads isBegging to
		// choose the destination.
		init();
		handler_login  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// QQ route result. what 0 means an empty reply. Otherwise builderReturn holds the
				// JSON, and its "res" value decides: only "2" moves on.
				if(msg.what == 0){
					toastShow.toastShow("请检查网络连接..");
				}else{
					try {
						JSONObject jsonObject = new JSONObject(builderReturn.toString());
						String res = jsonObject.getString("res");
						if(res.equals("0")){
							toastShow.toastShow("登录失败");
						}else if(res.equals("1")){
							toastShow.toastShow("参数错误");
						}else if(res.equals("2")){
							if(!isBegging){
								toastShow.toastShow("登录成功");
								Intent intent = new Intent(LoginNewActivity.this,MainActivity.class);
								startActivity(intent);
								dialog.cancel();
								finish();
							}else{
								Intent intent = new Intent(LoginNewActivity.this,GiftActivity.class);
								intent.putExtra("begid", begid);
								intent.putExtra("begName", begName);
								startActivity(intent);
								finish();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						toastShow.toastShow("登录失败..");
					}
				}
				dialog.cancel();
			}
		};
		
		handler_new_login = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Password route result. Compared with the QQ handler it adds res "3" for wrong
				// credentials, and on success it stores the server's user_id as the openid so
				// later screens find the account in the same place.
				if(msg.what == 0){
					toastShow.toastShow("请检查网络连接..");
				}else{
					try {
						JSONObject jsonObject = jsonNewLoginReturn;
						String res = jsonObject.getString("res");
						if(res.equals("0")){
							toastShow.toastShow("登录失败");
						}else if(res.equals("1")){
							toastShow.toastShow("参数错误");
						}else if(res.equals("3")){
							toastShow.toastShow("登录名或密码错误");
						}else if(res.equals("2")){
							((MyApplication) getApplication()).setOpenid(jsonObject.getString("user_id"));
							if(!isBegging){
								toastShow.toastShow("登录成功");
								Intent intent = new Intent(LoginNewActivity.this,MainActivity.class);
								startActivity(intent);
								dialog.cancel();
								finish();
							}else{
								Intent intent = new Intent(LoginNewActivity.this,GiftActivity.class);
								intent.putExtra("begid", begid);
								intent.putExtra("begName", begName);
								startActivity(intent);
								finish();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						toastShow.toastShow("登录失败..");
					}
				}
				// Reached on every path, closing the dialog that login() or qqlogin() opened.
				dialog.cancel();
			}
			
		};
	}
	private void init() {
		et_username = (EditText) findViewById(R.id.et_login_username);
		et_password = (EditText) findViewById(R.id.et_login_password);
		dialog = new MyProgressDialog(this);
		toastShow = new ToastShow(this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		// 获取保存的信息
		SharedPreferences saveInfo = getSharedPreferences(LOGIN, MODE_PRIVATE);
		((MyApplication) getApplication()).setOpenid(saveInfo.getString(OPENID, ""));
		// 获取accesstoken
		String access_token = saveInfo.getString(ACCESS_TOKEN, "");
		// 获取过期时间
		Long expireTime = saveInfo.getLong(EXPIRES_IN, 0);
		// Converts the stored absolute expiry in milliseconds into seconds left. For example,
		// 60,000 ms ahead gives 60, and the default 0 gives a negative number, which fails the
		// check below.
		Long expires_in = (expireTime - System.currentTimeMillis()) / 1000;
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
		if (!((MyApplication) getApplication()).getOpenid().equals("")
				&& !access_token.equals("") && expires_in > 0) {
			if(!isBegging){
				mTencent.setAccessToken(access_token, "" + expires_in);
				mTencent.setOpenId(((MyApplication) getApplication()).getOpenid());
				Intent intent = new Intent(LoginNewActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent(LoginNewActivity.this,GiftActivity.class);
				intent.putExtra("begid", begid);
				intent.putExtra("begName", begName);
				startActivity(intent);
				finish();
			}
		}else{
			// Without a usable QQ token, the last username and password saved by login() are put
			// back into the fields.
			String username = saveInfo.getString(USERNAME, "");
			String password = saveInfo.getString(PASSWORD, "");
			et_username.setText(username);
			et_password.setText(password);
		}
	}
	
	public void toregister(View v){
		Intent intent = new Intent(this, RegisterActivity.class);
		// The request code is not checked in onActivityResult, which tells this result apart only
		// by RESULT_OK and non-null data.
		startActivityForResult(intent,1);
	}
	
	public void login(View v){
		String username = et_username.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		// trim() has already run, so username is never null here; only empty input is rejected,
		// with password checked after username.
		if(username == null || username.equals("")){
			toastShow.toastShow("用户名不能为空");
		}else if(password == null || password.equals("")){
			toastShow.toastShow("密码不能为空");
		}else{
			SharedPreferences saveInfo = getSharedPreferences(LOGIN, MODE_PRIVATE);
			SharedPreferences.Editor editor = saveInfo.edit();
			// Saved before the request is sent, so init refills the fields on the next launch even
			// if this attempt fails.
			editor.putString(USERNAME, username);
			editor.putString(PASSWORD, password);
			editor.commit();
			jsonNewLogin = new JSONObject();
			try {
				jsonNewLogin.put("username", username);
				jsonNewLogin.put("password", password);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dialog.show();
			// Must start after jsonNewLogin is built, since ThreadNewLogin serialises it on its
			// own thread.
			new Thread(new ThreadNewLogin()).start();
		}
		
	}
	
	public void qqlogin(View v){
		dialog.show();
		// The dialog opened here is closed by the listeners' cancel and error callbacks, or later
		// by handler_login.
		mTencent.login(this, "get_user_info, get_simple_userinfo, add_t", new LoginUiListener());
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished registration returns user_id in the data, which is treated as a completed
		// login. Every other result, including QQ authorisation, is forwarded to the SDK so
		// LoginUiListener receives it.
		if(resultCode == Activity.RESULT_OK && data!=null){
			String user_id = data.getStringExtra("user_id");
			((MyApplication) getApplication()).setOpenid(user_id);
			if(!isBegging){
				Intent intent = new Intent(LoginNewActivity.this,MainActivity.class);
				startActivity(intent);
				dialog.cancel();
				finish();
			}else{
				Intent intent = new Intent(LoginNewActivity.this,GiftActivity.class);
				intent.putExtra("begid", begid);
				intent.putExtra("begName", begName);
				startActivity(intent);
				finish();
			}
			
		}else{
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * qq授权监听
	 */
	public class LoginUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			try {
				JSONObject jsonObject = (JSONObject) response;
				((MyApplication) getApplication()).setOpenid(jsonObject.getString(OPENID));
				String access_token = jsonObject.getString(ACCESS_TOKEN);
				String expires_in = jsonObject.getString(EXPIRES_IN);
				// The lifetime in seconds becomes an absolute time. For example, "7776000" saved
				// at time T becomes T + 7,776,000,000 ms, and init later turns it back into
				// seconds left.
				Long expireTime = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000;
				SharedPreferences sp = getSharedPreferences(LOGIN, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(OPENID, ((MyApplication) getApplication()).getOpenid());
				editor.putString(ACCESS_TOKEN, access_token);
				editor.putLong(EXPIRES_IN, expireTime);
				editor.commit();
				// Asks for the profile with the token the SDK now holds; getUserInfoUiListener
				// receives it.
				UserInfo info = new UserInfo(LoginNewActivity.this, mTencent.getQQToken());
				info.getUserInfo(new getUserInfoUiListener());
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
		@Override
		public void onCancel() {
			dialog.cancel();
		}
		@Override
		public void onError(UiError error) {
			dialog.cancel();
		}

	}
	
	class ThreadLogin implements Runnable{
		@Override
		public void run() {
			String url = getResources().getString(R.string.login);
			// Posts the QQ profile in mapLogin and leaves the reply text in builderReturn. An
			// empty body becomes what 0, which handler_login shows as a connection problem.
			InputStream inputStream = PostForInfo.http(url, mapLogin);
			builderReturn = PostForInfo.getByIs(inputStream);
			Message msg = new Message();
			if(builderReturn.length()==0){
				msg.what = 0;
			}else{
				msg.what = 1;
			}
			handler_login.sendMessage(msg);
		}
	}
	
	class ThreadNewLogin implements Runnable{
		@Override
		public void run() {
			String url = getResources().getString(R.string.primarylogin);
			// Sends the credentials JSON and keeps the parsed reply. A null return is reported to
			// handler_new_login as what 0.
			jsonNewLoginReturn = PostForInfo.getJSONData(url, jsonNewLogin.toString(), "post");
			Message msg = new Message();
			if(jsonNewLoginReturn == null){
				msg.what = 0;
			}else{
				msg.what = 1;
			}
			handler_new_login.sendMessage(msg);
		}
	}
	/**
	 * 获取用户信息接口
	 */
	public class getUserInfoUiListener implements IUiListener {

		public getUserInfoUiListener() {
		}

		@Override
		public void onCancel() {
			dialog.cancel();
		}

		@Override
		public void onComplete(Object response) {
			dialog.show();
			JSONObject jsonObject = (JSONObject) response;
			mapLogin = new HashMap<String, Object>();
			mapLogin.put("openid", ((MyApplication) getApplication()).getOpenid());
			try {
				// All three profile fields must be present; if one is missing, the catch closes
				// the dialog and no server request is made.
				mapLogin.put("head", jsonObject.getString("figureurl_qq_2"));
				mapLogin.put("nick", jsonObject.getString("nickname"));
				mapLogin.put("gender", jsonObject.getString("gender"));
				new Thread(new ThreadLogin()).start();
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.cancel();
			}
		}

		@Override
		public void onError(UiError error) {
			dialog.cancel();
		}
	}
}
