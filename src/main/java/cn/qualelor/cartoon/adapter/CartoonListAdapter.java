/*
 * Binds a list of CartoonBrief entries to rows of the every_day_item layout, reusing row views
 * through a CartoonViewHolder kept in each view's tag. getView fills in the cover, title, update
 * badge, view count and danmu count. It then wires the content area so that a tap hands the row's
 * item to openCartoonDetail, which passes the item's id and the item itself to
 * CartoonHelper.openBookDetail. The list is held by reference, so changes to it show once the view
 * refreshes.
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
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.CartoonBrief;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CartoonListAdapter extends BaseAdapter {

	/**
	 * Protected so subclasses can read the same entries; getCount and getItem index it directly,
	 * so it must not be null.
	 */
	protected List<CartoonBrief> items;
	Context context;

	public CartoonListAdapter(Context context, List<CartoonBrief> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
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
		CartoonViewHolder viewHolder;

		// A row is inflated only when no view is being recycled; recycled rows reuse the holder
		// stored in the tag, so the view ids are looked up once per row view.
		if (convertView == null) {
			convertView = AppUtils.getLayoutInflater(context).inflate(R.layout.every_day_item,
					null);
			viewHolder = new CartoonViewHolder();
			viewHolder.coverView = (SimpleDraweeView) convertView
					.findViewById(R.id.img_view);
			viewHolder.titleText = (TextView) convertView
					.findViewById(R.id.name_txt);
			viewHolder.updateIcon = (ImageView) convertView
					.findViewById(R.id.updateTime_Img);
			viewHolder.contentLayout = convertView
					.findViewById(R.id.content_layout);
			viewHolder.danmuText = (TextView) convertView
					.findViewById(R.id.danmu_txt);
			viewHolder.viewsText = (TextView) convertView
					.findViewById(R.id.views_txt);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CartoonViewHolder) convertView.getTag();
		}

		final CartoonBrief item = items.get(position);
		// A null thumb clears the cover left from the recycled view.
		if (item.getThumb() != null) {
			Uri uri = Uri.parse(item.getThumb());
			viewHolder.coverView.setImageURI(uri);
		} else {
			viewHolder.coverView.setImageURI((Uri) null);
		}
		viewHolder.titleText.setText(item.getTitleOmit());
		int gx = item.getGxTypeResId2();

		// A positive value is taken as a drawable resource id; otherwise the badge goes INVISIBLE,
		// which keeps its space so the row layout does not shift.
		if (gx > 0) {
			viewHolder.updateIcon.setVisibility(View.VISIBLE);
			viewHolder.updateIcon.setImageDrawable(context.getResources()
					.getDrawable(gx));
		} else {
			viewHolder.updateIcon.setVisibility(View.INVISIBLE);
		}
		String popularity = context.getResources().getString(
				R.string.popularity);
		// No separator is added here, so any gap between the label and the hit count must come
		// from the popularity string itself.
		viewHolder.viewsText.setText(popularity + item.getHit());
		String danmu = context.getResources().getString(R.string.danma);
		viewHolder.danmuText.setText(danmu + ":" + item.getDanmuCount());
		// The listener is replaced on every bind, so a recycled row never opens the entry it
		// showed before.
		viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCartoonDetail(item);
			}

		});
		return convertView;
	}

	/**
	 * Protected hook that subclasses can override to change what a tap does; CartoonBrief items
	 * are passed in here, so CartoonBrief is a CartoonBookDetailInfo subtype.
	 */
	protected void openCartoonDetail(CartoonBookDetailInfo info) {
		CartoonHelper.openBookDetail(context, info.getId(), info);
	}

	protected class CartoonViewHolder {
		SimpleDraweeView coverView;
		TextView titleText;
		ImageView updateIcon;
		View contentLayout;
		TextView danmuText;
		TextView viewsText;
	}
}
