/*
 * Lists reported issues in a RecyclerView. Each row shows the report text, a relative time derived
 * from the item's time value, and a status number that is hidden when the status is 0. Tapping a
 * row hides that status view and opens ReportIssueDetailAc with the report's id and type as
 * extras. dataList and context are not declared in this class and come from BaseListAdapter.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arecyclerview.BaseListAdapter;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ReportListInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.ui.mine.ReportIssueDetailAc;

public class ReportIssueAdapter extends BaseListAdapter<ReportListInfo,ReportIssueAdapter.ReportIssueViewHolder> {

	public ReportIssueAdapter(Context context) {
		super(context);
	}

	@Override
	public ReportIssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_report_issues, parent,false);
		return new ReportIssueViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ReportIssueViewHolder holder, int position) {
		final ReportListInfo info = dataList.get(position);
		holder.contentText.setText(info.getContent());
		
		holder.timeText.setText(DateUtils.formatRelativeSeconds(info.getTime()));
		// Status 0 hides the badge, and any other value shows the number itself, so status 3
		// displays "3". Both branches set visibility because holders are reused and an earlier row
		// may have left the view hidden.
		if(info.getStatus() == 0){
			holder.statusText.setVisibility(View.GONE);
		}else{
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setText(""+info.getStatus());
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the view is hidden on tap; the item's status is left as it is, so rebinding
				// this row shows the number again unless the data is changed elsewhere.
				holder.statusText.setVisibility(View.GONE);
				Intent intent = new Intent( context, ReportIssueDetailAc.class);
				// The detail screen receives these two extras under the keys "targetid" and
				// "problem_type".
				intent.putExtra("targetid", info.getId());
				intent.putExtra("problem_type", info.getType());
				AppUtils.openActivity(context, ReportIssueDetailAc.class,intent,false);
			}
		});
	}

	class ReportIssueViewHolder extends RecyclerView.ViewHolder {
		private final TextView contentText;
		private final TextView timeText;
		private final TextView statusText;

		public ReportIssueViewHolder(View view) {
			super(view);

			contentText = (TextView) view.findViewById(R.id.tv_issue);
			timeText = (TextView) view.findViewById(R.id.tv_reportTime);
			statusText = (TextView) view.findViewById(R.id.tv_issueNum);
		}
	}
}
