/*
 * Adapter listing purchasable products. Each map gives a String price, an Integer score and a
 * String id, shown as a price with a currency sign and a score. Rows are cached per position like
 * the other adapters, and tapping one opens PayActivity with score, price and id as extras.
 */
package cn.zenlafen.tryapp;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zenlafen.pay.PayActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterProduct extends BaseAdapter {
	Context context;
	List<Map<String, Object>> list;
	Map<Integer, View> map = new HashMap<Integer, View>();

	public AdapterProduct(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
		if (view == null) {
			view = View.inflate(context, R.layout.adapter_product, null);
			map.put(position, view);
		}
		TextView tv_price = (TextView) view.findViewById(R.id.tv_product_adapter_price);
		TextView tv_score = (TextView) view.findViewById(R.id.tv_product_adapter_score);

		final String price = (String) list.get(position).get("price");
		// score must be stored as an Integer, unlike the String fields in the other adapters; a
		// missing one shows as "null".
		final Integer score = (Integer) list.get(position).get("score");
		final String id = (String) list.get(position).get("id");
		
		tv_price.setText("￥" + price);
		tv_score.setText(score + "");
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PayActivity.class);
				intent.putExtra("score", score);
				intent.putExtra("price", price);
				intent.putExtra("id", id);
				context.startActivity(intent);
			}
		});
		
		return view;
	}

}
