/*
 * Routes positions below getDataCount to the subclass's holder creation and binding, and renders
 * the one extra last position as a centered gray TextView built in code. Subclasses supply only
 * the data count and the data holders. setFooterState stores the state and redraws only the footer
 * row. ManageHolder is the shared data row holder for the manage layout.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 圈子管理列表(申请、禁言、举报)的适配器基类: 条目之后有一行加载状态。
 * 状态: 0 不显示, 2 正在加载, 3 加载失败, 4 没有更多。
 */
public abstract class FooterStateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Data rows use view type 0, so subclasses get a single data view type.
	 */
	private static final int TYPE_FOOTER = 1;

	private int footerState;

	public void setFooterState(int state) {
		footerState = state;
		// getItemCount is the data count plus one, so the last position is always the footer.
		notifyItemChanged(getItemCount() - 1);
	}

	protected abstract int getDataCount();

	protected abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent);

	protected abstract void bindItemHolder(RecyclerView.ViewHolder holder, int position);

	@Override
	public int getItemCount() {
		// The footer row is counted even with no data; binding then hides it.
		return getDataCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == getDataCount() ? TYPE_FOOTER : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != TYPE_FOOTER) {
			return createItemHolder(parent);
		}
		TextView footer = new TextView(parent.getContext());
		footer.setGravity(Gravity.CENTER);
		footer.setTextColor(0xFF999999);
		// 12 dp of vertical padding converted to pixels, e.g. 24 px at density 2.0.
		int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
		footer.setPadding(0, pad, 0, pad);
		footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// An anonymous subclass, since RecyclerView.ViewHolder is abstract.
		return new RecyclerView.ViewHolder(footer) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) != TYPE_FOOTER) {
			bindItemHolder(holder, position);
			return;
		}
		TextView footer = (TextView) holder.itemView;
		switch (footerState) {
			case 2:
				footer.setText("正在加载...");
				break;
			case 3:
				footer.setText("加载失败");
				break;
			case 4:
				footer.setText("没有更多了");
				break;
			// State 0, and any value other than 2, 3 or 4, shows no text.
			default:
				footer.setText("");
				break;
		}
		// With zero data rows the footer stays hidden whatever the state, so an empty list shows
		// neither loading nor no-more text.
		footer.setVisibility(footerState == 0 || getDataCount() == 0 ? View.GONE : View.VISIBLE);
	}

	/** 条目: 头像、名字、内容、两个按钮 */
	static class ManageHolder extends RecyclerView.ViewHolder {
		final com.facebook.drawee.view.SimpleDraweeView head;
		final TextView name;
		final TextView content;
		final TextView reject;
		final TextView action;

		ManageHolder(View itemView) {
			super(itemView);
			head = (com.facebook.drawee.view.SimpleDraweeView) itemView.findViewById(cn.qualelor.cartoon.R.id.i_head);
			name = (TextView) itemView.findViewById(cn.qualelor.cartoon.R.id.t_name);
			content = (TextView) itemView.findViewById(cn.qualelor.cartoon.R.id.t_content);
			reject = (TextView) itemView.findViewById(cn.qualelor.cartoon.R.id.b_reject);
			action = (TextView) itemView.findViewById(cn.qualelor.cartoon.R.id.b_action);
		}

		/**
		 * Inflates item_circle_manage without attaching, since RecyclerView adds the view itself.
		 */
		static ManageHolder create(ViewGroup parent) {
			return new ManageHolder(android.view.LayoutInflater.from(parent.getContext())
					.inflate(cn.qualelor.cartoon.R.layout.item_circle_manage, parent, false));
		}

		void setHead(String url) {
			// A null or empty URL leaves the avatar as it is.
			if (url != null && url.length() > 0) {
				head.setImageURI(android.net.Uri.parse(url));
			}
		}
	}
}
