/*
 * Confirms and sends a fixed gift of 100 points from the current user to the user whose id and
 * name arrive as the "begid" and "begName" extras. submit shows a progress dialog and starts
 * ThreadGift, which calls the gift endpoint and stores the reply in builderReturn. handler_gift
 * then turns the reply's res code into a toast and closes the dialog. It finishes the screen only
 * on success.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.zenlafen.utils.MyProgressDialog;
import cn.zenlafen.utils.PostForInfo;
import cn.zenlafen.utils.ToastShow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class GiftActivity extends Activity {

    TextView tv_content;
    MyProgressDialog dialog;
    ToastShow toastShow;

    Handler handler_gift;
    /**
     * Written by ThreadGift on its worker thread and read by handler_gift once the message
     * arrives.
     */
    StringBuilder builderReturn;

    String begid, begName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_activity);

        Intent intent = getIntent();
        begid = intent.getStringExtra("begid");
        begName = intent.getStringExtra("begName");

        init();
        // The 100 shown here matches the score=100 sent in ThreadGift; change both together.
        tv_content.setText("赠送给 " + begName + " 100积分吗？");

        handler_gift = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    toastShow.toastShow("请检查网络连接");
                } else {
                    try {
                        String result = builderReturn.toString();
                        JSONObject obj = new JSONObject(result);

                        String res = obj.getString("res");
                        // res "2" is the only success and the only case that closes the screen.
                        // "3" reports too few points and "4" reports gifting to oneself.
                        if (res.equals("2")) {
                            toastShow.toastShow("赠送成功");
                            finish();
                        } else if (res.equals("1")) {
                            toastShow.toastShow("参数错误");
                        } else if (res.equals("3")) {
                            toastShow.toastShow("积分不足");
                        } else if (res.equals("4")) {
                            toastShow.toastShow("无法赠送给自己");
                        } else {
                            toastShow.toastShow("获取列表失败");
                        }

                    } catch (Exception e) {
                        toastShow.toastShow("获取列表失败");
                        e.printStackTrace();
                    }

                }
                // Closed on every path, including network failure and parse errors.
                dialog.cancel();
            }

            ;
        };
    }

    private void init() {
        toastShow = new ToastShow(this);
        dialog = new MyProgressDialog(this);
        tv_content = (TextView) findViewById(R.id.tv_gift_content);
    }

    public void back(View view) {
        finish();
    }

    public void submit(View view) {
        dialog.show();
        new Thread(new ThreadGift()).start();
    }

    class ThreadGift implements Runnable {

        @Override
        public void run() {
            // A new Message has what 0, so any failure below reaches the handler as a network
            // error.
            Message message = new Message();
            try {
                // String.valueOf turns a missing openid or begid into the text "null", so
                // URLEncoder.encode never receives null. Both ids are UTF-8 encoded so reserved
                // characters cannot break up the query.
                URL url = new URL(getResources().getString(R.string.gift) + "gift_user="
                        + URLEncoder.encode(String.valueOf(((MyApplication) getApplication()).getOpenid()), "UTF-8")
                        + "&beg_user=" + URLEncoder.encode(String.valueOf(begid), "UTF-8") + "&score=100");

                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("POST");
                // 获取服务器端返回的输入流
                InputStream inputStream = conn.getInputStream();
                builderReturn = PostForInfo.getByIs(inputStream);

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

            handler_gift.sendMessage(message);
        }
    }
}
