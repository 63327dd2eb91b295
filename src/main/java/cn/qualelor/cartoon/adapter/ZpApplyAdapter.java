/*
 * Lists join requests for a circle, each with pass and refuse buttons. A tap records the request
 * in handled and asks ApplyActionHandler to act, passing the request's index in handled. The
 * handler reports back through onItemChanged with that index, which removes the request from the
 * visible list, and through showMessage, which shows a toast.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.qualelor.cartoon.bean.ZpApplyListBean;
import cn.qualelor.cartoon.callback.ApplyActionListener;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.ApplyActionHandler;
import cn.qualelor.cartoon.ui.newsquare.ZpApplyListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 加入圈子的申请: 每条可通过或拒绝, 处理后从列表移除。
 */
public class ZpApplyAdapter extends FooterStateAdapter implements ApplyActionListener {

	/** 操作类型: 0 通过, 1 拒绝 */
	private static final int PASS = 0;
	/**
	 * Sent to the handler to refuse a request; PASS (0) approves it.
	 */
	private static final int REFUSE = 1;

	/**
	 * The visible requests; onItemChanged removes entries from this list itself.
	 */
	private final List<ZpApplyListBean.DataList> applies;
	private final ZpApplyListActivity activity;
	private final ApplyActionHandler actionHandler;
	/** 已发起操作的申请, 回调中的序号指向此列表 */
	private final List<ZpApplyListBean.DataList> handled = new ArrayList<>();

	public ZpApplyAdapter(List<ZpApplyListBean.DataList> applies, ZpApplyListActivity activity) {
		this.applies = applies;
		this.activity = activity;
		// Passes this adapter as the listener that receives results and messages, plus the current
		// user's id.
		actionHandler = new ApplyActionHandler(activity, this, AppUtils.getAppContext(activity).getUserId());
	}

	@Override
	protected int getDataCount() {
		return applies.size();
	}

	@Override
	protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
		return ManageHolder.create(parent);
	}

	@Override
	protected void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		ManageHolder holder = (ManageHolder) viewHolder;
		final ZpApplyListBean.DataList item = applies.get(position);
		holder.setHead(item.getHeadpic());
		holder.name.setText(item.getNickname());
		holder.content.setText(item.getContent());
		// The reject button and both labels are set on every bind, because holders are reused.
		holder.reject.setVisibility(View.VISIBLE);
		holder.reject.setText("拒绝");
		holder.action.setText("通过");
		holder.reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap appends, so tapping the same request twice adds it twice and sends two
				// actions with different indexes.
				handled.add(item);
				actionHandler.onApplyAction(REFUSE, item, handled.size() - 1);
			}
		});
		holder.action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handled.add(item);
				actionHandler.onApplyAction(PASS, item, handled.size() - 1);
			}
		});
	}

	@Override
	public void onItemChanged(int position) {
		// Indexes outside handled are ignored.
		if (position >= 0 && position < handled.size()) {
			// Finds the request by equals; if an earlier result already removed it, indexOf
			// returns -1 and nothing changes.
			int index = applies.indexOf(handled.get(position));
			if (index >= 0) {
				applies.remove(index);
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void showMessage(String message) {
		// Shown with the activity as context, for the duration of a short toast.
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
