/*
 * Shows a list of recommended books in a RecyclerView, one row per book with cover, title, author,
 * formatted view count and a space-joined label string. onCreateViewHolder and onBindViewHolder
 * hand off to createBookViewHolder and bindBook. Each row holder sends its taps to the listener
 * stored through setListener. That listener should be set before rows can be tapped, since onClick
 * calls it directly.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CollBookLabInfo;
import cn.qualelor.cartoon.bean.RecomBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CollectBookAdapter3
	extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * Held by reference, not copied; a null list gives zero items in getItemCount.
	 */
	private List<RecomBook> books;
	private ItemClickListener clickListener;


	/**
	 * The Context argument is not kept; only the book list is stored.
	 */
	public CollectBookAdapter3(Context context,List<RecomBook> books) {
		this.books = books;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createBookViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindBook((BookViewHolder) holder, position);
	}


	public void setListener(ItemClickListener l) {
		clickListener = l;
	}

	public BookViewHolder createBookViewHolder(ViewGroup parent, int viewType) {
		// Inflating with no parent means the XML root's layout_* attributes are not applied, so
		// the row gets the RecyclerView's default layout params.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_collect_book_info, null, false);
		return new BookViewHolder(view);
	}

	public void bindBook(BookViewHolder holder, int position) {
		RecomBook book = books.get(position);
		holder.coverImage.setImageURI(Uri.parse(book.getThumb()));
		holder.titleText.setText(book.getTitle());
		holder.authorText.setText(book.getAuthor());
		// The formatted count is followed by a fixed text suffix.
		holder.readCountText.setText(AppUtils.formatCount(book.getViews())+"人气");
		// Each label name is followed by one space, so labels A and B give "A B " with a trailing
		// space, and an empty label list gives an empty string.
		String label = "";
		for (CollBookLabInfo labInfo : book.getLabel()) {
			label += labInfo.getLabelname()+ " ";
		}
		holder.labelText.setText(label);
	}




	@Override
	public int getItemCount() {
		return books == null ? 0 : books.size();
	}

	class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private LinearLayout itemLayout;
		private SimpleDraweeView coverImage;
		private TextView titleText;
		private TextView readCountText;
		private TextView labelText;
		private TextView authorText;



		public BookViewHolder(View itemView) {
			super(itemView);
			itemLayout = (LinearLayout) itemView.findViewById(R.id.item_list);
			coverImage = (SimpleDraweeView) itemView.findViewById(R.id.cover_img);
			titleText = (TextView) itemView.findViewById(R.id.title_text);
			readCountText = (TextView) itemView.findViewById(R.id.readCountTxt);
			labelText = (TextView) itemView.findViewById(R.id.label_tv);
			authorText = (TextView) itemView.findViewById(R.id.title_author_tv);
			itemView.setOnClickListener(this);
		}


		@Override
		public void onClick(View v) {
			// Only the tapped row view is passed to the listener, not the adapter position or the
			// book.
			CollectBookAdapter3.this.clickListener.onItemClick(v);

		}
	}

}
