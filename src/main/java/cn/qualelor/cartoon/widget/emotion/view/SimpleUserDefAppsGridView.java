/*
 * Keeps up to three chosen images and shows them in a four-column grid, followed by an add cell
 * while fewer than three are chosen. Tapping an image removes it. Tapping the add cell starts the
 * selector with the current picks as defaults, and the host activity must forward the result to
 * onActivityResult, which replaces the whole list. Each method here that changes mImgPaths then
 * calls notifyDataSetChanged so the grid follows the list.
 */
package cn.qualelor.cartoon.widget.emotion.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.bean.LocalMedia;

/**
 * 评论配图面板: 已选的图片加一个添加格; 点添加格打开图片选择(结果经 onActivityResult 回来)。
 */
public class SimpleUserDefAppsGridView extends GridView {

	/** 评论最多配图张数 */
	private static final int MAX_COUNT = 3;
	/** 打开图片选择的请求码 */
	private static final int REQUEST_SELECT = 10;

	/**
	 * getmImgPaths returns this same list, so changes made by callers skip the adapter refresh.
	 */
	private final List<LocalMedia> mImgPaths = new ArrayList<LocalMedia>();
	private final ImagesAdapter adapter = new ImagesAdapter();

	public SimpleUserDefAppsGridView(Context context) {
		super(context);
		setNumColumns(4);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setHorizontalSpacing(pad);
		setVerticalSpacing(pad);
		setAdapter(adapter);
	}

	public List<LocalMedia> getmImgPaths() {
		return mImgPaths;
	}

	/**
	 * Paths come back in selection order; an empty selection gives an empty list.
	 */
	public List<String> getmImgPathString() {
		List<String> paths = new ArrayList<String>();
		for (LocalMedia media : mImgPaths) {
			paths.add(media.getPath());
		}
		return paths;
	}

	/** 清空已选图片 */
	public void initializeList() {
		mImgPaths.clear();
		adapter.notifyDataSetChanged();
	}

	/** 图片选择的结果: select_result 或 select_paths 里的图片换掉原来的选择 */
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, Intent data) {
		if (data == null) {
			return;
		}
		Object result = data.getSerializableExtra("select_result");
		if (result == null) {
			result = data.getSerializableExtra("select_paths");
		}
		if (result instanceof List) {
			onCardImg((List<LocalMedia>) result);
		}
	}

	public void onCardImg(List<LocalMedia> images) {
		mImgPaths.clear();
		if (images != null) {
			for (LocalMedia media : images) {
				// Keeps only the first MAX_COUNT images: given 5, the first 3 are kept. A null
				// list simply clears the selection.
				if (mImgPaths.size() < MAX_COUNT) {
					mImgPaths.add(media);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void removeImgList(int position) {
		// Positions outside the list are ignored without a refresh.
		if (position >= 0 && position < mImgPaths.size()) {
			mImgPaths.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	private void openSelector() {
		Intent intent = new Intent(getContext(), MultiImageSelectorActivity.class);
		// The selector gets the limit of 3 and a copy of the current picks as its defaults.
		// getContext() must be an Activity, or the cast below throws.
		intent.putExtra("is_extra_from_album", true);
		intent.putExtra("max_select_count", MAX_COUNT);
		intent.putExtra("select_count_mode", 1);
		intent.putExtra("default_list", new ArrayList<LocalMedia>(mImgPaths));
		((Activity) getContext()).startActivityForResult(intent, REQUEST_SELECT);
	}

	private class ImagesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With 2 picks there are 3 cells (2 images and the add cell); with 3 picks there are 3
			// cells and no add cell.
			return mImgPaths.size() < MAX_COUNT ? mImgPaths.size() + 1 : mImgPaths.size();
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item and returns null.
			return position < mImgPaths.size() ? mImgPaths.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView view = new ImageView(getContext());
			// Cells are 72dp squares, with the bitmap centre-cropped to fill them.
			int size = (int) (72 * getResources().getDisplayMetrics().density);
			view.setLayoutParams(new LayoutParams(size, size));
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (position < mImgPaths.size()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes at a quarter of the width and height, or 1/16 of the
				// pixels.
				options.inSampleSize = 4;
				view.setImageBitmap(BitmapFactory.decodeFile(mImgPaths.get(position).getPath(), options));
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The captured position stays valid because each removal calls
						// notifyDataSetChanged, which rebuilds the cells.
						removeImgList(position);
					}
				});
			} else {
				view.setImageResource(R.mipmap.icon_choose_add);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openSelector();
					}
				});
			}
			return view;
		}
	}
}
