/*
 * Adapter that turns each map in list, with String values for title, pic, cost and id, into a row
 * showing the title, cost and a picture. getView creates one view per position, keeps it in map
 * and fills it again on every call. Pictures come through the ImageDownloadThread singleton, whose
 * callback finds the ImageView by the picture URL set as its tag. Tapping a row starts
 * ActivityDetailActivity with the row's id as the "id" extra, which that activity sends to the
 * server.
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

import cn.zenlafen.utils.ImageDownloadThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterActivity extends BaseAdapter{

	Context context;
	List<Map<String, Object>> list;
	Bitmap bitmap;
	/**
	 * Holds one inflated view per position for the adapter's lifetime; convertView is never used,
	 * so a view is never shared between positions.
	 */
	Map<Integer, View> map = new HashMap<Integer, View>();
	
	public AdapterActivity(Context context, List<Map<String, Object>> list){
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
			view = View.inflate(context, R.layout.adapter_activity, null);
			map.put(position, view);
		}
		TextView tv_title = (TextView) view.findViewById(R.id.tv_adapter_title);
		TextView tv_score = (TextView) view.findViewById(R.id.tv_adapter_score);
		final ImageView iv_img = (ImageView) view.findViewById(R.id.iv_adapter_activity);
		
		final String title = (String) list.get(position).get("title");
		final String pic = (String) list.get(position).get("pic");
		// cost must be stored as a String, or this cast throws.
		final String cost = (String) list.get(position).get("cost");
		final String id = (String) list.get(position).get("id");
		
		tv_title.setText(title);
		tv_score.setText(cost + " ");
		
		if(!(pic == null || pic.equals("")) ){
			// The tag lets the download callback find this ImageView by URL; if the view is gone
			// or its tag has changed, findViewWithTag returns null and the bitmap is dropped.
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
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ActivityDetailActivity.class);
				intent.putExtra("id", id);
				context.startActivity(intent);
			}
		});
		return view;
	}

}
