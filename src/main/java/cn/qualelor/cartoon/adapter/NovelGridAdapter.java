/*
 * Binds novels into grid cells for GridImageTxtView or a plain GridView: cover, title, a second
 * line and an optional corner tag. getView reaches the cell views through the same three getters
 * the grid widget uses, looked up by id on each call. The layout must hold item_image, item_name,
 * item_latest and item_flag.
 */
package cn.qualelor.cartoon.adapter;

import android.net.Uri;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.widget.GridImageTxtView;

import java.util.List;

/**
 * 小说宫格：封面、书名和第二行文字（textMode 0 作者，1 人气）；showFlag 时在封面上显示角标文字
 * （show_str）。还没有数据的空项只占位置。也可用于 GridView。
 */
public class NovelGridAdapter extends GridImageTxtView.GridImageAdapter {

	private final List<NovelDetailInfo> novels;
	private final Activity activity;
	private final int layoutRes;
	private final boolean showFlag;
	/**
	 * 1 shows the formatted view count on the second line; 0 and any other value show the author.
	 */
	private final int textMode;

	public NovelGridAdapter(List<NovelDetailInfo> novels, Activity activity, int layoutRes, boolean showFlag) {
		// Defaults textMode to 0, the author line.
		this(novels, activity, layoutRes, showFlag, 0);
	}

	public NovelGridAdapter(List<NovelDetailInfo> novels, Activity activity, int layoutRes, boolean showFlag,
			int textMode) {
		this.novels = novels;
		this.activity = activity;
		this.layoutRes = layoutRes;
		this.showFlag = showFlag;
		this.textMode = textMode;
	}

	@Override
	public int getCount() {
		return novels.size();
	}

	@Override
	public Object getItem(int position) {
		return novels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(layoutRes, parent, false);
		}
		NovelDetailInfo novel = novels.get(position);
		if (!TextUtils.isEmpty(novel.getThumb())) {
			getImageView(convertView).setImageURI(Uri.parse(novel.getThumb()));
		} else {
			// Clears the cover when the thumb is empty, so a recycled cell drops its old image.
			getImageView(convertView).setImageURI(null);
		}
		getTextView(convertView).setText(novel.getTitle());
		// A null title marks a placeholder entry, so its second line stays blank in every mode.
		if (novel.getTitle() == null) {
			getLatestView(convertView).setText("");
		} else if (textMode == 1) {
			getLatestView(convertView).setText(AppUtils.formatCount(novel.getViews()) + "人气");
		} else {
			getLatestView(convertView).setText(novel.getAuthor());
		}
		TextView flag = (TextView) convertView.findViewById(R.id.item_flag);
		// Shown only when showFlag is on and the tag text is non-empty; the text is set even when
		// the tag is hidden.
		flag.setVisibility(showFlag && !TextUtils.isEmpty(novel.getShow_str()) ? View.VISIBLE : View.GONE);
		flag.setText(novel.getShow_str());
		return convertView;
	}

	@Override
	public ImageView getImageView(View itemView) {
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
