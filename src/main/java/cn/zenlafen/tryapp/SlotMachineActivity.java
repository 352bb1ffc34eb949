/*
 * Runs a three-reel slot-machine screen backed by HTTP requests. On create it fetches the reel
 * pictures, downloads each image, then fetches the prize rules and fills a grid with them. Each
 * background Runnable stores a response body in a StringBuilder field and posts a message with
 * what=1 for a non-empty body or what=0 otherwise; the matching Handler then parses the JSON on
 * the main thread. Pressing start requests a draw and spins the reels without end. The reply fills
 * result_count and res_lottery and turns the button into stop, which plays a fixed-length scroll
 * on each reel; the third reel's finish listener then shows the outcome.
 */
package cn.zenlafen.tryapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlotMachineActivity extends Activity {

	GridView gridView;
	Button btn_start_game;
	TextView tv_title;
	ProgressBar progressBar;
	MyProgressDialog dialog;
	ToastShow toastShow;
	WheelView wheel1,wheel2,wheel3;
	/**
	 * Each builder holds the raw body of one request, written by its worker Runnable just before
	 * it posts to the Handler that parses it.
	 */
	StringBuilder builderReturn_start_lottery,builderReturn_confirm_lottery,builderReturn_material,builderReturn_rule;
	Handler handler_get_material,handler_game_ready,handler_start_lottery,handler_get_rule,handler_stop,handler_confirm_lottery,handler_led;
	/**
	 * Fallback prize text; a winning draw reply overwrites it, and the confirm handler shows it in
	 * the congratulation message.
	 */
	String name="真可惜，就差一点哦";

	/**
	 * Set by the stop click and consumed once by the third reel's finish listener, so other scroll
	 * endings on that reel do not report a result again.
	 */
	boolean finished=false;
	public List<Map<String,Object>> list_rules;
	List<Map<String,Object>> list_resources;
	private Map<String,Bitmap> map_images;
	/**
	 * Indices into list_resources that reels 1, 2 and 3 must come to rest on.
	 */
	int[] result_count=new int[3];
	int cost;
	String aid,title,res_lottery,lid;
	/**
	 * Size of list_resources at draw time; the stop click uses it to work out how many items each
	 * reel scrolls.
	 */
	int length;
	/**
	 * When true at resume, a new draw starts at once and the flag is cleared, so each setting
	 * yields one draw.
	 */
	public static boolean again=false;
	boolean destroyed = false;
	/**
	 * Counts download callbacks; the game is ready when it reaches the number of list entries.
	 */
	int images_ready = 0;
	Timer timer_led = new Timer();
	ImageView iv_led1,iv_led2;
	
	// 滚动音效
    private SoundPool soundPool;
	// 滚动音效
    private int music;
    private int streams;
    private TextView tv_result;
    float volumn;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slot_machine_layout);
		
		Intent intent=getIntent();
		aid=intent.getStringExtra("aid");
		cost=intent.getIntExtra("cost", 0);
		title=intent.getStringExtra("title");
		
		init();
		
		//前两个参数分别为分配的最大流个数和首选流类型
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 1);
        music = this.soundPool.load(this, R.raw.knock3, 1);
        
		AudioManager mAudioManager = (AudioManager) 
				this.getSystemService(Context.AUDIO_SERVICE);
        //最大音量
        int max = mAudioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //当前音量
        int current = mAudioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
        //计算出音量的比例，作为后面播放时的参数
        volumn = (float) current / max;
        // Example: current 3 of max 15 gives 0.2, which is raised to 0.5; 12 of 15 gives 0.8 and
        // is kept.
        if (volumn < 0.5f) {
            volumn = 0.5f;		// 默认一个最低值
        }
        
		if (title!=null) {
			tv_title.setText(title);
		}
		
		// A what of 0 covers both an empty body and an exception in the worker, since a new
		// Message starts with what 0. The progress dialog is cancelled on every path.
		handler_get_material=new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what==0) {
					toastShow.toastShow("请检查网络连接");
				}else {
					try {
						JSONObject jsonObject=new JSONObject(builderReturn_material.toString());
						String res=jsonObject.getString("res");
						if (res.equals("2")) {
							if (jsonObject.has("list")) {
								final JSONArray jsonArray=jsonObject.getJSONArray("list");
								// Entries are appended in list order, and that order defines each
								// picture's item index on the reels. With an empty list no
								// download starts, so the ready message is never sent and the
								// start button stays disabled.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject2=jsonArray.getJSONObject(i);
									String id=jsonObject2.getString("id");
									String url=jsonObject2.getString("pic");

									Map<String,Object> map=new HashMap<String,Object>();
									map.put("id", id);
									map.put("pic", url);
									list_resources.add(map);
									
									//开线程去下载网络图片
									ImageDownloadThread.ImageDownloadItem item=new ImageDownloadThread.ImageDownloadItem();
									item.imageUrl=url;
									item.callback=new ImageDownloadThread.ImageDownloadCallback() {
										@Override
										public void update(Bitmap bitmap, String imageUrl,
												boolean sign) {
											// Images are keyed by URL, so entries that share a URL
											// share one bitmap.
											map_images.put(imageUrl, bitmap);
											// The game starts only once every list entry's image
											// has answered; entries may share one picture URL.
											if (++images_ready==jsonArray.length()) {
												Message msg=new Message();
												msg.what=1;
												handler_game_ready.sendMessage(msg);
											}
										}
									};
									ImageDownloadThread imageDownloadThread=ImageDownloadThread.getInstance();
									imageDownloadThread.downloadWithCache(item);
								}	
							}else {
								toastShow.toastShow("获取列表失败");
							}
						}else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						}else {
							toastShow.toastShow("获取列表失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("获取列表失败");
						e.printStackTrace();
					}
				}
				dialog.cancel();
			};
		};
		
		// Builds the reels only after every image has answered. It then starts the rules request,
		// so rules always follow the materials and the grid adapter sees a filled list_resources.
		handler_game_ready=new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				initWheel(wheel1);
				initWheel(wheel2);
				initWheel(wheel3);
				btn_start_game.setEnabled(true);
				
				new Thread(new ThreadGetRule()).start();
			};
		};
		
		handler_get_rule=new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what==0) {
					toastShow.toastShow("请检查网络连接");
				}else {
					try {
						JSONObject jsonObject=new JSONObject(builderReturn_rule.toString());
						String res=jsonObject.getString("res");
						
						if (res.equals("2")) {
							if (jsonObject.has("list")) {
								JSONArray jsonArray=jsonObject.getJSONArray("list");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject2=jsonArray.getJSONObject(i);
									String id=jsonObject2.getString("id");
									String name=jsonObject2.getString("name");
									String type=jsonObject2.getString("type");
									String rule=jsonObject2.getString("rule");

									Map<String,Object> map=new HashMap<String,Object>();
									map.put("id", id);
									map.put("name", name);
									map.put("type", type);
									map.put("rule", rule);
									list_rules.add(map);
								}
								// The grid adapter gets both lists, the rules and the reel
								// pictures.
								AdapterRuleGridView adapter=new AdapterRuleGridView(SlotMachineActivity.this, list_rules,list_resources);
								gridView.setAdapter(adapter);
							}else {
								toastShow.toastShow("获取列表失败");
							}
						}else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						}else {
							toastShow.toastShow("获取列表失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("获取列表失败");
						e.printStackTrace();
					}
				}
				
				// The grid is shown and the spinner hidden on every path, including network
				// failure.
				gridView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			};
		};
		
		// Code "3" means a win carrying an id, a prize name and a rule; "2" means a loss; any
		// other code stops the spinning reels and resets them to item 0.
		handler_start_lottery=new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what==0) {
					toastShow.toastShow("请检查网络连接");
				}else {
					try {
						JSONObject jsonObject=new JSONObject(builderReturn_start_lottery.toString());
						res_lottery=jsonObject.getString("res");
						if (res_lottery.equals("3")) {
							lid=jsonObject.getString("id");
							name=jsonObject.getString("name");
							String rule=jsonObject.getString("rule");
							// The rule is a list of three picture ids. Example: the rule "7,7,7"
							// with list ids [3,7,9] gives result_count {1,1,1}. An id that is not
							// found leaves that slot's earlier value, and a rule with fewer than
							// three parts throws and is handled by the catch below.
							final String[] result=rule.split(",");
							
							length=list_resources.size();
							for (int j = 0; j < 3; j++) {
								for (int i = 0; i < length; i++) {
									Map<String, Object> temp=list_resources.get(i);
									if (result[j].equals(temp.get("id"))) {
										result_count[j]=i;	// 令0、1、2分别对应滚轮1、2、3
										break;
									}
								}
							}
							
							// From here the same button acts as stop, and OnStopListener swaps it
							// back to start.
							btn_start_game.setBackgroundResource(R.drawable.btn_stop_xml);
							btn_start_game.setOnClickListener(new OnStopListener());
						}else if (res_lottery.equals("2")) {
							length=list_resources.size();
							// Each nextInt gives 0 to length-1. If all three match, the third is
							// bumped by one to avoid three equal indices: rolls 2,2,2 become
							// 2,2,3.
							Random random = new Random();
							int random1=random.nextInt(length);
							int random2=random.nextInt(length);
							int random3=random.nextInt(length);
							if (random3==random2&&random3==random1) {
								random3++;
							}
							
							result_count[0]=random1;
							result_count[1]=random2;
							result_count[2]=random3;
							btn_start_game.setBackgroundResource(R.drawable.btn_stop_xml);
							btn_start_game.setOnClickListener(new OnStopListener());
							
						}else {
							// The reels were set spinning by the start click, so a failed draw
							// must halt them and return each to item 0.
							wheel1.stopTimer();
							wheel2.stopTimer();
							wheel3.stopTimer();
							resetWheel(wheel1);
							resetWheel(wheel2);
							resetWheel(wheel3);
							if (res_lottery.equals("1")) {
								toastShow.toastShow("参数错误");
							}else if (res_lottery.equals("4")) {
								toastShow.toastShow("积分不足");
							}else {
								toastShow.toastShow("获取列表失败");
							}
						}
						
					} catch (Exception e) {
						wheel1.stopTimer();
						wheel2.stopTimer();
						wheel3.stopTimer();
						resetWheel(wheel1);
						resetWheel(wheel2);
						resetWheel(wheel3);
						toastShow.toastShow("获取列表失败");
						e.printStackTrace();
					}
				}
				
				// The button is re-enabled on every path; after a successful draw it now acts as
				// stop.
				btn_start_game.setEnabled(true);
				dialog.cancel();
			};
		};
		
		handler_confirm_lottery=new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what==0) {
					toastShow.toastShow("请检查网络连接");
				}else {
					try {
						JSONObject jsonObject=new JSONObject(builderReturn_confirm_lottery.toString());
						String res=jsonObject.getString("res");
						if (res.equals("2")) {
							// Raises CertificateActivity.refresh before the congratulation screen
							// opens with the prize name.
							CertificateActivity.refresh=true;
							Intent intent = new Intent(SlotMachineActivity.this,
									CongratulateActivity.class);
							intent.putExtra("content", "恭喜获得了"+name);
							startActivity(intent);
						}else if (res.equals("1")) {
							toastShow.toastShow("参数错误");
						}else {
							toastShow.toastShow("中奖提交失败");
						}
					} catch (Exception e) {
						toastShow.toastShow("获取列表失败");
						e.printStackTrace();
					}
				}

				dialog.cancel();
			};
		};
		
		handler_led=new Handler(){
			// Alternates on each message, so each LED image is visible every other second.
			boolean flag=false;
			public void handleMessage(android.os.Message msg) {
				if (flag) {
					iv_led1.setVisibility(View.VISIBLE);
					iv_led2.setVisibility(View.INVISIBLE);	
				}else {
					iv_led1.setVisibility(View.INVISIBLE);	
					iv_led2.setVisibility(View.VISIBLE);
				}
				flag=!flag;
			};
		};
		
		// Posts from the timer thread every 1000 ms, starting at once; the handler does the view
		// changes on the main thread. onDestroy cancels the timer.
		timer_led.schedule(new TimerTask() {                 
			public void run() {
				Message msg=new Message();
				handler_led.sendMessage(msg);
			}
			}, 0, 1000);
		
		dialog.show();
		new Thread(new ThreadGetMaterial()).start();
	}

	/**
	 * Called before any handler exists; it creates the lists and image map those handlers fill.
	 * The start button stays disabled until every image has answered.
	 */
	private void init() {
		toastShow=new ToastShow(this);
		dialog=new MyProgressDialog(this);
		progressBar=(ProgressBar) findViewById(R.id.pb_slot_machine);
		gridView=(GridView) findViewById(R.id.gv_slot_machine);
		// 拦截GridView上的所有触摸事件
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		tv_result=(TextView) findViewById(R.id.pwd_status);
		btn_start_game=(Button) findViewById(R.id.btn_mix);
		btn_start_game.setEnabled(false);
		
		wheel1=(WheelView) findViewById(R.id.slot_1);
		wheel2=(WheelView) findViewById(R.id.slot_2);
		wheel3=(WheelView) findViewById(R.id.slot_3);
		
		tv_title=(TextView) findViewById(R.id.tv_slot_machine_title);
		
		iv_led1=(ImageView) findViewById(R.id.iv_slot_led1);
		iv_led2=(ImageView) findViewById(R.id.iv_slot_led2);
		
		map_images=new HashMap<String, Bitmap>();
		list_resources=new ArrayList<Map<String,Object>>();
		list_rules=new ArrayList<Map<String,Object>>();
		
		btn_start_game.setOnClickListener(new OnStartListener());
	}
	
	/**
	 * Removes the scroll listeners before finishing, so a reel that ends its scroll after leaving
	 * cannot show a result or send a confirmation.
	 */
	public void back(View v){
		wheel1.removeScrollingListener(scrolledListener2);
		wheel2.removeScrollingListener(scrolledListener2);
		wheel3.removeScrollingListener(scrolledListener_final);
		SlotMachineActivity.this.finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Same removal as in back(); the event is still passed on, so normal back handling closes
		// the screen.
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
			wheel1.removeScrollingListener(scrolledListener2);
			wheel2.removeScrollingListener(scrolledListener2);
			wheel3.removeScrollingListener(scrolledListener_final);
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the tick sound while paused. The next resume clears this flag.
		destroyed = true;
		wheel1.stopTimer();
		wheel2.stopTimer();
		wheel3.stopTimer();
		wheel1.stopScrolling();
		wheel2.stopScrolling();
		wheel3.stopScrolling();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the tick sound after a pause.
		destroyed = false;
		// 是否默认已经开始了游戏
		if (again) {
			btn_start_game.setEnabled(false);
			dialog.show();
			new Thread(new ThreadStartLottery()).start();
			
			tv_result.setText("好期待呀");
			wheel1.roundForver();
			wheel2.roundForver();
			wheel3.roundForver();
			again=false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer ends the LED messages, and releasing the pool frees the loaded
		// sound.
		dialog.cancel();
		timer_led.cancel();
		soundPool.release();
	}
	
	// 将图片设置给轮盘
	private void initWheel(WheelView wheel) {
		wheel.setViewAdapter(new SlotMachineAdapter(this));
		wheel.setCurrentItem(0);
		wheel.addChangingListener(changedListener);
		if (wheel.getId()==R.id.slot_3) {
			wheel.addScrollingListener(scrolledListener_final);
		}else {
			wheel.addScrollingListener(scrolledListener2);
		}
		wheel.setCyclic(true);
		wheel.setEnabled(false);
	}
	
	// 重置轮盘位置
	private void resetWheel(WheelView wheel) {
		// Each reel restarts from item 0, so a scroll of a known item count lands on a known
		// index.
		wheel.stopScrolling();
		wheel.setCurrentItem(0);
		wheel.setCyclic(true);
		wheel.setEnabled(false);
	}
	
	/**
	 * round is the number of items to scroll and time is the duration in milliseconds.
	 */
	private void mixWheel(WheelView wheel,int round,int time){
		wheel.scroll(round, time);
	}
	
	//动画效果相关
	private boolean wheelScrolled = false;
	
	OnWheelScrollListener scrolledListener_final=new OnWheelScrollListener(){
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			// Cleared before the animated setCurrentItem below, since that move can end in another
			// finish callback, which must not report the result twice.
			if (finished) {
				finished=false;
				// 设置第三个轮盘停在结果上
				wheel3.setCurrentItem(result_count[2], true);
				
				// The button is re-enabled here, after the last reel stops, because the stop click
				// left it disabled.
				btn_start_game.setEnabled(true);
				btn_start_game.setBackgroundResource(R.drawable.btn_start_xml);
				
				// 中奖之后再提交请求领取
				if (res_lottery.equals("3")) {
					tv_result.setText("恭喜获得了"+name);
					dialog.show();
					new Thread(new ThreadConfirmLottery(lid)).start();
				}else if (res_lottery.equals("2")) {
					tv_result.setText("真可惜，就差一点了");
					Intent intent = new Intent(SlotMachineActivity.this,
							CongratulateActivity.class);
					intent.putExtra("content", "真可惜，就差一点了");
					startActivity(intent);
				}
			}
		}
		
	};
	
	// 通过此监听使前两个轮盘停下来
	OnWheelScrollListener scrolledListener2 = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Reels 1 and 2 finish at 5000 and 6000 ms, before reel 3 at 7000 ms, and each snaps
			// to its own result here.
			wheelScrolled = false;
			// 先设置第1、2个轮盘不动
			if (wheel.getId()==R.id.slot_1) {
				wheel1.setCurrentItem(result_count[0], true);
			}else if (wheel.getId()==R.id.slot_2) {
				wheel2.setCurrentItem(result_count[1], true);
			}
		}
	};
	
	//重写监听方法，每滚到下一个扭蛋，就播放一次音效
	private OnWheelChangedListener changedListener  = new OnWheelChangedListener() {
	    @Override
	    public void onChanged(WheelView wheel, int oldValue, int newValue) {
	        // Plays one tick for each item change unless the screen is paused; streams keeps the
	        // id of the last played stream.
	        if (!destroyed) {
	            streams = SlotMachineActivity.this.soundPool.play(music, volumn, volumn, 
	            		0, 1, 1.0f);
	        }
	    }
	};
	
	class OnStartListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The button stays disabled until the draw reply arrives; meanwhile the reels spin
			// without end.
			btn_start_game.setEnabled(false);
			
			dialog.show();
			new Thread(new ThreadStartLottery()).start();
			
			tv_result.setText("好期待呀");
			wheel1.roundForver();
			wheel2.roundForver();
			wheel3.roundForver();
		}
	}
	
	class OnStopListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			btn_start_game.setEnabled(false);
			btn_start_game.setOnClickListener(new OnStartListener());
			
			// Set before the scrolls start, so the third reel's finish listener knows a result is
			// due.
			finished=true;
			wheel1.stopTimer();
			wheel2.stopTimer();
			wheel3.stopTimer();
			resetWheel(wheel1);
			resetWheel(wheel2);
			resetWheel(wheel3);
			// Starting from item 0, a reel scrolls ten full turns plus its target. Example: length
			// 6 and target 2 give 62 items, which lands on 62 mod 6 = 2 on the cyclic reel.
			mixWheel(wheel1,length*10+result_count[0], 5000);
			mixWheel(wheel2,length*10+result_count[1], 6000);
			// 由这个轮盘决定动画结束的方式
			mixWheel(wheel3,length*10+result_count[2], 7000);
		}
	}
	
	//其他
	private class SlotMachineAdapter extends AbstractWheelAdapter {
		private Context context;
		ViewGroup.LayoutParams params;

		public SlotMachineAdapter(Context context) {
			this.context = context;

			WindowManager wm =getWindowManager();  
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			
			// Each item is a fifth of the screen wide and a seventh of the height less 100 dp
			// tall. Example: 1080x1920 at density 3 gives 216 by (1920-300)/7 = 231 pixels.
			params=new ViewGroup.LayoutParams(width/5, (height-dipToPx(100))/7);
		}

		@Override
		public int getItemsCount() {
			// One item per list entry; entries that share a picture show the same bitmap.
			return list_resources.size();
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			ImageView img;
			if (cachedView != null) {
				img = (ImageView) cachedView;
			} else {
				img = new ImageView(context);
			}
			
			img.setLayoutParams(params);
			// Looks up the bitmap by the entry's picture URL; when no bitmap was stored, the
			// bundled test drawable is shown.
			Bitmap bitmap=map_images.get(list_resources.get(index).get("pic"));
			if (bitmap==null) {
				bitmap = BitmapFactory.decodeResource(context
						.getResources(), R.drawable.test);
			}
			img.setImageBitmap(bitmap);
			return img;
		}
	}
	
	/**
	 * Converts dp to its equivalent px
	 * 
	 * @param dip
	 *            A value in dp unit which is to be converted into px
	 * @return int value to present 160 dpi density lcd screen pixel units
	 */
	public int dipToPx(int dip) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 100 dp at density 1.5 gives
		// 150.5, which truncates to 150.
		return (int) (dip * scale + 0.5f);
	}
	
	/**
	 * Sends the draw id from a winning reply back to the server to claim the prize.
	 */
	class ThreadConfirmLottery implements Runnable{
		String id;
		public ThreadConfirmLottery(String id) {
			this.id=id;
		}
		@Override
		public void run() {
			// The message is created first with what 0, so any exception below still posts a
			// failure message.
			Message msg=new Message();
			try{
				URL url=new URL(getResources().getString(R.string.confirm_lottery)+
						"openid="+((MyApplication)getApplication()).getOpenid()+"&id="+id);
				HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
				// The 3000 ms limit applies only to connecting.
				httpURLConnection.setConnectTimeout(3000);
				httpURLConnection.setRequestMethod("POST");
				InputStream inputStream=httpURLConnection.getInputStream();
				builderReturn_confirm_lottery=PostForInfo.getByIs(inputStream);
				
				// An empty body counts as a network failure, the same as an exception.
				if (builderReturn_confirm_lottery.length()==0) {
					msg.what=0;
				}else {
					msg.what=1;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			handler_confirm_lottery.sendMessage(msg);
		}
	}
	
	/**
	 * Fetches the reel picture list; the body is parsed by handler_get_material.
	 */
	class ThreadGetMaterial implements Runnable{
		@Override
		public void run() {
			Message msg=new Message();
			try{
				URL url=new URL(getResources().getString(R.string.get_material)+
						"openid="+((MyApplication)getApplication()).getOpenid());
				HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(3000);
				httpURLConnection.setRequestMethod("POST");
				InputStream inputStream=httpURLConnection.getInputStream();
				builderReturn_material=PostForInfo.getByIs(inputStream);
				
				if (builderReturn_material.length()==0) {
					msg.what=0;
				}else {
					msg.what=1;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			handler_get_material.sendMessage(msg);
		}
	}
	
	/**
	 * Fetches the prize rules for this activity id; it runs only after every image has answered.
	 */
	class ThreadGetRule implements Runnable{
		@Override
		public void run() {
			Message msg=new Message();
			try{
				URL url=new URL(getResources().getString(R.string.get_rule)+
						"openid="+((MyApplication)getApplication()).getOpenid()+"&aid="+aid);
				HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(3000);
				httpURLConnection.setRequestMethod("POST");
				InputStream inputStream=httpURLConnection.getInputStream();
				builderReturn_rule=PostForInfo.getByIs(inputStream);
				
				if (builderReturn_rule.length()==0) {
					msg.what=0;
				}else {
					msg.what=1;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			handler_get_rule.sendMessage(msg);
		}
	}
	
	/**
	 * Requests a draw for the activity id and cost. It is started by the start click and by a
	 * resume with the again flag set.
	 */
	class ThreadStartLottery implements Runnable{
		
		@Override
		public void run() {
			Message msg=new Message();
			try{
				URL url=new URL(getResources().getString(R.string.start_lottery)+
						"openid="+((MyApplication)getApplication()).getOpenid()+"&aid="+aid+"&cost="+cost);
				HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
				httpURLConnection.setConnectTimeout(3000);
				httpURLConnection.setRequestMethod("POST");
				InputStream inputStream=httpURLConnection.getInputStream();
				builderReturn_start_lottery=PostForInfo.getByIs(inputStream);
				
				if (builderReturn_start_lottery.length()==0) {
					msg.what=0;
				}else {
					msg.what=1;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			handler_start_lottery.sendMessage(msg);
		}
	}
}
