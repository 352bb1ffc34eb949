// Stand-in for the QQ sign-in SDK's Tencent entry point: signs in on the device itself (no QQ app, no network) as one stable openid per device, and holds the session.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {
	static final String EXPIRES_IN = "7776000";
	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Signs in as this device's QQ user and answers {openid, access_token, expires_in} on the main looper. */
	public void login(Activity activity, String scope, final IUiListener listener) {
		// scope is ignored here, while the QQ SDK asks the user to grant those permissions.
		SharedPreferences sp = activity.getSharedPreferences("qq_standin", Context.MODE_PRIVATE);
		String openid = sp.getString("openid", "");
		if (openid.length() == 0) {
			byte[] b = new byte[16];
			new SecureRandom().nextBytes(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : b) {
				sb.append(String.format("%02X", x));
			}
			openid = sb.toString();
			sp.edit().putString("openid", openid).commit();
		}
		String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		token.setOpenId(openid);
		token.setAccessToken(accessToken, EXPIRES_IN);
		final JSONObject answer = new JSONObject();
		try {
			answer.put("openid", openid);
			answer.put("access_token", accessToken);
			answer.put("expires_in", EXPIRES_IN);
		} catch (Exception e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(answer);
			}
		});
	}

	public void setAccessToken(String accessToken, String expiresInSeconds) {
		token.setAccessToken(accessToken, expiresInSeconds);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public void logout(Context context) {
		token.setOpenId(null);
		token.setAccessToken(null, "0");
	}

	/** Sign-in never goes through another activity here, so there is nothing to hand on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
