/*
 * Shows BookInfo entries as point bill rows, each with a signed status number, an author line and
 * a date split into two fields. Rows reuse their views through a holder stored as the view's tag.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.BookInfo;
import cn.qualelor.cartoon.common.TimeUtil;

import java.util.ArrayList;

public class PointBillAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<BookInfo> items;

	public PointBillAdapter(Context context, ArrayList<BookInfo> infos) {
		this.context = context;
		this.items = infos;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PointBillViewHolder vh;
		// A new view looks up its four TextViews once and keeps them in the holder tag; a recycled
		// view takes them back from the tag.
		if (convertView == null) {
			vh = new PointBillViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.point_bill_item, null);
			vh.text = (TextView) convertView
					.findViewById(R.id.point_bill_text);
			vh.task = (TextView) convertView
					.findViewById(R.id.point_bill_task);
			vh.day = (TextView) convertView.findViewById(R.id.point_bill_day);
			vh.second = (TextView) convertView
					.findViewById(R.id.point_bill_second);
			convertView.setTag(vh);
		} else {
			vh = (PointBillAdapter.PointBillViewHolder) convertView.getTag();
		}
		// A positive status gets a plus sign and one color, while zero and negative values keep
		// their own sign and use the other color. For example, 5 shows "+5", -3 shows "-3" and 0
		// shows "0".
		if (items.get(position).getStatus() > 0) {
			vh.text.setTextColor(Color.parseColor("#ff605a"));
			vh.text.setText("+"
					+ String.valueOf(items.get(position).getStatus()));
		} else {
			vh.text.setTextColor(Color.parseColor("#65c75a"));
			vh.text.setText(String.valueOf(items.get(position).getStatus()));
		}

		// The task text is set when the author is non-empty, and cleared otherwise.
		if (!TextUtils.isEmpty(items.get(position).getAuthor())) {
			vh.task.setText(items.get(position).getAuthor());
		} else {
			vh.task.setText("");
		}
		// The update time is multiplied by 1000 as a long, treating the stored value as seconds
		// and producing milliseconds for formatting.
		long time = items.get(position).getUpdateTime()*1000L;
		String date=TimeUtil.formatDateTime(time);
		// The formatted text is split on spaces: part 0 goes to the day field and part 1 to the
		// second field. Text with no space makes the index 1 access throw
		// ArrayIndexOutOfBoundsException.
		String[]datearr=date.split(" ");
				vh.day.setText(datearr[0]);
				vh.second.setText(datearr[1]);

		return convertView;
	}

	class PointBillViewHolder {
		TextView text;
		TextView task;
		TextView day;
		TextView second;
	}
}
