/*
 * Shows book labels as grid text items, aligning each by its place in a row of three.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.List;

public class LabelAdapter  extends BaseAdapter{
	private List<BookLabel> labels;
	private Context context;
	private int columns;
	public LabelAdapter(Context context,  int columns, List<BookLabel> labels){
		this.context = context;
		this.labels = labels;
		this.columns = columns;
	}
	
	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		LayoutInflater layoutInflater = AppUtils.getLayoutInflater(context);
		// A new view is inflated on each call and convertView is not reused. labels must be
		// non-null, since getCount reads its size.
		View v = layoutInflater.inflate(R.layout.book_detail_label_item, null);
		BookLabel book = labels.get(position);
		TextView label = (TextView)v.findViewById(R.id.label_txt);
		label.setText(book.mLabelName);
		LinearLayout ll = (LinearLayout)v.findViewById(R.id.ll_item);
		
		// Alignment cycles every three positions regardless of columns. Position 4 gives 4 % 3 = 1
		// and is centered; position 5 aligns right.
		if(position % 3 == 0){
			ll.setGravity(Gravity.LEFT);
		}
		else if(position % 3 == 1){
			ll.setGravity(Gravity.CENTER);
		}
		else if(position % 3 == 2){
			ll.setGravity(Gravity.RIGHT);
		}
		return v;
	}
}
