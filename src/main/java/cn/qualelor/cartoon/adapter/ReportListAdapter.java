/*
 * Lists community circle reports on top of FooterStateAdapter, which handles the footer while this
 * class supplies the data rows. type sets the row actions: 0 shows the report cause with ignore
 * and delete buttons, and any other value shows only restore. Button and row taps go to a
 * SquareReporter, which receives this adapter as its ApplyActionListener; onItemChanged removes
 * the given row and showMessage shows a short toast.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.qualelor.cartoon.bean.ZpReportListBead;
import cn.qualelor.cartoon.callback.ApplyActionListener;
import cn.qualelor.cartoon.presenter.SquareReporter;

import java.util.List;

/**
 * 圈子的举报: type 0 为待处理的举报(可删除被举报内容或忽略), type 1 为已删除的内容(可恢复)。
 * 处理后从列表移除; 点条目打开被举报的帖子或评论。
 */
public class ReportListAdapter extends FooterStateAdapter implements ApplyActionListener {

	private final List<ZpReportListBead> reports;
	private final FragmentActivity activity;
	private final SquareReporter reporter;
	/**
	 * Read on every bind, so after setType the list must be refreshed before existing rows switch
	 * their actions.
	 */
	private int type;

	public ReportListAdapter(List<ZpReportListBead> reports, FragmentActivity activity) {
		this.reports = reports;
		this.activity = activity;
		reporter = new SquareReporter(activity, this);
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	protected int getDataCount() {
		return reports.size();
	}

	@Override
	protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
		return ManageHolder.create(parent);
	}

	@Override
	protected void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		ManageHolder holder = (ManageHolder) viewHolder;
		final ZpReportListBead bead = reports.get(position);
		holder.setHead(bead.getHead());
		holder.name.setText(bead.getNickname());
		holder.content.setText(type == 0 ? "举报原因：" + bead.getCause() + "\n" + bead.getContent() : bead.getContent());
		if (type == 0) {
			holder.reject.setVisibility(View.VISIBLE);
			holder.reject.setText("忽略");
			holder.action.setText("删除");
			holder.reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The final flag tells the reporter which action was chosen: false for ignore,
					// true for delete.
					reporter.onReportClick(bead, position, type, false);
				}
			});
			holder.action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reporter.onReportClick(bead, position, type, true);
				}
			});
		} else {
			holder.reject.setVisibility(View.GONE);
			holder.action.setText("恢复");
			holder.action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Restore also passes false; it is distinguished from ignore only by type not
					// being 0.
					reporter.onReportClick(bead, position, type, false);
				}
			});
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reporter.openDetail(bead.getTarget_type(), bead.getTarget_id(), bead.getComment_id());
			}
		});
	}

	@Override
	public void onItemChanged(int position) {
		// An out-of-range position is ignored instead of throwing. notifyDataSetChanged rebinds
		// every row, so the positions captured by the click listeners match the shortened list.
		if (position >= 0 && position < reports.size()) {
			reports.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public void showMessage(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
