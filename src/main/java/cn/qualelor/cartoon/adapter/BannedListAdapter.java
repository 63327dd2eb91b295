/*
 * Lists users muted in a circle on top of FooterStateAdapter, which asks this class for the data
 * count and item holders. The action button passes the row's position and user to a
 * BannedUserRemover, which is built with this adapter as its PositionCallback. onPositionClick
 * then removes that entry from the shared list and redraws the whole list. A separate
 * ItemClickListener receives taps on the row itself.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.bean.ZpBannedListBean;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.BannedUserRemover;
import cn.qualelor.cartoon.ui.newsquare.ZpBannedListActivity;

import java.util.List;

/**
 * 圈子里被禁言的用户: 每条可解除禁言, 解除后从列表移除。
 */
public class BannedListAdapter extends FooterStateAdapter implements PositionCallback {

	private final List<ZpBannedListBean.DataList> users;
	private final BannedUserRemover remover;
	private ItemClickListener itemClickListener;

	public BannedListAdapter(List<ZpBannedListBean.DataList> users, ZpBannedListActivity activity, int circleId) {
		this.users = users;
		remover = new BannedUserRemover(this, activity, circleId);
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	protected int getDataCount() {
		return users.size();
	}

	@Override
	protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
		return ManageHolder.create(parent);
	}

	@Override
	protected void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		ManageHolder holder = (ManageHolder) viewHolder;
		final ZpBannedListBean.DataList user = users.get(position);
		holder.setHead(user.getHeadpic());
		holder.name.setText(user.getNickname());
		// Content and reject views of ManageHolder are hidden because a muted-user row only needs
		// the unmute action.
		holder.content.setVisibility(View.GONE);
		holder.reject.setVisibility(View.GONE);
		holder.action.setText("解除禁言");
		holder.action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured at bind time and passed back later through
				// onPositionClick, which range-checks it.
				remover.confirmRemove(position, user);
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(v);
				}
			}
		});
	}

	@Override
	public void onPositionClick(int position) {
		// Out-of-range positions such as -1, or one equal to the size, are ignored.
		if (position >= 0 && position < users.size()) {
			users.remove(position);
			// A full refresh rebinds every row, so each click listener captures its new position
			// after the removal shifts the later rows up.
			notifyDataSetChanged();
		}
	}
}
