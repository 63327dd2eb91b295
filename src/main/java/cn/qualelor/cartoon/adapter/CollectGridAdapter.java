/*
 * Fills one grid cell per MyCollect with its cover and title, using the caller's list as given and
 * the layout id passed in, which must hold item_image and item_name. A null list shows no cells.
 * FavoriteNovelAdapter reuses it unchanged.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.MyCollect;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 他人主页的漫画格子：封面和书名
 */
public class CollectGridAdapter extends BaseAdapter {

	private List<MyCollect> books;
	private Context context;
	private int layoutId;

	public CollectGridAdapter(List<MyCollect> books, Context context, int layoutId) {
		this.books = books;
		this.context = context;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookHolder holder;
		// Cell views are looked up once when inflated and kept in the tag for recycling.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
			holder = new BookHolder();
			holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.item_image);
			holder.title = (TextView) convertView.findViewById(R.id.item_name);
			convertView.setTag(holder);
		} else {
			holder = (BookHolder) convertView.getTag();
		}
		MyCollect book = books.get(position);
		// An empty or null thumb skips the image load.
		if (!TextUtils.isEmpty(book.getThumb())) {
			holder.cover.setImageURI(Uri.parse(book.getThumb()));
		}
		holder.title.setText(book.getTitle());
		return convertView;
	}

	class BookHolder {
		SimpleDraweeView cover;
		TextView title;
	}
}
