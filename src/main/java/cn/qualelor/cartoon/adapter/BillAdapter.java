/*
 * Feeds an ExpandableListView with a two-level bill history. Each BillYear is a group row showing
 * its year, and the Bill entries in its result list are child rows showing a title, a date and a
 * coin amount. Stored times are seconds and are turned into milliseconds before formatting. The
 * currency unit text is read once in the constructor and appended to every non-empty amount.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.Bill;
import cn.qualelor.cartoon.bean.BillYear;
import cn.qualelor.cartoon.common.StringUtils;

import java.util.List;

public class BillAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<BillYear> billYears;
	private String moneyUnit;

	public BillAdapter(Context context, List<BillYear> billYears) {
		super();
		this.context = context;
		this.billYears = billYears;
		// Cached here so getChildView does not hit resources for every row.
		moneyUnit = context.getResources().getString(R.string.ks_money_unit);
	}

	@Override
	public int getGroupCount() {
		// A null list is reported as zero groups, so the list shows empty instead of failing.
		return billYears != null ? billYears.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The number of children is the size of that year's result list.
		return billYears.get(groupPosition).getResult().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return billYears.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return billYears.get(groupPosition).getResult().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_year, null);
		}
		TextView tv_year = (TextView) convertView.findViewById(R.id.tv_year);
		// The L suffix keeps the multiplication in long arithmetic: 1500000000 seconds becomes
		// 1500000000000 ms, which would overflow int.
		tv_year.setText(StringUtils.formatYear(billYears.get(groupPosition).getTimes() * 1000L));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_bill, null);
		}
		TextView tv_title = (TextView) convertView
				.findViewById(R.id.point_bill_text);
		TextView tv_day = (TextView) convertView
				.findViewById(R.id.point_bill_day);
		TextView tv_num = (TextView) convertView
				.findViewById(R.id.daibi_num);
		Bill bill = billYears.get(groupPosition).getResult().get(childPosition);
		// A null or empty title is shown as an empty string.
		tv_title.setText((TextUtils.isEmpty(bill.getTitle())?"":bill.getTitle()));
		tv_day.setText(StringUtils.formatDate(bill.getTimes() * 1000L));
		// A coin of "20" is shown as "20" followed by the unit; an empty coin shows nothing rather
		// than a bare unit.
		tv_num.setText((TextUtils.isEmpty(bill.getCoin()) ? "" : bill.getCoin() + moneyUnit));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
