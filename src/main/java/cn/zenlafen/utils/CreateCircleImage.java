/*
 * Makes masked copies of a bitmap: it draws an opaque circle or rounded rectangle as a mask, then
 * composites the bitmap over it with SRC_IN so that only pixels inside the shape remain. The three
 * builders repeat the same mask-then-layer steps and differ only in shape, output size and whether
 * text is drawn into the layer. dipToPx turns the text offset from dp into pixels.
 */
package cn.zenlafen.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class CreateCircleImage {


    public Bitmap createCirclePhoto(int size, Bitmap bitmap) {

        // The drawable is stretched to the bounds set below, so a non-square source is distorted
        // rather than cropped.
        Drawable drawableImg = new BitmapDrawable(bitmap);

        // 输出尺寸固定为 200，参数 size 不参与计算
        int IMG_SIZE = 200;
        Bitmap output1 = Bitmap.createBitmap(IMG_SIZE, IMG_SIZE,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output1);
        RectF outerRect = new RectF(0, 0, IMG_SIZE, IMG_SIZE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colour does not matter: only the circle's alpha is kept, because SRC_IN replaces its
        // colour with the layer's.
        paint.setColor(Color.RED);
        canvas.drawCircle(IMG_SIZE / 2, IMG_SIZE / 2, IMG_SIZE / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        drawableImg.setBounds(0, 0, IMG_SIZE, IMG_SIZE);
        // The xfermode paint takes effect when the layer is restored, not while drawing into it,
        // so the drawable must be drawn between saveLayer and restore for the mask to apply.
        canvas.saveLayer(outerRect, paint, Canvas.ALL_SAVE_FLAG);
        drawableImg.draw(canvas);
        canvas.restore();
        return output1;
    }

    public Bitmap createFramedPhoto(int widthPixels, int heightPixels, Bitmap bitmap, float v) {

        Drawable drawableImg = new BitmapDrawable(bitmap);

        Bitmap output1 = Bitmap.createBitmap(widthPixels, heightPixels,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output1);
        RectF outerRect = new RectF(0, 0, widthPixels, heightPixels);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // v is used as both the x and the y corner radius; 0 gives a plain rectangle.
        canvas.drawRoundRect(outerRect, v, v, paint);

        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        drawableImg.setBounds(0, 0, widthPixels, heightPixels);
        canvas.saveLayer(outerRect, paint, Canvas.ALL_SAVE_FLAG);
        drawableImg.draw(canvas);
        canvas.restore();
        return output1;
    }

    public Bitmap createCirclePhotoWithText(int size, Bitmap bitmap, String text, Activity activity) {
        Drawable drawableImg = new BitmapDrawable(bitmap);

        int IMG_SIZE = size;
        Bitmap output1 = Bitmap.createBitmap(IMG_SIZE, IMG_SIZE,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output1);
        RectF outerRect = new RectF(0, 0, IMG_SIZE, IMG_SIZE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(IMG_SIZE / 2, IMG_SIZE / 2, IMG_SIZE / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));

        drawableImg.setBounds(0, 0, IMG_SIZE, IMG_SIZE);
        canvas.saveLayer(outerRect, paint, Canvas.ALL_SAVE_FLAG);
        drawableImg.draw(canvas);

        TextPaint textPanit=new TextPaint();//设置字体风格
        textPanit.setAntiAlias(true);
        // Text size 6 is in pixels, not dp, so it is not scaled by screen density.
        textPanit.setTextSize(6);
        StaticLayout myStaticLayout=new StaticLayout(text, textPanit, output1.getWidth()-8,
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);//选择对齐方式
        // The translation belongs to the layer's save state, so the restore below undoes it. The
        // text is drawn inside the layer and is therefore clipped to the circle as well.
        canvas.translate(0,dipToPx(30, activity));//确定text起始位置
        myStaticLayout.draw(canvas);//canvas上放一个mySL

        canvas.restore();

        return output1;
	}
    
    public int dipToPx(int dip, Activity activity){ //dip 转化为 px
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 30 dip at density 2.75 gives
        // 82.5 + 0.5 = 83.
        return (int) (dip * density + 0.5f);//float->int
    }

}
