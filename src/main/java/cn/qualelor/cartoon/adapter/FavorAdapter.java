/*
 * Feeds collected books to an AdapterView, inflating the caller's row layout and caching the cover
 * and name views in a FavorViewHolder kept as the row's tag. getView reuses that holder on
 * recycled rows. It then resets the cover's placeholder, failure image and rounded, bordered
 * corners, loads the cover URI and colours the name by update status. getItems hands back the same
 * list the adapter reads, so edits to it show once the view is refreshed.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class FavorAdapter extends BaseAdapter {

	/**
	 * Border width passed to RoundingParams.setBorder together with the frame colour for every
	 * cover.
	 */
	protected static final int BORDER=1;
	private List<CollectBook> items;
	private int itemLayoutRes;
	private Context context;
	private boolean editMode = false;
	private SparseArray<CollectBook> selections;

	public FavorAdapter(List<CollectBook> items, Context context, int resource) {
		this.items = items;
		this.context = context;
		this.itemLayoutRes = resource;
	}

	public void setEditMode(boolean mode) {
		this.editMode = mode;
	}

	public void setSelections(SparseArray<CollectBook> selections) {
		this.selections = selections;
	}

	public int getCount() {
		// A null list counts as empty, so the view asks for no rows at all.
		return items == null ? 0 : items.size();
	}

	public List<CollectBook> getItems() {
		return this.items;
	}

	public Object getItem(int position) {
		// Positions wrap by modulo, e.g. position 7 over 5 items returns item 2; an empty list
		// yields the boxed Integer 0 instead of a book.
		if (items.size() == 0) {
			return 0;
		} else {
			return items.get(position % items.size());
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FavorViewHolder holder = null;

		// Only new rows inflate and look up their child views; recycled rows carry the holder in
		// the tag set below.
		if (convertView == null) {
			holder = new FavorViewHolder();
			convertView = LayoutInflater.from(context).inflate(itemLayoutRes, null);

			holder.coverImage = (SimpleDraweeView) convertView.findViewById(R.id.item_favorimage);
			holder.nameText = (TextView) convertView.findViewById(R.id.item_favorname);
            //把数据绑定到视图持有者上；
			convertView.setTag(holder);
		} else {
            //重用视图持有者；
			holder = (FavorViewHolder) convertView.getTag();
		}
		holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Same wrap as getItem; for positions below getCount, e.g. 3 of 5, the index stays 3.
		int index = position % items.size();

		CollectBook collectBook = items.get(index);

        //占位图;
        GenericDraweeHierarchy hierarchy= holder.coverImage.getHierarchy();

        hierarchy.setPlaceholderImage(context.getResources()
                .getDrawable(R.drawable.icon_cover_home02));

        hierarchy.setFailureImage(context.getResources()
                .getDrawable(R.drawable.icon_cover_home02));

         //圆边;
        RoundingParams roundingParams = RoundingParams .fromCornersRadius(AppUtils
                .dipToPx(context, 5));
        roundingParams.setBorder(context.getResources().getColor(R.color.new_homepage_frame_color), BORDER);
        hierarchy.setRoundingParams(roundingParams);

        if (collectBook != null && !TextUtils.isEmpty(collectBook.getCover())) {
            Uri uri= Uri.parse(collectBook.getCover());
            holder.coverImage.setImageURI(uri);
        } else {
            // A null URI clears any cover left from the recycled row, so the placeholder shows
            // instead.
            holder.coverImage.setImageURI((Uri) null);
        }

		holder.nameText.setText(collectBook.getName());
		//有更新时书名换色
		if (collectBook.isUpdate()) {
			holder.nameText.setTextColor(context.getResources().getColor(R.color.update_color));
		} else {
            // The default colour must be set again because a recycled row may still carry the
            // update colour.
            holder.nameText.setTextColor(context.getResources().getColor(R.color.bookshelf_itemname_color));
		}

		return convertView;
	}


	/**
	 * Caches the two child views looked up once per inflated row.
	 */
	public class FavorViewHolder
	{
		public SimpleDraweeView coverImage;
		public TextView nameText;
	}

}
