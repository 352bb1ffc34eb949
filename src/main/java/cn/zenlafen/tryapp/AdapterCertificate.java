/*
 * Adapter showing each certificate map as a row with title, prize name, a status label and an
 * expiry line; the map holds title, name, status, expire_date, pic, id and pre_pay, all as
 * Strings. Row views are cached per position as in AdapterActivity. Each getView call resets the
 * text, status colour and click listener for that position. The status decides where a tap goes:
 * unpaid rows open PrePayActivity with the pre_pay amount, others open CheckActivity. Images load
 * through ImageDownloadThread, with the URL as the ImageView's tag.
 */
package cn.zenlafen.tryapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenlafen.pay.PrePayActivity;
import cn.zenlafen.utils.ImageDownloadThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterCertificate extends BaseAdapter{
	Context context;
	List<Map<String, Object>> list;
	Bitmap bitmap;
	/**
	 * One row view per position; because the same view comes back for the same position, its click
	 * listener is replaced on every call.
	 */
	Map<Integer, View> map = new HashMap<Integer, View>();
	
	public AdapterCertificate(Context context, List<Map<String, Object>> list){
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null? 0: list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = map.get(position);
		if(view == null){
			view = View.inflate(context, R.layout.adapter_certificate, null);
			map.put(position, view);
		}
		TextView tv_title = (TextView) view.findViewById(R.id.tv_adapter_certificate_title);
		TextView tv_prize = (TextView) view.findViewById(R.id.tv_adapter_certificate_prize);
		TextView tv_status = (TextView) view.findViewById(R.id.tv_adapter_certificate_status);
		TextView tv_time = (TextView) view.findViewById(R.id.tv_adapter_certificate_time);
		final ImageView iv_img = (ImageView) view.findViewById(R.id.iv_adapter_certificate);
		
		final String title = (String) list.get(position).get("title");
		final String prize = (String) list.get(position).get("name");
		final String status = (String) list.get(position).get("status");
		final String time = (String) list.get(position).get("expire_date");
		final String pic = (String) list.get(position).get("pic");
		final String id = (String) list.get(position).get("id");
		final String pre_pay = (String) list.get(position).get("pre_pay");
		
		tv_title.setText(title);
		tv_prize.setText(prize);
		
		// Only status "0" counts as unpaid, and every other value is shown as paid; a missing
		// status throws here.
		if(status.equals("0")){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PrePayActivity.class);
					intent.putExtra("prize", prize);
					// The price extra carries the row's pre_pay field.
					intent.putExtra("price", pre_pay);
					intent.putExtra("id", id);
					context.startActivity(intent);
				}
			});
			tv_status.setText("待支付");
			tv_status.setBackgroundColor(context.getResources().getColor(R.color.light_green));
		}else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CheckActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("prize", prize);
					context.startActivity(intent);
				}
			});
			tv_status.setText("已支付");
			tv_status.setBackgroundColor(context.getResources().getColor(R.color.gray));
		}
		// The expiry date is followed by the suffix; a missing value shows as "null".
		tv_time.setText(time+"过期");
		
		
		if(!(pic == null || pic.equals("")) ){
			// The URL tag lets the asynchronous callback find this ImageView; a missing or changed
			// tag makes the callback skip the bitmap.
			iv_img.setTag(pic);
			
			ImageDownloadThread.ImageDownloadItem item = new ImageDownloadThread.ImageDownloadItem();
			item.imageUrl = pic;
			final View view2 = view;
			item.callback = new ImageDownloadThread.ImageDownloadCallback() {
				@Override
				public void update(Bitmap bitmap, String imageUrl, boolean flag) {
					ImageView imgView = (ImageView) view2.findViewWithTag(imageUrl);
					if(imgView!=null && bitmap!=null) {
						imgView.setImageBitmap(bitmap);
					}
				}
			};
			
			ImageDownloadThread imageDownloadThread = ImageDownloadThread.getInstance();
			imageDownloadThread.downloadWithCache(item);
		}
		return view;
	}

}
