/*
 * Lists an array of strings as text rows and marks the row whose index equals selected;
 * setSelected only changes the index, so rows show it on their next bind.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

public class TextSelectAdapter extends BaseAdapter {
	Context context;
	String[] items;
	int selected;

	public TextSelectAdapter(Context context, String[] textArr, int selected) {
		this.context = context;
		this.items = textArr;
		this.selected = selected;
	}

	@Override
	public int getCount() {
		// A null array gives a count of zero, so no row is bound for it.
		return null == items ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		return null == items ? null : items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setSelected(int index){
		this.selected = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = (convertView == null) ? AppUtils.getLayoutInflater(
				context).inflate(R.layout.prompt_select_text_item, null)
				: convertView;
		TextView tv = (TextView) convertView.findViewById(R.id.select_txt);
		tv.setText(items[position]);
		// At most one row is marked; an index out of range, such as -1, marks none.
		tv.setSelected(selected == position);
		return convertView;
	}

}
