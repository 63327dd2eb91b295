/*
 * Displays share targets as rows of an icon and a label taken from two parallel resource-id
 * arrays, and reports an icon tap to a listener with the image id and the position.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

public class ShareAdapter2 extends BaseAdapter {
	
	protected Context context;
	/**
	 * Parallel to textIds: index i of both arrays gives one row, and the row count comes from
	 * imageIds, so textIds must be at least as long.
	 */
	protected int[] imageIds;
	protected int[] textIds;
	protected OnShareClickListener listener;

	public ShareAdapter2(Context context,int[] imageIds,int[] textIds, OnShareClickListener listener) {
		this.context = context;
		this.imageIds = imageIds;
		this.listener = listener;
		this.textIds= textIds;
	}

	public interface OnShareClickListener {
		void clickShare(int id, int position);
	}

	@Override
	public int getCount() {
		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return imageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only a missing one is inflated; the views are looked up on
		// each bind because no holder is kept.
		convertView = (convertView == null) ? AppUtils.getLayoutInflater(
				context).inflate(R.layout.share_item, null) : convertView;
		ImageView shareImgView = (ImageView) convertView.findViewById(R.id.share_img);
		final int imageId = imageIds[position];
		shareImgView.setImageResource(imageId);
		shareImgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, the tap is ignored.
				if (listener != null)
					listener.clickShare(imageId, position);
			}
		});
		final TextView shareTxtView = (TextView) convertView.findViewById(R.id.share_txt);
		shareTxtView.setText(textIds[position]);
		return convertView;
	}
}
