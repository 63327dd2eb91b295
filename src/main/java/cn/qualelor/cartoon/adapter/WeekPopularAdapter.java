/*
 * Feeds a horizontal list of the week's popular books, each cell showing its rank, cover and
 * title. onCreateViewHolder inflates the layout given to the constructor and the holder finds its
 * three views once; binding fills them by position. Taps go to the optional click listener with
 * the clicked view and position.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 漫画首页"一周人气"横向列表: 名次、封面、书名。
 */
public class WeekPopularAdapter extends RecyclerView.Adapter<WeekPopularAdapter.WeekViewHolder> {

	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}

	private final List<CartoonBookDetailInfo> items;
	private final Context context;
	private final int layoutRes;
	/**
	 * Optional; with none set, taps do nothing.
	 */
	private ItemClickListener listener;

	public WeekPopularAdapter(List<CartoonBookDetailInfo> items, Context context, int layoutRes) {
		this.items = items;
		this.context = context;
		this.layoutRes = layoutRes;
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public WeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Uses the layout chosen by the caller, which must contain the three ids the holder looks
		// up.
		return new WeekViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(WeekViewHolder holder, final int position) {
		CartoonBookDetailInfo book = items.get(position);
		// Rank follows list order starting at 1, e.g. the item at position 0 shows "1".
		holder.rank.setText(String.valueOf(position + 1));
		// An empty thumb leaves the cover image unchanged.
		if (!TextUtils.isEmpty(book.getThumb())) {
			holder.image.setImageURI(Uri.parse(book.getThumb()));
		}
		holder.name.setText(book.getTitle());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked on each tap, so a listener set after binding is still used.
				if (listener != null) {
					listener.onItemClick(v, position);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Finds its three views once at creation, so binding only sets their contents.
	 */
	class WeekViewHolder extends RecyclerView.ViewHolder {
		TextView rank;
		SimpleDraweeView image;
		TextView name;

		WeekViewHolder(View itemView) {
			super(itemView);
			rank = (TextView) itemView.findViewById(R.id.item_rank);
			image = (SimpleDraweeView) itemView.findViewById(R.id.item_image);
			name = (TextView) itemView.findViewById(R.id.item_name);
		}
	}
}
