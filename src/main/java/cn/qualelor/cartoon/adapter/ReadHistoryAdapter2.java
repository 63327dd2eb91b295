/*
 * Lists reading-history books as cover-and-title cells in a three-column layout, with an optional
 * checkbox for multi-select. The screen metrics are read once in the constructor and used to size
 * each cover the first time its view is inflated. Selection state lives outside the adapter:
 * setSelectable toggles whether checkboxes are shown, and setCheckedPositions supplies the map
 * whose keys mark the checked rows.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

public class ReadHistoryAdapter2 extends BaseAdapter {
	private List<CartoonBookReadStateInfo> books;
	private Context context;
	private int itemLayout;
	private boolean selectable = false;
	/**
	 * Only key presence matters. It must be set before the first getView, which reads it without a
	 * null check.
	 */
	private HashMap<Integer, Integer> checkedPositions;
	private Display display;
	private DisplayMetrics metrics;

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setCheckedPositions(HashMap<Integer, Integer> checkedPositions) {
		this.checkedPositions = checkedPositions;
	}

	public ReadHistoryAdapter2(List<CartoonBookReadStateInfo> books,
			Context context, int itemLayout) {
		this.books = books;
		this.context = context;
		this.itemLayout = itemLayout;
		// Metrics are captured once, so a later change in screen size is not picked up by this
		// adapter.
		display = AppUtils.getDisplay(context);
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
	}

	@Override
	public int getCount() {
		return null == books ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		int img_index;
		// Wraps like the gallery adapters do, and returns a boxed 0 on an empty list.
		img_index = books.size() == 0 ? 0 : position % books.size();
		return this.books.size() == 0 ? 0 : this.books.get(img_index);
	}

	public void setBooks(List<CartoonBookReadStateInfo> books) {
		this.books = books;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReadHistoryViewHolder holder;

		// Cover sizing happens only when a view is first inflated; recycled views keep their size.
		if (convertView == null) {
			holder = new ReadHistoryViewHolder();
			convertView = LayoutInflater.from(context).inflate(itemLayout,
					null);
			holder.coverView = (SimpleDraweeView) convertView
					.findViewById(R.id.item_historyimage);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_historyname);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.item_historyChecked);
			/** 动态调整封面大小 **/
			ViewGroup.LayoutParams params = holder.coverView.getLayoutParams();
			// Splits the screen width into three after taking off 48dp of spacing. At 1080px and
			// density 3 that is (1080 - 144) / 3 = 312px wide.
			int width = (metrics.widthPixels - dpToPx(context, 16 * 3)) / 3;
			// Multiplying before dividing keeps the 3:4 ratio exact in integers: 312 * 4 / 3 =
			// 416px high.
			int h = width * 4 ;
			int height = h / 3;
			params.width = width;
			params.height = height;
			holder.coverView.setLayoutParams(params);

			convertView.setTag(holder);
		} else {
			holder = (ReadHistoryViewHolder) convertView.getTag();
		}

		{
			holder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Since getCount equals books.size(), this equals position for any row the list asks for.
		int img_index = position % books.size();
		// The placeholder, failure image and rounded 5dp border are reapplied on every bind,
		// including for recycled views.
		GenericDraweeHierarchy hierarchy = holder.coverView.getHierarchy();
		hierarchy.setPlaceholderImage(context.getResources().getDrawable(
				R.drawable.icon_cover_home02));
		hierarchy.setFailureImage(context.getResources().getDrawable(
				R.drawable.icon_cover_home02));
		RoundingParams params = RoundingParams.fromCornersRadius(AppUtils.dip2px(
				context, 5));
		params.setBorder(context.getResources().getColor(
				R.color.new_homepage_frame_color), 1.0f);
		hierarchy.setRoundingParams(params);
		// An empty thumb clears the image URI, so a recycled view shows the placeholder.
		if (!TextUtils.isEmpty(books.get(img_index).getThumb())) {
			Uri uri = Uri.parse(books.get(img_index).getThumb());
			holder.coverView.setImageURI(uri);
		} else {
			holder.coverView.setImageURI((Uri) null);
		}
		holder.nameView.setText(books.get(img_index).getBook_name());

		// INVISIBLE keeps the checkbox's space, so the layout does not shift when selection mode
		// toggles.
		if (selectable) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		boolean checked = checkedPositions.get(position) == null ? false
				: true;
		holder.checkBox.setChecked(checked);

		return convertView;
	}

	public class ReadHistoryViewHolder {
		public SimpleDraweeView coverView;
		public TextView nameView;
		public CheckBox checkBox;
	}

	public int dpToPx(Context con, float dp) {
		// Adds 0.5 before truncating, so the result is rounded to the nearest pixel; 16.4dp at
		// density 1 gives 16.
		return (int) ((dp * con.getResources().getDisplayMetrics().density) + 0.5f);

	}

}
