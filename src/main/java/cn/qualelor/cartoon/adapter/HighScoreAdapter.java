/*
 * Binds book detail records into RecyclerView rows showing cover, title, author, update state,
 * description, optional tag and a divider. The constructor's style value decides what the tvFore
 * text shows. bindViewHolder resets the per-row visibility each time, because holders are
 * recycled, and then forwards taps to the base adapter's item click listener.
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
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

import com.arecyclerview.BaseRecyclerAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

import java.math.BigDecimal;

public class HighScoreAdapter extends BaseRecyclerAdapter<CartoonBookDetailInfo> {

	/**
	 * With this style foreView is left to bindExtraInfo, which is empty here, so a subclass must
	 * fill it.
	 */
	public static final int STYLE_DEFAULT = 0;
	/**
	 * Fixed at construction and checked on every bind, so changing it needs a new adapter.
	 */
	private final int style;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		bindViewHolder((HighScoreViewHolder) holder, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHighScoreViewHolder(viewGroup, i);
	}

	public HighScoreAdapter(Context context, int style) {
		super(context);
		this.style = style;
	}

	public HighScoreViewHolder createHighScoreViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_high_score, parent, false);
		return new HighScoreViewHolder(convertView);

	}

	public void bindViewHolder(final HighScoreViewHolder holder, final int position) {
		final CartoonBookDetailInfo info = dataList.get(position);
		// Only the last row hides its divider. The else branch restores it, because a recycled
		// holder may last have been bound as the final row.
		if (getItemCount() - 1 == position) {
			if (holder.lineView.getVisibility() == View.VISIBLE) {
				holder.lineView.setVisibility(View.GONE);
			}
		} else {
			if (holder.lineView.getVisibility() == View.GONE) {
				holder.lineView.setVisibility(View.VISIBLE);
			}
		}

		bindBookInfo(holder, info);

		// A new listener is set on each bind so that it captures this row's position and info; it
		// does nothing until an item click listener is registered.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOnItemClickListener() != null) {
					getOnItemClickListener().onItemClick(position, info, holder);
				}
			}
		});

	}

	protected void bindBookInfo(HighScoreViewHolder holder, final CartoonBookDetailInfo info) {

		holder.coverView.setImageURI(Uri.parse(info.getThumb()));

		holder.nameView.setText(info.getTitle());
		holder.authorView.setText(info.getAuthor());
		holder.stateView.setText(info.getGx_TypeText());
		if (style == STYLE_DEFAULT) {
			bindExtraInfo(holder, info);
		} else {
			// Style 2 shows the average score rounded half-up to one decimal, e.g. 8.25 becomes
			// "8.3分".
			if (style == 2) {
				holder.stateView.setText(info.getGx_TypeText());
				BigDecimal bd = new BigDecimal(info.getAverage_score());
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				holder.foreView.setText(bd + "分");

			} else if (style == 1) {
				holder.foreView.setText("更新至" + info.getUpdateChapterName());

			} else {

				holder.foreView.setText("更新至" + info.getUpdateChapterName());
			}
		}
		// getDecription is preferred and getDescription is the fallback. If both are null,
		// descView is cleared.
		if (info.getDecription() != null) {
			holder.descView.setText(info.getDecription());
		} else if (info.getDescription() != null) {
			holder.descView.setText(info.getDescription());
		} else {
			holder.descView.setText("");
		}

		// The tag view is shown only for a non-empty tag name and hidden otherwise, so a recycled
		// row never keeps an old tag.
		if (!TextUtils.isEmpty(info.getTag_name())) {
			if (holder.tagView.getVisibility() == View.GONE) {
				holder.tagView.setVisibility(View.VISIBLE);
			}
			holder.tagView.setText(info.getTag_name());
		} else {
			if (holder.tagView.getVisibility() == View.VISIBLE) {
				holder.tagView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Hook called only for STYLE_DEFAULT; it does nothing here.
	 */
	protected void bindExtraInfo(HighScoreViewHolder holder, CartoonBookDetailInfo info) {

	}

	/**
	 * Looks up each child view once when the row is created, so binding needs no further lookups.
	 */
	public class HighScoreViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout container;
		public SimpleDraweeView coverView;
		public TextView nameView;
		public TextView authorView;
		public TextView stateView;

		public TextView foreView;

		public TextView descView;
		public View lineView;
		public TextView tagView;

		public HighScoreViewHolder(View itemView) {
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.ll_itemView);
			coverView = (SimpleDraweeView) itemView.findViewById(R.id.ivBookCover);
			nameView = (TextView) itemView.findViewById(R.id.tvBookName);
			authorView = (TextView) itemView.findViewById(R.id.tvBookAuthor);
			stateView = (TextView) itemView.findViewById(R.id.tvNewState);
			foreView = (TextView) itemView.findViewById(R.id.tvFore);
			descView = (TextView) itemView.findViewById(R.id.tvBookDes);
			lineView = itemView.findViewById(R.id.item_high_score_line_view);
			tagView = (TextView) itemView.findViewById(R.id.tag_name_tv);
		}
	}

}
