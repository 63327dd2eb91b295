/*
 * Binds a list of CartoonBookReadStateInfo to adapter-view rows, each showing a cover loaded from
 * the entry's thumb URI and the entry's book name. getView inflates bookupdate_item only when no
 * row is offered for reuse. It caches the row's two views in a holder kept as the row's tag, so
 * later binds reuse that holder instead of looking the views up again.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class BookUpdateAdapter extends BaseAdapter {

	/**
	 * The caller's own list, stored as given and read directly on every getCount, getItem and
	 * getView call.
	 */
	private List<CartoonBookReadStateInfo> books;

	private Context context;

	public BookUpdateAdapter(Context context,
			List<CartoonBookReadStateInfo> books) {
		this.context = context;
		this.books = books;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so an id does not follow an entry when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BookUpdateViewHolder holder = null;

		if (convertView == null) {
			convertView = AppUtils.getInflater(context).
					inflate(R.layout.bookupdate_item, null);
			holder = new BookUpdateViewHolder();

			holder.coverView = (SimpleDraweeView) convertView
					.findViewById(R.id.book_updateitem_image);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.book_updateitem_name);
			convertView.setTag(holder);
		} else {
			// A reused row already carries the holder set by the branch above.
			holder = (BookUpdateViewHolder) convertView.getTag();
		}
		CartoonBookReadStateInfo infobox = books.get(position);
		
		if(infobox!=null&&infobox.getThumb()!=null&&!"".equals(infobox.getThumb())){
			Uri uri=Uri.parse(infobox.getThumb());
			holder.coverView.setImageURI(uri);
		}
		if (infobox != null && infobox.getBook_name() != null) {
			holder.nameView.setText(infobox.getBook_name());
		}

		return convertView;
	}

	private class BookUpdateViewHolder {

		public SimpleDraweeView coverView;
		public TextView nameView;

	}

}
