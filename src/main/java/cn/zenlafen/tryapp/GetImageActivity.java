/*
 * Lets the user pick a picture from the album or take one with the camera, then passes its file
 * path to CropImageActivity and keeps the path of the cropped result. Both buttons start an
 * activity for a result, and onActivityResult routes each reply by request code. Camera and album
 * replies resolve a file path, store it in the application object and launch the crop screen. The
 * crop reply stores the returned path and closes this screen, so the path left in MyApplication at
 * that point is this activity's output.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;

import cn.zenlafen.utils.ToastShow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import so.udl.cropimage.CropImageActivity;

// 从相册、相机选择图片的界面
public class GetImageActivity extends Activity {

    ToastShow toastShow;

    /**
     * Request codes that tie each onActivityResult call to the request that produced it.
     */
    final int FLAG_CHOOSE_IMG = 0;
    final int FLAG_CHOOSE_PHONE = 1;
    final int FLAG_MODIFY_FINISH = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_image_activity);
        init();
    }

    private void init() {
        toastShow = new ToastShow(this);
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnIntent);
        // A reply with no Intent is ignored whatever its request or result code.
        if (imageReturnIntent != null) {
            switch (requestCode) {
                case FLAG_CHOOSE_PHONE:
                    // The case label already fixes requestCode, so resultCode == RESULT_OK alone
                    // decides whether this branch runs; the same holds in the other two cases.
                    if (requestCode == FLAG_CHOOSE_PHONE
                            && resultCode == RESULT_OK) {

                        String state = Environment.getExternalStorageState();

                        // Without mounted external storage the picture cannot be saved, so nothing
                        // is stored and no crop starts.
                        if (!state.equals(Environment.MEDIA_MOUNTED)) {
                            toastShow.toastShow("sd卡不可用");
                            return;
                        } else {
                            // Names the file from the current time: year, month, day, an
                            // underscore, then 24-hour hours, minutes and seconds, followed by
                            // .jpg.
                            String filename = DateFormat.format("yyyyMMdd_HHmmss",
                                    Calendar.getInstance(Locale.CHINA))
                                    + ".jpg";
                            // No output location was given to the camera, so it returns its image
                            // as a Bitmap in the "data" extra.
                            Bitmap b = (Bitmap) imageReturnIntent.getExtras()
                                    .get("data");

                            FileOutputStream fos = null;

                            File dir = new File("/sdcard/tryapp/myImage/");
                            // The return value is ignored. If the folder still cannot be made,
                            // opening the file below fails and the storage toast is shown.
                            dir.mkdirs();
                            String pathString = "/sdcard/tryapp/myImage/"
                                    + filename;
                            try {
                                fos = new FileOutputStream(pathString);
                                // Quality 100 is the highest JPEG quality setting.
                                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                toastShow.toastShow("sd卡不可用");
                                return;
                            } finally {
                                // 文件未能打开时 fos 为 null
                                if (fos != null) {
                                    try {
                                        fos.flush();
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            ((MyApplication) getApplication()).setImgpath(pathString);

                            Intent intent = new Intent(GetImageActivity.this,
                                    CropImageActivity.class);
                            intent.putExtra("path",
                                    ((MyApplication) getApplication()).getImgpath());
                            startActivityForResult(intent, FLAG_MODIFY_FINISH);
                        }
                    }
                    break;

                case FLAG_CHOOSE_IMG:// 从相册中选择
                    if (requestCode == FLAG_CHOOSE_IMG
                            && resultCode == RESULT_OK) {

                        ContentResolver resolver = getContentResolver();

                        Uri originalUri = imageReturnIntent.getData();

                        String[] proj = {MediaStore.Images.Media.DATA};

                        // Looks up the file-path column for the chosen content Uri; the activity
                        // manages this cursor's lifecycle.
                        @SuppressWarnings("deprecation")
                        Cursor cursor = managedQuery(originalUri, proj, null, null, null);

                        // 图片没有文件路径时请用户另选
                        int column_index = cursor == null ? -1 : cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA);

                        // The -1 set for a null cursor is tested first, so cursor is never
                        // dereferenced when null. A cursor with no row, or a null path, also leads
                        // to the retry toast.
                        if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
                            toastShow.toastShow("请选择其他头像");
                            return;
                        }
                        ((MyApplication) getApplication()).setImgpath(cursor
                                .getString(column_index));

                        Intent intent = new Intent(GetImageActivity.this,
                                CropImageActivity.class);
                        intent.putExtra("path",
                                ((MyApplication) getApplication()).getImgpath());
                        startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    }
                    break;

                case FLAG_MODIFY_FINISH:
                    if (requestCode == FLAG_MODIFY_FINISH
                            && resultCode == RESULT_OK) {
                        // The crop screen returns its result path in the "path" extra, which
                        // replaces the stored path before this screen finishes.
                        String path = imageReturnIntent.getStringExtra("path");

                        ((MyApplication) getApplication()).setImgpath(path);

                        finish();

                    }
                    break;
            }
        }
    }

    /**
     * Offers any app that can open image content; its reply returns under FLAG_CHOOSE_IMG.
     */
    public void getFromAlbum(View v) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(i, FLAG_CHOOSE_IMG);
    }

    public void getFromCamera(View v) {
        // The camera's reply returns under FLAG_CHOOSE_PHONE.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, FLAG_CHOOSE_PHONE);
    }

    public void back(View v) {
        finish();
    }
}
