/*
 * Shows recommended books in a list, one row per RecomBook with cover, title, author, a formatted
 * view count and its labels joined by spaces. It keeps the caller's list as given, and a null list
 * counts as empty. A tap on a row hands only the row's position to the registered
 * RecommendClickListener, so the caller resolves the book from its own list.
 */
package cn.qualelor.cartoon.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CollBookLabInfo;
import cn.qualelor.cartoon.bean.RecomBook;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 收藏为空时的推荐漫画列表；点击一行把它在列表中的位置交给监听器
 */
public class CollectBookAdapter extends BaseAdapter {
	private List<RecomBook> books;
	private int layoutId;
	private RecommendClickListener listener;

	/**
	 * The layout passed in must contain every view id looked up in getView, including the
	 * LinearLayout item_list that takes the tap.
	 */
	public CollectBookAdapter(List<RecomBook> books, int layoutId) {
		this.books = books;
		this.layoutId = layoutId;
	}

	public int getCount() {
		return books == null ? 0 : books.size();
	}

	public Object getItem(int position) {
		return books.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		BookHolder holder;
		// View lookups run once per inflated row and are cached in the tag; recycled rows reuse
		// them.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
			holder = new BookHolder();
			holder.itemLayout = (LinearLayout) view.findViewById(R.id.item_list);
			holder.coverImage = (SimpleDraweeView) view.findViewById(R.id.cover_img);
			holder.titleText = (TextView) view.findViewById(R.id.title_text);
			holder.authorText = (TextView) view.findViewById(R.id.title_author_tv);
			holder.readCountText = (TextView) view.findViewById(R.id.readCountTxt);
			holder.labelText = (TextView) view.findViewById(R.id.label_tv);
			view.setTag(holder);
		} else {
			holder = (BookHolder) view.getTag();
		}
		RecomBook book = books.get(position);
		// Only a non-null thumb is loaded into the cover.
		if (book.getThumb() != null) {
			holder.coverImage.setImageURI(Uri.parse(book.getThumb()));
		}
		holder.titleText.setText(book.getTitle());
		holder.authorText.setText(book.getAuthor());
		holder.readCountText.setText(AppUtils.formatCount(book.getViews()) + "人气");
		String label = "";
		if (book.getLabel() != null) {
			// Each label name is followed by a space, so labels A and B give "A B " with a
			// trailing space; no labels give an empty string.
			for (CollBookLabInfo labInfo : book.getLabel()) {
				label += labInfo.getLabelname() + " ";
			}
		}
		holder.labelText.setText(label);
		// The listener is set again on every bind so a recycled row reports its current position,
		// not the one it was built for.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one registered after binding still receives
				// taps.
				if (listener != null) {
					listener.onRecommendClick(position);
				}
			}
		});
		return view;
	}

	public void setOnRecommendClickListener(RecommendClickListener listener) {
		this.listener = listener;
	}

	public interface RecommendClickListener {
		void onRecommendClick(int position);
	}

	private class BookHolder {
		LinearLayout itemLayout;
		SimpleDraweeView coverImage;
		TextView titleText;
		TextView authorText;
		TextView readCountText;
		TextView labelText;
	}
}
