/*
 * Shows the user's nickname, score and daily score, plus a paged list of activities that loads
 * only after the device's location is reverse-geocoded to one particular city. onCreate sets up
 * three main-thread handlers and starts the location client. Each location fix starts
 * ThreadGetCity, and its handler may set isHz and fetch the first page through ThreadGetList.
 * onResume fetches user info on its own thread every time the screen returns. Worker threads never
 * touch views: they post a Message whose what is 1 for a non-empty reply and 0 otherwise, and the
 * matching handler parses the JSON and updates the screen.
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

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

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

//用于显示日常试客信息界面
public class DailyTryActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {

    TextView tv_nick;//昵称
    TextView tv_score;//当前积分
    ToastShow toastShow;//提示框


    /**
     * Shows the daily_score value from the user-info reply.
     */
    TextView tv_present;
    ListView lv_activity;
    PullToRefreshView refreshView;
    ProgressBar progressBar;
    View footView;
    TextView tv_footview;
    ProgressBar pb_footview;

    MyProgressDialog dialog;

    /**
     * Next page number to request, starting at 1. It rises by one after each successful page
     * reply, pull-to-refresh resets it to 1, and handler_get_list compares it with the page each
     * reply was for.
     */
    int idx = 1;
    /**
     * Rows gathered across pages, each map holding id, pic, title and cost strings. A new adapter
     * is built over it after every page, and refresh replaces it with an empty list.
     */
    List<Map<String, Object>> list_show = new ArrayList<Map<String, Object>>();
    /**
     * Set once the geocoded city matches; until then pull-to-refresh only closes the header.
     */
    boolean isHz = false;

    /**
     * Created in init, where myListener is registered so that each fix starts a city lookup.
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();

    Handler handler_get_city_info;

    Handler handler_get_user_info;
    Handler handler_get_list;
    /**
     * Raw user-info reply, written by ThreadGetUserInfo on its worker thread and read by
     * handler_get_user_info after the message arrives.
     */
    StringBuilder builderReturn_userinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_try_activity);
        init();

        // Tapping the footer requests the page numbered idx. The footer stays unclickable until
        // that reply is handled, so one tap yields one request.
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pb_footview.setVisibility(View.VISIBLE);
                footView.setClickable(false);
                new Thread(new ThreadGetList(((MyApplication) getApplication()).getOpenid(), idx)).start();
            }
        });

        // Runs on the main thread for every ThreadGetList reply, which carries the requested page
        // in arg1 and the raw reply text in obj.
        handler_get_list = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.arg1 != idx) return;// 刷新前请求的页已作废
                // Re-enabled for every current reply, failures included, so the user can retry;
                // the success path below may disable it again once the last page is reached.
                footView.setClickable(true);
                if (msg.what == 0) {
                    toastShow.toastShow("请检查网络连接");
                } else {
                    try {
                        String result = msg.obj.toString();
                        JSONObject obj = new JSONObject(result);

                        String res = obj.getString("res");
                        // Only res "2" is parsed as a page, and its rows are appended to list_show
                        // in reply order; "1" and anything else only show a toast.
                        if (res.equals("2")) {
                            if (obj.has("list")) {
                                JSONArray list = obj.getJSONArray("list");
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject object = list.getJSONObject(i);

                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("id", object.getString("id"));
                                    map.put("pic", object.getString("pic"));
                                    map.put("title", object.getString("title"));
                                    map.put("cost", object.getString("cost"));

                                    list_show.add(map);
                                }
                                // The page was accepted, so the next footer tap asks for the
                                // following one.
                                idx++;
                                AdapterActivity adapter = new AdapterActivity(DailyTryActivity.this, list_show);
                                lv_activity.setAdapter(adapter);
                                lv_activity.setVisibility(View.VISIBLE);

                                footView.setClickable(true);
                                tv_footview.setText("加载更多..");
                                // Pages hold 20 rows, so fewer rows than (idx - 1) * 20 means the
                                // last page came back short. Example: page 1 returns 20 rows, idx
                                // becomes 2, 20 < 20 is false and the footer keeps offering more;
                                // with 15 rows, 15 < 20 shows the end text.
                                if (list_show.size() < (idx - 1) * 20) {
                                    footView.setClickable(false);
                                    tv_footview.setText("没有了..");
                                }
                                // Scrolls to the first row of the page just added: after page 2,
                                // idx is 3 and the position is 20; after page 1 the position is 0.
                                lv_activity.setSelection((idx - 2) * 20);

                            } else {
                                // A reply without "list" adds no rows but still advances idx. The
                                // <= test then ends paging: for example, 20 rows with idx now 3
                                // gives 20 <= 40, so the footer switches to the end text.
                                idx++;
                                AdapterActivity adapter = new AdapterActivity(DailyTryActivity.this, list_show);
                                lv_activity.setAdapter(adapter);
                                lv_activity.setVisibility(View.VISIBLE);

                                footView.setClickable(true);
                                if (list_show.size() <= (idx - 1) * 20) {
                                    footView.setClickable(false);
                                    tv_footview.setText("没有了..");
                                }
                                lv_activity.setSelection((idx - 2) * 20);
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
                // Runs for every current reply, success or not, to hide both progress bars and
                // show the list that refresh had hidden.
                lv_activity.setVisibility(View.VISIBLE);
                pb_footview.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            ;
        };

        // Handles ThreadGetUserInfo's reply. Success fills the nickname, score and daily score,
        // and the dialog opened in onResume is closed on every path.
        handler_get_user_info = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    toastShow.toastShow("请检查网络连接");
                } else {
                    try {
                        String result = builderReturn_userinfo.toString();
                        JSONObject obj = new JSONObject(result);
                        String res = obj.getString("res");
                        if (res.equals("2")) {

                            // getInt throws if either field is missing or not numeric; that lands
                            // in the catch and shows the failure toast.
                            int score = obj.getInt("score");
                            int daily_score = obj.getInt("daily_score");
                            tv_nick.setText(obj.getString("nick"));
                            tv_score.setText(score + "");
                            tv_present.setText(daily_score + "");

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
                dialog.cancel();
            }

            ;
        };

        // Handles the reverse-geocode reply. status must be "OK" and result.addressComponent.city
        // must exist; otherwise a location-failure toast is shown.
        handler_get_city_info = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 0) {
                    toastShow.toastShow("请检查网络连接");
                } else {
                    try {
                        String result = msg.obj.toString();
                        JSONObject obj = new JSONObject(result);
                        String status = obj.getString("status");

                        if (status.equals("OK")) {
                            try {
                                JSONObject result_obj = obj.getJSONObject("result");
                                JSONObject addressComponent_obj = result_obj.getJSONObject("addressComponent");
                                String city = addressComponent_obj.getString("city");
                                // Only this one city name enables the list. Any other city leaves
                                // isHz false and the list empty, with no toast.
                                if (city.equals("杭州市")) {
                                    isHz = true;
                                    new Thread(new ThreadGetList(((MyApplication) getApplication()).getOpenid(), idx)).start();
                                }
                            } catch (Exception e) {
                                toastShow.toastShow("定位失败");
                            }
                        } else {
                            toastShow.toastShow("定位失败");
                        }

                    } catch (Exception e) {
                        toastShow.toastShow("定位失败");
                        e.printStackTrace();
                    }
                }


                // Runs even when the lookup fails or the city does not match, so the loading
                // spinner never stays up after the location step.
                lv_activity.setVisibility(View.VISIBLE);
                pb_footview.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        };

        // Location is requested only after all three handlers exist, because the listener's lookup
        // thread posts to handler_get_city_info.
        mLocationClient.start();
        mLocationClient.requestLocation();
    }

    /**
     * Must run after setContentView, since it looks views up in the inflated layout; it also
     * configures the location client for battery-saving mode.
     */
    private void init() {
        toastShow = new ToastShow(this);
        dialog = new MyProgressDialog(this);

        tv_nick = (TextView) findViewById(R.id.tv_daily_try_nick);
        tv_present = (TextView) findViewById(R.id.tv_daily_try_present);
        tv_score = (TextView) findViewById(R.id.tv_daily_try_score);
        lv_activity = (ListView) findViewById(R.id.lv_daily_try);
        progressBar = (ProgressBar) findViewById(R.id.pb_daily_try);
        refreshView = (PullToRefreshView) findViewById(R.id.prv_daily_try);
        footView = View.inflate(this, R.layout.footview, null);
        tv_footview = (TextView) footView.findViewById(R.id.tv_footview);
        pb_footview = (ProgressBar) footView.findViewById(R.id.pb_footview);
        // Added as a list footer so it follows the last row and acts as the load-more button.
        lv_activity.addFooterView(footView);
        refreshView.setOnHeaderRefreshListener(this);

        mLocationClient = new LocationClient(getApplicationContext());

        mLocationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);

        mLocationClient.setLocOption(option);
    }

    /**
     * Shows the blocking dialog and fetches user info again each time the screen becomes visible,
     * so the nickname and scores reflect the latest server reply.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dialog.show();
        new Thread(new ThreadGetUserInfo()).start();
    }

    @Override
    protected void onStop() {
        mLocationClient.stop();
        super.onStop();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {

        // The work runs 200 ms after the pull. When isHz is set, numbering restarts at 1 and
        // list_show is replaced, so an in-flight reply for any page other than 1 no longer matches
        // idx and is dropped. The header is closed either way.
        refreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isHz) {
                    idx = 1;
                    list_show = new ArrayList<Map<String, Object>>();

                    progressBar.setVisibility(View.VISIBLE);
                    lv_activity.setVisibility(View.INVISIBLE);
                    new Thread(new ThreadGetList(((MyApplication) getApplication()).getOpenid(), idx)).start();
                }
                refreshView.onHeaderRefreshComplete();
            }
        }, 200);
    }

    /**
     * Reverse-geocodes one coordinate pair by appending "&location=latitude,longitude" to the
     * get_city string resource, then posts the reply to handler_get_city_info.
     */
    class ThreadGetCity implements Runnable {
        String latitude;
        String lontitude;

        public ThreadGetCity(String latitude, String lontitude) {
            this.latitude = latitude;
            this.lontitude = lontitude;
        }

        @Override
        public void run() {
            // A new Message has what 0, so any exception below leaves it at 0 and the handler
            // shows the network toast without reading obj.
            Message message = new Message();
            try {
                URL url = new URL(getResources().getString(R.string.get_city) + "&location=" + latitude + "," + lontitude);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Only connecting is limited to 3000 ms; reading the reply has no timeout set
                // here.
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("POST");
                // 获取服务器端返回的输入流
                InputStream inputStream = conn.getInputStream();
                StringBuilder builderReturn = PostForInfo.getByIs(inputStream);
                message.obj = builderReturn;// 回复随消息交给主线程，不与其他线程共用

                // An empty body counts as a failure, the same as an exception.
                if (builderReturn.length() == 0) {
                    message.what = 0;
                } else {
                    message.what = 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler_get_city_info.sendMessage(message);

        }
    }

    /**
     * Fetches one page for the given openid. idx is copied when the object is built, so the reply
     * reports the page actually requested even if the activity's idx changes in the meantime.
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
            Message message = new Message();
            // Echoed back so handler_get_list can drop replies for a page that is no longer
            // current.
            message.arg1 = idx;
            try {
                URL url = new URL(getResources().getString(R.string.act_list)
                        + "openid=" + openid + "&idx=" + idx);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("POST");
                // 获取服务器端返回的输入流
                InputStream inputStream = conn.getInputStream();
                StringBuilder builderReturn = PostForInfo.getByIs(inputStream);
                message.obj = builderReturn;// 回复随消息交给主线程，不与其他线程共用

                if (builderReturn.length() == 0) {
                    message.what = 0;
                } else {
                    message.what = 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler_get_list.sendMessage(message);

        }
    }

    /**
     * Fetches the current user's info by openid. The reply goes into the field
     * builderReturn_userinfo rather than message.obj, so the handler reads it from that field.
     */
    class ThreadGetUserInfo implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            try {
                URL url = new URL(getResources().getString(R.string.user_info)
                        + "openid=" + ((MyApplication) getApplication()).getOpenid());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("POST");
                // 获取服务器端返回的输入流
                InputStream inputStream = conn.getInputStream();
                builderReturn_userinfo = PostForInfo.getByIs(inputStream);

                if (builderReturn_userinfo.length() == 0) {
                    message.what = 0;
                } else {
                    message.what = 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler_get_user_info.sendMessage(message);

        }
    }


    /**
     * Called by the location client for each fix. A null fix starts nothing, so no city lookup and
     * no list load follow from it.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                new Thread(new ThreadGetCity(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()))).start();
            }
        }
    }
}
