/*
 * Wraps a progress dialog that shows a loading message and cannot be dismissed by the user. show
 * and cancel check isShowing first, so calling either one again does nothing.
 */
package cn.zenlafen.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**    等待信息对话框
 */
public class MyProgressDialog {
	Context context;
	ProgressDialog progressDialog;
	public MyProgressDialog(Context context){  
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在载入..");
		progressDialog.setCancelable(false);//禁止返回等操作让用户知道，还在进行中
		progressDialog.setCanceledOnTouchOutside(false);		
	}
	public void show(){
		if(!progressDialog.isShowing()){
		    progressDialog.show();
		}		
	}
	public void cancel(){
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}	
	}
}
