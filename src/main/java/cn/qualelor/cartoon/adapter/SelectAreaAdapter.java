/*
 * Lists regions by CityInfo name for area selection. Each row shows an arrow when the mode is
 * MODE_NEXT and hides it otherwise. Items and mode can both be replaced after construction through
 * setters. getView reads them on every call, so the adapter must be notified after a change for
 * visible rows to update.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CityInfo;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.List;

public class SelectAreaAdapter extends BaseAdapter {

	/**
	 * 进入下一层模式
	 */
	public static final int MODE_NEXT = 0;

	
	protected Activity activity;
	protected List<CityInfo> items;
	/**
	 * Only MODE_NEXT, 0, shows the arrow; any other value hides it.
	 */
	protected int mode;
	
	public void setMode(int _mode) {
		this.mode = _mode;
	}
	/**
	 * Swaps the list reference without notifying the view, and getCount reads the new list from
	 * then on.
	 */
	public void setItems(List<CityInfo> items) {
		this.items = items;
	}

	public List<CityInfo> getItems() {
		return items;
	}


	public SelectAreaAdapter(Activity _activity,
			List<CityInfo> _regions, int _mode) {
		this.activity = _activity;
		this.items = _regions;
		this.mode = _mode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int _position) {
		return items.get(_position );
	}

	@Override
	public long getItemId(int _position) {
		// The id is just the position.
		return _position ;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		if (_convertView == null) {
			// Only new rows are inflated here, through AppUtils with the activity, and get a
			// tagged holder. The code below reads the holder from the tag for new and recycled
			// rows alike.
			_convertView = AppUtils.getLayoutInflater(this.activity).inflate(
					R.layout.select_area_item, null);
			SelectAreaViewHolder newHolder = new SelectAreaViewHolder();
			newHolder.titleText = (TextView) _convertView
					.findViewById(R.id.title_txt);
			newHolder.arrowImage = (ImageView) _convertView
					.findViewById(R.id.arrow_img);
			_convertView.setTag(newHolder);
		}
		SelectAreaViewHolder holder = (SelectAreaViewHolder) _convertView
				.getTag();
		CityInfo city =  items.get(_position);
		holder.titleText.setText(city.getName());
		// Both branches set visibility because a recycled row may carry the other state.
		if ( mode == MODE_NEXT) {
			holder.arrowImage.setVisibility(	View.VISIBLE );
		} else {
			holder.arrowImage.setVisibility(View.GONE);
		}

		return _convertView;
	}

	protected class SelectAreaViewHolder {
		public TextView titleText;
		public ImageView arrowImage;
	}
}
