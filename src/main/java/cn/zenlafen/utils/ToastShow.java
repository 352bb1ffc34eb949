/*
 * Holds one Toast per instance: the first call creates it, and later calls change its text and
 * show it again, so messages replace one another instead of queueing.
 */
package cn.zenlafen.utils;

import android.content.Context;
import android.widget.Toast;

/**    提示信息，只用一个Toast，新的文字替换旧的
 */
public class ToastShow {
	Context context;
	Toast toast;
	public ToastShow(Context context){
		this.context = context;
	}
	public void toastShow(String text){
		if(toast == null){
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}else{
			toast.setText(text);
		}
		toast.show();
	}
	public void toastCancel(){
		if(toast != null){
			toast.cancel();
		}
	}
}
