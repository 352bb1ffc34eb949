/*
 * Loads the image at the path extra, downsampled, and lets the user rotate it in 90° steps. On
 * save it crops the current bitmap to a centred square and writes it as JPEG through
 * GLRequestExecutor. The save task reports through handler_save, which either sets RESULT_OK with
 * the new file's path and finishes, or shows a failure toast and keeps the screen open. bitmap
 * always holds the current rotated image; a save captures that reference when tapped, so a later
 * rotation replaces the field but not the image being saved.
 */
package so.udl.cropimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.zenlafen.tryapp.R;
import cn.zenlafen.utils.ToastShow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 修改头像：显示 extra "path" 的图片，可左右旋转，保存时裁成居中的正方形写入新文件，
 * 以 RESULT_OK 和 extra "path"（新文件）返回；取消返回 RESULT_CANCELED。
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	ImageView imageView;
	Bitmap bitmap;
	ProgressDialog dialog;
	ToastShow toastShow;
	Handler handler_save;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gl_modify_avatar);
		toastShow = new ToastShow(this);
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.gl_wait));
		// Not cancellable, so the screen stays blocked until the save result comes back.
		dialog.setCancelable(false);
		imageView = (ImageView) findViewById(R.id.gl_modify_avatar_image);
		findViewById(R.id.gl_modify_avatar_rotate_left).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_rotate_right).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_save).setOnClickListener(this);

		bitmap = decode(getIntent().getStringExtra("path"));
		// A missing or unreadable image ends the screen at once with RESULT_CANCELED, before
		// handler_save is ever created.
		if (bitmap == null) {
			toastShow.toastShow("无法读取图片");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);

		// msg.obj is the saved file's path, null when saving failed.
		handler_save = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dialog.dismiss();
				if (msg.obj == null) {
					toastShow.toastShow("保存失败");
				} else {
					setResult(RESULT_OK, new Intent().putExtra("path", (String) msg.obj));
					finish();
				}
			}
		};
	}

	// Samples the image down so that its longer side is at most about 800 px.
	private Bitmap decode(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample size until the longer side divided by it is at most 800: for
		// 3000x2000, 3000/2 is 1500 and 3000/4 is 750, so the sample is 4 and the image decodes at
		// about 750x500.
		while (Math.max(options.outWidth, options.outHeight) / sample > 800) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void rotate(float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A 90° turn swaps width and height, so 60x40 becomes 40x60; each call rotates the already
		// rotated bitmap, so turns add up.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gl_modify_avatar_rotate_left:
			rotate(-90);
			break;
		case R.id.gl_modify_avatar_rotate_right:
			rotate(90);
			break;
		case R.id.gl_modify_avatar_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.gl_modify_avatar_save:
			dialog.show();
			GLRequestExecutor.doAsync(new ThreadSave(bitmap));
			break;
		}
	}

	// Crops to the centred square and writes avatar_<millis>.jpg to the app's files dir.
	class ThreadSave implements Runnable {
		Bitmap source;

		ThreadSave(Bitmap source) {
			this.source = source;
		}

		@Override
		public void run() {
			Message msg = new Message();
			try {
				// For 40x60 the side is 40 and the crop starts at (0, 10), keeping the middle 40
				// rows.
				int w = source.getWidth(), h = source.getHeight(), side = Math.min(w, h);
				Bitmap square = Bitmap.createBitmap(source, (w - side) / 2, (h - side) / 2, side, side);
				// Falls back to internal storage when no external files directory is available.
				File dir = getExternalFilesDir(null);
				if (dir == null) {
					dir = getFilesDir();
				}
				// The millisecond timestamp gives a new file name on every save.
				File file = new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg");
				FileOutputStream fos = new FileOutputStream(file);
				// A false result from compress leaves msg.obj null, which the handler reports as a
				// failure; an exception ends the same way.
				boolean ok = square.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
				if (ok) {
					msg.obj = file.getAbsolutePath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler_save.sendMessage(msg);
		}
	}
}
