/*
 * Binds the "more" list of recommended books in a RecyclerView; BaseRecyclerAdapter holds the
 * data, and setItems and addItems replace or extend it. Each row shows cover, title, author,
 * serial state, an update or view-count line and a description, and the divider is hidden under
 * the last row. A tap on the row container passes the position, the bean, its view_type and the
 * holder to the base adapter's click listener.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.RecommendMoreDetialBean;
import cn.qualelor.cartoon.common.AppUtils;

import com.arecyclerview.BaseRecyclerAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 推荐栏目"更多"的书单, 点击时把书的 view_type(0 漫画, 其它条漫)一并交给 OnItemClickListener。
 */
public class RecommendAdapter extends BaseRecyclerAdapter<RecommendMoreDetialBean> {

	public RecommendAdapter(Context context) {
		super(context);
	}

	public void setItems(List<RecommendMoreDetialBean> items) {
		setData(items);
	}

	public void addItems(List<RecommendMoreDetialBean> items) {
		appendData(items);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RecommendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_high_score, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		final RecommendViewHolder holder = (RecommendViewHolder) viewHolder;
		final RecommendMoreDetialBean bean = dataList.get(position);
		// With an empty thumb the image is cleared explicitly, so a recycled row does not go on
		// showing the previous book's cover.
		if (!TextUtils.isEmpty(bean.getThumb())) {
			holder.coverView.setImageURI(Uri.parse(bean.getThumb()));
		} else {
			holder.coverView.setImageURI((Uri) null);
		}
		holder.nameView.setText(bean.getTitle());
		holder.authorView.setText(bean.getAuthor());
		// Only status_bz 1 counts as serializing; every other value, including 0, shows as
		// finished.
		holder.stateView.setText(bean.getStatus_bz() == 1 ? "连载中" : "已完结");
		// Shows the latest chapter when a name is present, otherwise the formatted view count.
		holder.foreView.setText(TextUtils.isEmpty(bean.getUpdate_chapter_name()) ? "人气 " + AppUtils.formatCount(bean.getViews())
				: "更新至" + bean.getUpdate_chapter_name());
		holder.descView.setText(bean.getDescription());
		holder.tagView.setVisibility(View.GONE);
		// Uses the item count at bind time: with 10 items only position 9 loses its divider.
		holder.lineView.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOnItemClickListener() != null) {
					// position is the value captured at bind time, not a live adapter position.
					getOnItemClickListener().onItemClick(position, bean, bean.getView_type(), holder);
				}
			}
		});
	}

	public class RecommendViewHolder extends RecyclerView.ViewHolder {
		LinearLayout container;
		SimpleDraweeView coverView;
		TextView nameView;
		TextView authorView;
		TextView stateView;
		TextView foreView;
		TextView descView;
		TextView tagView;
		View lineView;

		public RecommendViewHolder(View itemView) {
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.ll_itemView);
			coverView = (SimpleDraweeView) itemView.findViewById(R.id.ivBookCover);
			nameView = (TextView) itemView.findViewById(R.id.tvBookName);
			authorView = (TextView) itemView.findViewById(R.id.tvBookAuthor);
			stateView = (TextView) itemView.findViewById(R.id.tvNewState);
			foreView = (TextView) itemView.findViewById(R.id.tvFore);
			descView = (TextView) itemView.findViewById(R.id.tvBookDes);
			tagView = (TextView) itemView.findViewById(R.id.tag_name_tv);
			lineView = itemView.findViewById(R.id.item_high_score_line_view);
		}
	}
}
