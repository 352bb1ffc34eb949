/*
 * Shows the exchange code image on its own screen. It reads the URL from the exchange_code extra,
 * tags the ImageView with it and asks the shared ImageDownloadThread to load it. The callback then
 * puts the bitmap into whichever view in this layout still carries that tag. Tapping the image
 * closes the activity, and a missing or empty URL only shows a toast.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.zenlafen.utils.ImageDownloadThread;
import cn.zenlafen.utils.ToastShow;

public class CodeActivity extends Activity{
	View view;
	ToastShow toastShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.code_activity, null);
		setContentView(view);
		Intent intent = getIntent();
		final String exchange_code=intent.getStringExtra("exchange_code");
		ImageView iv_code=(ImageView) findViewById(R.id.iv_code_code);
		toastShow=new ToastShow(this);
		// Set before the URL check, so tapping closes the screen even when no image was loaded.
		iv_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (exchange_code==null||exchange_code.equals("")) {
			toastShow.toastShow("二维码获取失败");
		}else{
			iv_code.setTag(exchange_code);
			ImageDownloadThread.ImageDownloadItem imageDownloadItem = new ImageDownloadThread.ImageDownloadItem();
			imageDownloadItem.imageUrl = exchange_code;
			imageDownloadItem.callback = new ImageDownloadThread.ImageDownloadCallback() {
				@Override
				public void update(Bitmap bitmap, String imageUrl, boolean sign) {
					// Looking the view up by tag means the bitmap is applied only while a view
					// tagged with that exact URL is in this layout.
					ImageView imageView = (ImageView) view.findViewWithTag(imageUrl);
					if (imageView != null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			};
			ImageDownloadThread imageDownloadThread=ImageDownloadThread.getInstance();
			imageDownloadThread.downloadWithCache(imageDownloadItem);
		}
	}
}
