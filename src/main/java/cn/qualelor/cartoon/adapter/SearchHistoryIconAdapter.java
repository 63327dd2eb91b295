/*
 * Lists search history rows, each a text and a fixed history icon, with the text taken from each
 * StatusMessage's message. It reuses the item_searchhistory layout, caches both views in a holder
 * kept in the view's tag, and sets the row to left gravity on every bind. getCount, getItem and
 * getItemId treat a null list as empty, and a row's id is the message's code.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.StatusMessage;

import java.util.List;

/**
 * 搜索历史
 */
public class SearchHistoryIconAdapter extends BaseAdapter {
	private Context context;
	private List<StatusMessage> items = null;

	public SearchHistoryIconAdapter(Context context, List<StatusMessage> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list reports 0 rows, so no rows are requested.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The message code serves as the row id, and a null list gives 0.
		return items != null ? items.get(position).getCode() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHistoryIconViewHolder holder;

		if (convertView == null) {
			holder = new SearchHistoryIconViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.item_searchhistory, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_historyName);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.item_historyIcon);
			convertView.setTag(holder);
		} else {
			holder = (SearchHistoryIconViewHolder) convertView.getTag();
		}
		// Each bind also sets left gravity on the root, whose cast needs it to be a LinearLayout.
		// It sets the history icon as well, so a recycled row keeps neither setting from before.
		holder.nameView.setText(items.get(position).getMessage());
		((LinearLayout) convertView).setGravity(Gravity.LEFT);
		holder.iconView.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_search_history));
		return convertView;

	}

	public class SearchHistoryIconViewHolder {
		public TextView nameView;
		public ImageView iconView;
	}
}
