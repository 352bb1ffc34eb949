/*
 * Shows one activity's details, fetched from the server by the id passed in the launching intent.
 * onCreate binds the views and sets up the WebView through init, then starts ThreadGetDetail. That
 * thread POSTs openid and aid, stores the reply in builderReturn and signals handler_get_detail.
 * The handler parses the JSON on the main thread, fills the text views, renders the content as
 * inline HTML or loads it as a URL, and enables the game button; play_game then opens
 * SlotMachineActivity. MyWebChromeClient moves the WebView's fullscreen view into a separate
 * container, and onKeyDown makes Back leave that mode first.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ActivityDetailActivity extends Activity{

	View view;
	
	/**
	 * aid comes from the intent's "id" extra; title and cost are set only by a successful detail
	 * response and are forwarded to SlotMachineActivity by play_game.
	 */
	String aid, title;
	int cost;
	
	TextView tv_title, tv_score, tv_price, tv_company, tv_addr;
	WebView webView;
	TextView tv_tel;
	ProgressBar progressBar;
	ScrollView scrollView;
	LinearLayout ll_sl_activity_detail;
	TextView tv_game;
	
	private View mCustomView = null;
	private FrameLayout mContentView;
	private FrameLayout mFullscreenContainer;
	WebChromeClient webChromeClient;
	/**
	 * True while the WebView's custom view is shown fullscreen; onKeyDown reads it so that Back
	 * leaves fullscreen before any default handling.
	 */
	boolean flag_fullscreen = false;
	
	MyProgressDialog dialog;
	ToastShow toastShow;
	
	Handler handler_get_detail;
	/**
	 * Written by ThreadGetDetail on its worker thread and read by handler_get_detail on the main
	 * thread; the message is sent only after the write.
	 */
	StringBuilder builderReturn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.activity_detail_activity, null);
		setContentView(view);
		// Hardware acceleration is requested only from API 14 up; getPhoneAndroidSDK returns 0 for
		// an unreadable version, which skips this.
		if (getPhoneAndroidSDK() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		aid = getIntent().getStringExtra("id");
		
		// init must run before the handler and the worker start, because the handler writes into
		// the views and toastShow that init binds.
		init();
		
		handler_get_detail = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// what is 0 for an empty body or for any exception in the worker, since a new
				// Message starts with what 0; that gives only the network toast. A value of 1
				// means a body arrived and is parsed here.
				if(msg.what == 0){
					toastShow.toastShow("请检查网络连接");
				}else{
					try {
						JSONObject jsonObject = new JSONObject(builderReturn.toString());
						// res "2" is success, "1" a parameter error, anything else a failure; a
						// missing field or a non-JSON body throws and also ends in the failure
						// toast.
						String res = jsonObject.getString("res");
						if(res.equals("2")){
							title = jsonObject.getString("title");
							cost = jsonObject.getInt("cost");
							String worth = jsonObject.getString("worth");
							String digest = jsonObject.getString("digest");
							String addr = jsonObject.getString("addr");
							String tel = jsonObject.getString("tel");
							String company = jsonObject.getString("company");
							String type = jsonObject.getString("type");
							String content = jsonObject.getString("content");
							
							tv_title.setText(title);
							tv_score.setText(cost+"");
							tv_price.setText("原价￥"+worth);
							tv_company.setText(company);
							tv_tel.setText(tel);
							tv_addr.setText(addr);
							
							//网页部分
							String css = "<style  type=\"text/css\">"
									+"* {margin: 0; padding: 10;}"
									+"html,button,input,select,textarea{font-family:'微软雅黑',sans-serif}"
									+"html, body { background: #FFFFFF;}"
									+".clearfix:after {visibility: hidden;display: block;font-size: 0;content: \" \";clear: both; height: 0;}"
									+"</style>";
							String web_head = 
									"<html><head>"+
									"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"+
									"<title></title>" + css + "</head><body>";
							String web_tail = "</body></html>";
							// type "0" means content is an HTML fragment, wrapped in web_head and
							// web_tail so the inline CSS and UTF-8 meta apply; any other type
							// treats content as a URL.
							if(type.equals("0")){
								webView.loadDataWithBaseURL(null, web_head+content+web_tail, "text/html", "utf-8",null);
							}else {
								webView.loadUrl(content);
							}
							
							initScrollView();
							// This is the only place tv_game becomes clickable, so it stays
							// disabled unless a response succeeds.
							tv_game.setClickable(true);
						}else if(res.equals("1")){
							toastShow.toastShow("参数错误");
						}else {
							toastShow.toastShow("获取列表失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("获取列表失败");
						e.printStackTrace();
					}
				}
				// Runs on every outcome, so the spinner is always replaced by the scroll view,
				// even when nothing was filled.
				scrollView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		};
		String openid = ((MyApplication)getApplication()).getOpenid();
		new Thread(new ThreadGetDetail(openid, aid)).start();
	}

	private void init(){
		toastShow = new ToastShow(this);
		dialog = new MyProgressDialog(this);
		
		tv_title = (TextView) findViewById(R.id.tv_activity_detail_title);
		tv_score = (TextView) findViewById(R.id.tv_activity_detail_score);
		tv_price = (TextView) findViewById(R.id.tv_activity_detail_price);
		tv_company = (TextView) findViewById(R.id.tv_activity_detail_company);
		tv_tel = (TextView) findViewById(R.id.tv_activity_detail_tel);
		tv_addr = (TextView) findViewById(R.id.tv_activity_detail_addr);
		webView = (WebView) findViewById(R.id.wv_activity_detail_content);
		progressBar = (ProgressBar) findViewById(R.id.pb_activity_detail);
		scrollView = (ScrollView) findViewById(R.id.sv_activity_detail);
		ll_sl_activity_detail = (LinearLayout) findViewById(R.id.ll_sl_activity_detail);
		tv_game = (TextView) findViewById(R.id.tv_activity_detail_game);
		// Kept disabled until the detail response succeeds.
		tv_game.setClickable(false);
		
		//横屏播放视频
		mFullscreenContainer = (FrameLayout) findViewById(R.id.video);
		// mFullscreenContainer receives the WebView's fullscreen view while mContentView is
		// hidden; see MyWebChromeClient.
		mContentView = (FrameLayout) findViewById(R.id.fl_activity_detail_content);
		
		initWebView();
		initScrollView();
	}
			
	private void initWebView() {
		// 获取webview的设置属性
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// 开启javascript的弹窗页面
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 使Flash插件生效
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setPluginsEnabled(true);
		// 不允许访问本地文件
		settings.setAllowFileAccess(false);

		settings.setLoadWithOverviewMode(true);
		// webview的客户端和浏览器的设置
		webChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(webChromeClient);
		// 使客户端具备浏览器的功能
		webView.setWebViewClient(new MyWebViewClient());
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The WebView is detached from its parent before destroy(), so it is no longer in the view
		// tree when its resources are released.
		ll_sl_activity_detail.removeView(webView);
		webView.destroy();
	}
	
	public void back(View v){
		finish();
	}
	
	public void play_game(View v){
		Intent intent = new Intent(this, SlotMachineActivity.class);
		intent.putExtra("aid", aid);
		intent.putExtra("cost", cost);
		intent.putExtra("title", title);
		startActivity(intent);
	}
	
	private void initScrollView(){
		// Posted rather than run at once, so the scroll happens after the pending layout pass,
		// when the new content heights are known.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
	}
	
	class ThreadGetDetail implements Runnable{
		String openid, aid;
		
		public ThreadGetDetail(String openid, String aid){
			this.openid = openid;
			this.aid = aid;
		}
		
		@Override
		public void run(){
			Message msg = new Message();
			try {
				// The act_detail string resource is the URL prefix; openid and aid are appended as
				// query parameters although the method is POST, and no body is written.
				String str = getResources().getString(R.string.act_detail)
						+ "openid=" + openid
						+ "&aid=" + aid;
				URL url = new URL(str);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				// The connect timeout is 3000 ms; no read timeout is set here.
				httpURLConnection.setConnectTimeout(3000);
				httpURLConnection.setRequestMethod("POST");
				InputStream inputStream = httpURLConnection.getInputStream();
				builderReturn = PostForInfo.getByIs(inputStream);
				// An empty body is reported the same way as a network failure (what 0).
				if(builderReturn.length() == 0){
					msg.what = 0;
				}else {
					msg.what = 1;
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent on every path, so the handler always clears the spinner; after an exception
			// what keeps its default 0.
			handler_get_detail.sendMessage(msg);
		}
	}

	//客户端
	class MyWebViewClient extends WebViewClient{
		/**
		 * Every link is loaded into this same WebView with view.loadUrl, and the default
		 * implementation's result is returned.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The WebView is hidden while a page loads; onPageFinished shows it again and scrolls
			// the outer ScrollView back to the top.
			view.setVisibility(View.INVISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			view.setVisibility(View.VISIBLE);
			initScrollView();
			super.onPageFinished(view, url);
		}
	}
	
	//获得手机系统版本号
	public static int getPhoneAndroidSDK() {
		// Build.VERSION.SDK is a string; a non-numeric value leaves version at 0, so every
		// API-level check in this class fails.
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	//浏览器相关设置
	class MyWebChromeClient extends WebChromeClient {
		/**
		 * Starts as portrait; onShowCustomView overwrites it with the orientation requested at
		 * that moment.
		 */
		private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		private CustomViewCallback mCustomViewCallback;	
		
		public MyWebChromeClient(){
			super();
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			onShowCustomView(view,mOriginalOrientation, callback);
			super.onShowCustomView(view, callback);
		}
		
		@Override
		public void onShowCustomView(android.view.View view,int requestedOrientation, android.webkit.WebChromeClient.CustomViewCallback callback) {
			// Landscape is requested before the duplicate check, so a second fullscreen request
			// still rotates the screen while its view is refused through the callback.
			flag_fullscreen = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// Below API 14, or when the version cannot be read, the custom view is not attached.
			if (getPhoneAndroidSDK() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mFullscreenContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				// Read after the landscape request above, so this records landscape and re-applies
				// it.
				mOriginalOrientation = getRequestedOrientation();
				mContentView.setVisibility(View.INVISIBLE);
				mFullscreenContainer.setVisibility(View.VISIBLE);
				mFullscreenContainer.bringToFront();
				setRequestedOrientation(mOriginalOrientation);
			} else {
				return;
			}

		}

		@Override
		public void onHideCustomView() {
			flag_fullscreen = false;
			mContentView.setVisibility(View.VISIBLE);
			// The content is made visible before this check, so a hide with no custom view shown
			// still restores the page.
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mFullscreenContainer.removeView(mCustomView);
			mCustomView = null;
			mFullscreenContainer.setVisibility(View.GONE);
			// Exceptions from the player's callback are ignored, so the orientation below is still
			// reset.
			try {
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
			setRequestedOrientation(mOriginalOrientation);
			// The last request wins, so the screen always ends in portrait after leaving
			// fullscreen.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In fullscreen, Back leaves fullscreen and is consumed; otherwise the default key
			// handling applies.
			if(flag_fullscreen){
				flag_fullscreen = false;
				webChromeClient.onHideCustomView();
				ret = true;
			}else {
				ret = super.onKeyDown(keyCode, event);
			}
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
