/*
 * Base adapter that shows a list of book rows, each inflated from one layout and bound through a
 * view holder. getView inflates a row only when no recycled view is given, builds a holder through
 * initHolder and stores it as the view's tag, and otherwise reuses the tagged holder. In both
 * cases bindHolder then fills the holder from the item at that position. Subclasses choose the
 * item type and can replace layoutRes, createHolder, initHolder or bindHolder, but each item must
 * be a NovelDetailInfo when it is bound.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public abstract class BookListAdapter<T> extends BaseAdapter {
	protected List<T> items;
	protected Context context;

	/**
	 * Set to the book list layout in the constructor. A subclass can replace it before rows are
	 * inflated, and whatever layout it names must hold the ids initHolder looks up.
	 */
	protected int layoutRes;

	public BookListAdapter(Context context,List<T> items) {
		this.context=context;
		this.items=items;
		layoutRes=R.layout.book_list_view;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookListHolder holder;
		if(convertView == null) {
			convertView = AppUtils.getInflater(context).inflate(layoutRes, parent,
					false);
			// initHolder runs once per inflated row, so the holder and its view lookups are reused
			// for every later bind of that view.
			holder=initHolder(position,convertView, parent);
			convertView.setTag(holder);
		}
		else {
			holder=(BookListHolder) convertView.getTag();
		}

		// Because of this cast, T must be NovelDetailInfo or a subtype, or binding throws
		// ClassCastException.
		bindHolder((NovelDetailInfo)getItemAt(position), holder);
		return convertView;
	}
	public T getItemAt(int position) {
		return items.get(position);
	}

	
	public class BookListHolder {
		public SimpleDraweeView coverImage;
		public TextView titleText;
		public TextView nameText;
		public TextView briefText;
		public TextView afterText;
		public TextView readCountText;
		public ImageView stateIcon;
		public ImageView updateIcon;
		
		public TextView updateTimeText;
		public TextView updateChapterText;
		public View updateLayout;
	}
	/**
	 * Factory hook: a subclass can return a holder subclass with more fields, which an overriding
	 * initHolder can then fill.
	 */
	protected BookListHolder createHolder() {
		return new BookListHolder();
	}
	protected BookListHolder initHolder(final int position, View view, ViewGroup parent) {
		BookListHolder holder=createHolder();

		holder.coverImage = (SimpleDraweeView) view.findViewById(R.id.cover_img);
		holder.titleText = (TextView) view.findViewById(R.id.title_text);		
		holder.nameText = (TextView) view.findViewById(R.id.name_text);
		holder.briefText = (TextView) view.findViewById(R.id.brief_text);
		holder.readCountText=(TextView) view.findViewById(R.id.readCountTxt);
		holder.stateIcon = (ImageView) view.findViewById(R.id.book_state);
		holder.updateIcon = (ImageView) view.findViewById(R.id.book_gx);
		holder.afterText=(TextView) view.findViewById(R.id.after_txt);
		
		holder.updateTimeText=(TextView) view.findViewById(R.id.updateTime_txt);
		holder.updateChapterText=(TextView) view.findViewById(R.id.updateChapterNameTxt);
		holder.updateLayout=view.findViewById(R.id.updateTimelayout);

		return holder;
	}

	protected void bindHolder(NovelDetailInfo book, BookListHolder holder) {
		// The cover is set only when a thumb URL exists.
		if (book.getThumb()!= null) {
			Uri uri = Uri.parse(book.getThumb());
			holder.coverImage.setImageURI(uri);
		}	
		holder.titleText.setText(book.getTitle());
		holder.nameText.setText(book.getAuthor());	
		holder.briefText.setText(book.getDescription());
		// The read count view shows gx_type turned into text; for example, 3 becomes "3".
		holder.readCountText.setText(book.getGx_type()+"");
		holder.updateIcon.setVisibility(View.VISIBLE);
	}
}
