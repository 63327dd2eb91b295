/*
 * Feeds a list widget from AdviceBean entries, turning each into a row with its content, a
 * formatted time and a red dot when unread; rows are recycled through a view holder kept in the
 * view's tag.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.AdviceBean;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.List;

public class AdviceListAdapter extends BaseAdapter {
	
	private Context context;
	private List<AdviceBean> items;
	
	public AdviceListAdapter(Context context, List<AdviceBean> items) {
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Returns the list the adapter reads from, not a copy, so changes made through it show up once
	 * the adapter is told its data changed.
	 */
	public List<AdviceBean> getItems() {
		return items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh view is inflated and searched for its children; a recycled view already
		// carries its holder in the tag, which the lines below rely on.
		if (convertView == null) {
			convertView = AppUtils.getInflater(context).inflate(R.layout.advice_list_item, null);
			AdviceViewHolder holder = new AdviceViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.advice_title);
    		holder.dateView = (TextView)convertView.findViewById(R.id.advice_date);
    		holder.redDot = (ImageView)convertView.findViewById(R.id.red_point);
    		convertView.setTag(holder);
		}
		
		AdviceViewHolder holder = (AdviceViewHolder)convertView.getTag();
		AdviceBean bean = items.get(position);
		holder.titleView.setText(bean.getContent());
		holder.dateView.setText(CartoonHelper.formatTimestamp(bean.getTime()));
		// Only an unread value of exactly 1 shows the dot; any other value sets it GONE, which
		// also frees its space.
		if(bean.getUnread() == 1) {
			holder.redDot.setVisibility(View.VISIBLE);
		} else {
			holder.redDot.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class AdviceViewHolder {
		public TextView titleView;
		public TextView dateView;
		public ImageView redDot; 
	}

}
