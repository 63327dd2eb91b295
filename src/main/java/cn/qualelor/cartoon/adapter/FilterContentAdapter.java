/*
 * Lists the labels of one SelectorModel as item views and styles the item the model reports as
 * selected differently from the others. Each view reads its label, selection state, view mode and
 * color straight from the model, so calling notifyDataSetChanged after the model's selection
 * changes is enough to restyle the list.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.SelectorModel;
import cn.qualelor.cartoon.common.AppUtils;

public class FilterContentAdapter extends BaseAdapter {

	private Context context;
	private SelectorModel selector;
	
	public FilterContentAdapter(SelectorModel selector, Context c) {
		this.selector = selector;
		this.context = AppUtils.getAppContext(c);
	}
	
	@Override
	public int getCount() {
		// Count and labels both come from the model, so positions here are the model's label
		// indexes.
		return selector.getCount();
	}

	@Override
	public Object getItem(int position) {
		return getContentText(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = AppUtils.getInflater(context).inflate(R.layout.pop_filter_content_text, null);
		}
		
		TextView text = (TextView) convertView.findViewById(R.id.content_text);
		
		text.setText(getContentText(position));
		
		if (selector.isSelected(position)) {//选中
			// Selected text always takes color index 0, while the group header in
			// FilterGroupAdapter uses the index equal to the view mode; Color.parseColor throws
			// IllegalArgumentException for a string it cannot parse.
			String colorHex = selector.getColorHex(0);
			// View modes 1 to 4 each pick their own background drawable; any other mode sets no
			// background in this branch.
			if (selector.getViewMode() == 1) {
				text.setBackgroundResource(R.drawable.typeline3);
			} else if (selector.getViewMode() == 2) {
				text.setBackgroundResource(R.drawable.typeline4);
			} else if (selector.getViewMode() == 3) {
				text.setBackgroundResource(R.drawable.typeline5);
			} else if (selector.getViewMode() == 4) {
				text.setBackgroundResource(R.drawable.typeline6);				
			}
			text.setTextColor(Color.parseColor(colorHex));
		} else {//普通的样式
			
			text.setBackgroundResource(R.drawable.typeline);
			text.setTextColor(context.getResources().getColor(R.color.about_black));
			
		}
		
		return convertView;
	}
	
	public String getContentText(int position) {
		return selector.getLabel(position);
	}

	
}
