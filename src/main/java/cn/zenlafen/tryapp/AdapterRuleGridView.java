/*
 * Adapts a list of entries to a grid of at most four cells, each showing the entry's "name" and
 * three images. The entry's "rule" is split on commas, and each of its first three ids is matched
 * against the "id" of list_resources to get a "pic" URL. Each URL is fetched through the shared
 * ImageDownloadThread, whose callback finds the target ImageView inside the cell by a tag of URL
 * plus slot index. Cell size comes from the screen size on every getView call, so context must be
 * an Activity.
 */
package cn.zenlafen.tryapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenlafen.utils.ImageDownloadThread;

import java.util.List;
import java.util.Map;

public class AdapterRuleGridView extends BaseAdapter {

	public AdapterRuleGridView(Context context,
			List<Map<String, Object>> list,
			List<Map<String, Object>> list_resources) {
		this.context = context;
		this.list = list;
		this.list_resources = list_resources;
	}

	Context context;
	List<Map<String, Object>> list;
	List<Map<String, Object>> list_resources;

	/**
	 * Shows at most four entries: 7 entries give 4, 3 give 3, and a null list gives 0.
	 */
	@Override
	public int getCount() {
		if(list == null)
			return 0;
		else
			return list.size()<=4 ? list.size() : 4;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		// A recycled cell keeps its views, but the tags set below are overwritten, so callbacks
		// still pending for the cell's earlier URLs no longer find a view to draw into.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.grid_adapter_view,
					null);
		}
		LinearLayout ll = (LinearLayout) convertView
				.findViewById(R.id.ll_grid_adapter);
		WindowManager wm = ((Activity) context)
				.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// Width is 9/20 of the screen width and height is a ninth of the screen height less 55 dp;
		// at 1080x1920 and density 3 that is 486 by (1920 - 165) / 9 = 195 px.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(width * 9 / 20,
				(height - dipToPx(55)) / 9);
		ll.setLayoutParams(params);

		final ImageView[] ivs = new ImageView[3];
		ivs[0] = (ImageView) convertView.findViewById(R.id.iv_grid_adapter1);
		ivs[1] = (ImageView) convertView.findViewById(R.id.iv_grid_adapter2);
		ivs[2] = (ImageView) convertView.findViewById(R.id.iv_grid_adapter3);
		TextView tv_content = (TextView) convertView
				.findViewById(R.id.tv_grid_adapter);
		String name = (String) list.get(postion).get("name");
		String rule = (String) list.get(postion).get("rule");
		// Needs at least three comma-separated ids, since slots 0 to 2 are read.
		final String[] rules = rule.split(",");
	
		tv_content.setText(name);
		
		final View view = convertView;
		
		for (int i = 0; i < 3; i++) {
			// If no resource id matches, pic stays empty and the slot is tagged with just its
			// index.
			String pic = "";
			for (int j = 0; j < list_resources.size(); j++) {
				Map<String, Object> temp = list_resources.get(j);
				String id = (String) temp.get("id");
				if (id.equals(rules[i])) {
					pic = (String) temp.get("pic");
					break;
				}
			}
			// tag carries the image index so the callback can find every view showing this url
			ivs[i].setTag(pic + i);
			ImageDownloadThread.ImageDownloadItem item = new ImageDownloadThread.ImageDownloadItem();
			item.imageUrl = pic;
			item.callback = new ImageDownloadThread.ImageDownloadCallback() {

				@Override
				public void update(Bitmap bitmap, String imageUrl,
						boolean fromFile) {
					ImageView imageViewByTag0 = (ImageView) view.findViewWithTag(imageUrl + "0");
					ImageView imageViewByTag1 = (ImageView) view.findViewWithTag(imageUrl + "1");
					ImageView imageViewByTag2 = (ImageView) view.findViewWithTag(imageUrl + "2");
					// A null bitmap leaves the current image in place.
					if (imageViewByTag0 != null && bitmap != null) {
						imageViewByTag0.setImageBitmap(bitmap);
					}
					if(imageViewByTag1 != null && bitmap != null){
						imageViewByTag1.setImageBitmap(bitmap);
					}
					if(imageViewByTag2 != null && bitmap != null){
						imageViewByTag2.setImageBitmap(bitmap);
					}
				}
			};
			ImageDownloadThread imageDownloadThread = ImageDownloadThread.getInstance();
			imageDownloadThread.downloadWithCache(item);
		}
		return convertView;
	}

	public int dipToPx(int dp)
	{
	 Resources r = context.getResources();
	 float scale = r.getDisplayMetrics().density;
	 // Rounds to the nearest pixel: 55 dp at density 1.5 gives 82.5 + 0.5 = 83.
	 return (int)(dp * scale + 0.5f);
	}

}
