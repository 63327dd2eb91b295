/*
 * Binds home-page cartoon books into grid cells for GridImageTxtView: cover, title, a second line
 * and an optional update badge. getView fills cells through a holder cached in the view tag. The
 * three getter overrides give the grid the same image, name and latest-chapter views by id. The
 * layout passed in must contain item_image, item_name, item_latest and update_flag.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.widget.GridImageTxtView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 漫画首页栏目的宫格: 封面、书名、最新话(没有时显示作者), 连载中有固定更新日的显示更新角标。
 */
public class LtGridAdapter extends GridImageTxtView.GridImageAdapter {

	/**
	 * Cached cell views, created on first inflation and read back from the tag on reuse.
	 */
	private class GridItemHolder {
		SimpleDraweeView image;
		TextView name;
		TextView latest;
		ImageView updateFlag;
	}

	private final Context context;
	private final List<CartoonBookDetailInfo> items;
	private final int layoutRes;

	public LtGridAdapter(List<CartoonBookDetailInfo> items, Context context, int layoutRes) {
		this.items = items;
		this.context = context;
		this.layoutRes = layoutRes;
	}

	@Override
	public int getCount() {
		// The list must be non-null.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridItemHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
			holder = new GridItemHolder();
			holder.image = (SimpleDraweeView) convertView.findViewById(R.id.item_image);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.latest = (TextView) convertView.findViewById(R.id.item_latest);
			holder.updateFlag = (ImageView) convertView.findViewById(R.id.update_flag);
			convertView.setTag(holder);
		} else {
			holder = (GridItemHolder) convertView.getTag();
		}
		CartoonBookDetailInfo book = items.get(position);
		// Empty or null thumbs skip the image load.
		if (!TextUtils.isEmpty(book.getThumb())) {
			holder.image.setImageURI(Uri.parse(book.getThumb()));
		}
		holder.name.setText(book.getTitle());
		// Falls back to the author when the latest chapter name is null or empty.
		holder.latest.setText(TextUtils.isEmpty(book.getUpdateChapterName()) ? book.getAuthor() : book.getUpdateChapterName());
		// Used as a drawable resource id; zero or below means no badge.
		int flag = book.getGxTypeResId();
		// Visibility is set both ways on each bind, so a recycled cell drops the badge of its
		// previous book.
		holder.updateFlag.setVisibility(flag > 0 ? View.VISIBLE : View.GONE);
		if (flag > 0) {
			holder.updateFlag.setImageResource(flag);
		}
		return convertView;
	}

	@Override
	public ImageView getImageView(View itemView) {
		// Looked up by id on each call rather than read from the holder.
		return (ImageView) itemView.findViewById(R.id.item_image);
	}

	@Override
	public TextView getTextView(View itemView) {
		return (TextView) itemView.findViewById(R.id.item_name);
	}

	@Override
	public TextView getLatestView(View itemView) {
		return (TextView) itemView.findViewById(R.id.item_latest);
	}
}
