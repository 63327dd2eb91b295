/*
 * RecyclerView adapter built on BaseRecyclerAdapter, whose dataList holds the books and whose
 * OnItemClickListener receives taps. Rows are inflated from item_high_score, and the ViewHolder
 * looks up their views once. Binding fills the cover, title, author, update text, popularity,
 * description and tag, and hides the divider on the last row.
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
import cn.qualelor.cartoon.common.AppUtils;

import com.arecyclerview.BaseRecyclerAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 上升最快等书单: 封面、书名、作者、更新日、人气和简介, 点击交给 OnItemClickListener。
 */
public class CartoonBookAdapter extends BaseRecyclerAdapter<CartoonBookDetailInfo> {

	public CartoonBookAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_high_score, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		final ViewHolder holder = (ViewHolder) viewHolder;
		final CartoonBookDetailInfo book = dataList.get(position);
		// A null or empty thumbnail clears the image, so a recycled row never keeps a previous
		// cover.
		if (!TextUtils.isEmpty(book.getThumb())) {
			holder.coverView.setImageURI(Uri.parse(book.getThumb()));
		} else {
			holder.coverView.setImageURI((Uri) null);
		}
		holder.nameView.setText(book.getTitle());
		holder.authorView.setText(book.getAuthor());
		holder.stateView.setText(book.getGx_TypeText());
		// The hit count goes through AppUtils.formatCount before the fixed popularity label is put
		// in front of it.
		holder.foreView.setText("人气 " + AppUtils.formatCount(book.getHit()));
		// Prefers getDecription and uses getDescription only when the first returns null; an empty
		// string from getDecription still wins.
		holder.descView.setText(book.getDecription() != null ? book.getDecription() : book.getDescription());
		// The tag view is hidden when the tag is null or empty; its text is set either way.
		holder.tagView.setVisibility(TextUtils.isEmpty(book.getTag_name()) ? View.GONE : View.VISIBLE);
		holder.tagView.setText(book.getTag_name());
		// Only the row at getItemCount() - 1 hides its divider, so after items are appended, the
		// old last row shows its line again only once it is rebound.
		holder.lineView.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOnItemClickListener() != null) {
					// Passes the position and book captured at bind time, not values read again
					// when the click happens.
					getOnItemClickListener().onItemClick(position, book, holder);
				}
			}
		});
	}

	/**
	 * A non-static inner class, so each holder keeps a reference to its adapter.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		LinearLayout container;
		SimpleDraweeView coverView;
		TextView nameView;
		TextView authorView;
		TextView stateView;
		TextView foreView;
		TextView descView;
		TextView tagView;
		View lineView;

		public ViewHolder(View itemView) {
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
