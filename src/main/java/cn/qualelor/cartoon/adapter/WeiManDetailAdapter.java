/*
 * Shows a work's pictures one below another, each at full width with its height set by the
 * picture's aspect ratio. Picture URLs are the image root plus each picture's path, and getView
 * builds the image view itself instead of inflating a layout.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.qualelor.cartoon.bean.WorkPic;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The pictures of a weiman work, one under the other at the full width of the list.
 */
public class WeiManDetailAdapter extends BaseAdapter {

	private final Context context;
	private final List<WorkPic> pics;
	/**
	 * Starts empty, so picture paths are used as given until setImageRoot is called.
	 */
	private String imageRoot = "";

	public WeiManDetailAdapter(Context context, List<WorkPic> pics) {
		this.context = context;
		this.pics = pics;
	}

	/** The address the pictures' paths are relative to. */
	public void setImageRoot(String imageRoot) {
		// Takes effect on the next redraw, e.g. after refresh.
		this.imageRoot = imageRoot;
	}

	/**
	 * Combines the current root with the picture's path, the same URL getView loads.
	 */
	public String getImageUrl(int position) {
		return imageRoot + pics.get(position).getThumb();
	}

	/** Shows the pictures as they are now. */
	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public Object getItem(int position) {
		return pics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are assumed to be the image views this adapter created.
		SimpleDraweeView image = (SimpleDraweeView) convertView;
		if (image == null) {
			image = new SimpleDraweeView(context);
			// Full width with wrapped height, so the aspect ratio below decides the height.
			image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		WorkPic pic = pics.get(position);
		// Width over height, e.g. 800 by 1200 gives about 0.667; a missing or non-positive size
		// uses 0.75.
		image.setAspectRatio(pic.getW() > 0 && pic.getH() > 0 ? (float) pic.getW() / pic.getH() : 0.75f);
		image.setImageURI(Uri.parse(getImageUrl(position)));
		return image;
	}
}
