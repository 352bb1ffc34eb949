// Stand-in for the QQ sign-in SDK's session token: app id, openid, access token and its expiry.
package com.tencent.connect.auth;

public class QQToken {
	private final String appId;
	private String openId;
	private String accessToken;
	private long expireTimeMillis;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpireTimeMillis() {
		return expireTimeMillis;
	}

	/** expiresInSeconds counts from now; a token that cannot be read is dropped. */
	public void setAccessToken(String token, String expiresInSeconds) {
		try {
			expireTimeMillis = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
			accessToken = token;
		} catch (Exception e) {
			accessToken = null;
			expireTimeMillis = 0;
		}
	}
}
