/*
 * String constants shared across the app: an app id, a first-run key, and key names for login
 * credentials and for token data (access token, expiry, openid).
 */
package cn.zenlafen.tryapp;

public interface AInterfaceValues {
	public static final String APPID = "YOUR_APP_ID";
	
	public static final String FIRST_TIME = "first_time";
	
	//////////////////////////////
	//登录
	//////////////////////////////
	public static final String LOGIN = "login_info";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXPIRES_IN = "expires_in";
	public static final String OPENID = "openid";
}
