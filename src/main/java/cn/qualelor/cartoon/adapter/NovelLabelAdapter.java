/*
 * Supplies label rows for a list view from a shared list of novel labels, showing each label's
 * name in the book_detail_label_item layout. The row count is capped by maxCount when it is
 * positive, so only the first maxCount labels ever reach getView, while getItem and getItemId read
 * the list directly by position.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import java.util.ArrayList;

/**
 * 小说详情的标签列表；maxCount 大于0时最多显示这么多个
 */
public class NovelLabelAdapter extends BaseAdapter {

	private final Activity activity;
	/**
	 * Zero or a negative value shows every label; with maxCount 3 and 5 labels the count is 3, and
	 * with maxCount 0 it is 5.
	 */
	private final int maxCount;
	private final ArrayList<NovelDetailInfo.NovelDetailLabel> labels;

	public NovelLabelAdapter(Activity activity, int maxCount, ArrayList<NovelDetailInfo.NovelDetailLabel> labels) {
		this.activity = activity;
		this.maxCount = maxCount;
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return maxCount > 0 ? Math.min(maxCount, labels.size()) : labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return labels.get(position).getLabel_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.book_detail_label_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.label_txt)).setText(labels.get(position).getLabelname());
		return convertView;
	}
}
