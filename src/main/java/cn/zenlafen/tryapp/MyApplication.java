/*
 * Keeps the openid and an image path for the whole process, both empty until set. logout resets
 * the openid to empty.
 */
package cn.zenlafen.tryapp;

import android.app.Application;

public class MyApplication extends Application {
	private String openid = "";
	private String imgpath = "";

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOpenid() {
		return this.openid;
	}
	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public String getImgpath() {
		return imgpath;
	}

}
