/*
 * Shows a RecyclerView of report entries, each with a title and an expandable content text. On
 * every bind, the KnExpandableTextView is first tied to the row layout and the arrow image. It is
 * then given the content text together with the row position. This adapter only binds; it sets no
 * click handling of its own.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arecyclerview.BaseListAdapter;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ReportUsefulInfo;
import cn.qualelor.cartoon.widget.KnExpandableTextView;

public class ReportUsefulAdapter extends BaseListAdapter<ReportUsefulInfo,ReportUsefulAdapter.ReportUsefulViewHolder> {

	public ReportUsefulAdapter(Context context) {
		super(context);;
	}

	@Override
	public ReportUsefulViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_report_userful_issues, parent, false);
		
		return new ReportUsefulViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ReportUsefulViewHolder holder, int position) {
		final ReportUsefulInfo info = dataList.get(position);
		holder.titleText.setText(info.getTitle());
		// This binding comes before setText, so the text view already holds its row layout and
		// arrow when the content arrives. It is redone on every bind because holders move between
		// rows.
		holder.contentText.bindCollapView(holder.itemLayout, holder.arrowImage);
		holder.contentText.setText(info.getContent(),position);
	}

	/**
	 * A static holder keeps no reference to the adapter, and it looks up its four views once at
	 * creation.
	 */
	static class ReportUsefulViewHolder extends RecyclerView.ViewHolder {
		
		private final TextView titleText;
		private final ImageView arrowImage;
		private final KnExpandableTextView contentText;
		private final RelativeLayout itemLayout;
		public ReportUsefulViewHolder(View view) {
			super(view);
			titleText = (TextView) view.findViewById(R.id.tv_issue);
			arrowImage = (ImageView) view.findViewById(R.id.iv_arrows);
			contentText = (KnExpandableTextView) view.findViewById(R.id.tv_report);
			itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
		}

	}
}
