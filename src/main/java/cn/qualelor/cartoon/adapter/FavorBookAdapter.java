/*
 * Shows favorited books with a cover, title and author, and opens a book's detail screen when its
 * cover is tapped. Which detail screen is used depends on the book's view type.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.NewCollectBook;
import cn.qualelor.cartoon.ui.collect.CollectManager;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class FavorBookAdapter extends RecyclerView.Adapter {
	private List<NewCollectBook> books;
	private Context context;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemViewHolder((BookViewHolder) holder, position);
	}

	public FavorBookAdapter(Context context, List<NewCollectBook> books) {
		this.context = context;
		this.books = books;
	}

	public BookViewHolder createItemViewHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_favorgridviewitem, parent, false);
		return new BookViewHolder(itemView);
	}

	public void bindItemViewHolder(BookViewHolder holder, final int position) {
		// Thumb, title and author go straight to the views without empty checks.
		holder.cover.setImageURI(Uri.parse(books.get(position).getThumb()));
		holder.titleView.setText(books.get(position).getTitle());
		holder.authorView.setText(books.get(position).getAuthor());
		holder.cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing while CollectManager.collectedBooks is null. The book itself is
				// read from this adapter's list at tap time, using the bind-time position.
				if (CollectManager.collectedBooks != null) {
					NewCollectBook book = books.get(position);
					if (book != null) {
						// view_type 0 opens the regular detail entry, and any other value opens
						// startTiaomanDetail; both pass true and null as their last two arguments.
						if(book.getView_type()==0){
							CartoonHelper.openBookDetailEntry(context,book.getBookid(),true,null);
						}else{
							CartoonHelper.startTiaomanDetail(context,book.getBookid(),true,null);
						}
					}
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return (books == null) ? 0 : books.size();
	}

	class BookViewHolder extends RecyclerView.ViewHolder {
		public SimpleDraweeView cover;
		public TextView titleView, authorView;

		public BookViewHolder(View itemView) {
			super(itemView);
			cover = (SimpleDraweeView) itemView.findViewById(R.id.item_image);
			titleView = (TextView) itemView.findViewById(R.id.item_name);
			authorView = (TextView) itemView.findViewById(R.id.item_latest);
		}
	}
}
