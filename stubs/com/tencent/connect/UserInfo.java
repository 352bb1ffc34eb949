// Stand-in for the QQ sign-in SDK's user-info request: answers the signed-in openid's profile.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** Answers {nickname, gender, figureurl_qq_2} on the main looper, or onError without a session. */
	public void getUserInfo(final IUiListener listener) {
		final String openid = token == null ? null : token.getOpenId();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (openid == null || openid.length() == 0) {
					listener.onError(new UiError(100030, "not signed in", null));
					return;
				}
				// The profile is made up here, with a fixed gender and an empty avatar; the QQ SDK
				// fetches the signed-in user's real profile over the network.
				JSONObject answer = new JSONObject();
				try {
					answer.put("nickname", "QQ用户" + openid.substring(0, Math.min(4, openid.length())));
					answer.put("gender", "男");
					answer.put("figureurl_qq_2", "");
				} catch (Exception e) {
				}
				listener.onComplete(answer);
			}
		});
	}
}
