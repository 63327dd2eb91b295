/*
 * Binds novel rows through NovelHolder, always hiding the rank number and passing the info text
 * chosen by the sort type. setFilter only stores the sort type and label cap, so a rebind is
 * needed for them to show. NovelHolder joins up to that many labels ahead of the info text.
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
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 小说列表行：封面、书名、作者、简介，另一行为标签和按排序方式显示的信息
 * （setFilter：0 最新显示更新日期，2 完结显示连载状态，其他显示人气）。
 * 持有调用方的列表，列表变化后调用 notifyDataSetChanged。
 */
public class NovelDetailAdapter extends BaseAdapter {

	private static final int SORT_NEW = 0;
	/**
	 * Sort type 1 has no constant; it and any other value fall through to the view-count text.
	 */
	private static final int SORT_END = 2;

	private final Context context;
	private final List<NovelDetailInfo> novels;
	/**
	 * Stays -1 until setFilter is called, which selects the view-count text.
	 */
	private int sortType = -1;
	/**
	 * Default cap of two labels per row.
	 */
	private int maxLabels = 2;

	public NovelDetailAdapter(Context context, List<NovelDetailInfo> novels) {
		this.context = context;
		this.novels = novels;
	}

	/**
	 * @param sortType 列表的排序方式（0 最新，1 人气，2 完结）
	 * @param maxLabels 最多显示几个标签
	 */
	public void setFilter(int sortType, int maxLabels) {
		this.sortType = sortType;
		this.maxLabels = maxLabels;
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

	/**
	 * Typed version of getItem for callers that need the novel without a cast.
	 */
	public NovelDetailInfo getBook(int position) {
		return novels.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NovelHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_novel_list, parent, false);
			holder = new NovelHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (NovelHolder) convertView.getTag();
		}
		// Hidden on every bind, since this holder also has a rank view that this adapter never
		// uses.
		holder.rankText.setVisibility(View.GONE);
		holder.bind(context, novels.get(position), infoText(novels.get(position)), maxLabels);
		return convertView;
	}

	private String infoText(NovelDetailInfo novel) {
		if (sortType == SORT_NEW) {
			// Update time is stored in seconds and multiplied by 1000 for Date, then formatted in
			// the device's default time zone.
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date(novel.getUpdatetime() * 1000L)) + " 更新";
		}
		if (sortType == SORT_END) {
			return novel.getStatusText();
		}
		// AppUtils.formatCount shapes the number; the suffix is added here.
		return AppUtils.formatCount(novel.getViews()) + "人气";
	}

	/**
	 * 一行小说的视图，NovelRankAdapter2 也用它
	 */
	static class NovelHolder {
		final TextView rankText;
		final SimpleDraweeView cover;
		final TextView title;
		final TextView author;
		final TextView description;
		final TextView info;

		NovelHolder(View view) {
			rankText = (TextView) view.findViewById(R.id.tv_rank_num);
			cover = (SimpleDraweeView) view.findViewById(R.id.iv_novel_cover);
			title = (TextView) view.findViewById(R.id.tv_novel_title);
			author = (TextView) view.findViewById(R.id.tv_novel_author);
			description = (TextView) view.findViewById(R.id.tv_novel_des);
			info = (TextView) view.findViewById(R.id.tv_novel_info);
		}

		void bind(Context context, NovelDetailInfo novel, String infoText, int maxLabels) {
			if (!TextUtils.isEmpty(novel.getThumb())) {
				cover.setImageURI(Uri.parse(novel.getThumb()));
			} else {
				// A null URI clears a recycled cover when the novel has no thumb.
				cover.setImageURI((Uri) null);
			}
			title.setText(novel.getTitle());
			// A null author leaves just the label string and a trailing space.
			author.setText(context.getString(R.string.pic_novel_author_title) + " " + (novel.getAuthor() == null ? "" : novel.getAuthor()));
			description.setText(novel.getDescription());
			StringBuilder sb = new StringBuilder();
			if (novel.getLabel() != null) {
				// Stops at whichever is smaller, the label count or maxLabels; e.g. three labels
				// with a cap of 2 give "A · B · " followed by the info text.
				for (int i = 0; i < novel.getLabel().size() && i < maxLabels; i++) {
					sb.append(novel.getLabel().get(i).getLabelname()).append(" · ");
				}
			}
			// The info text always ends the line, so with no labels it stands alone.
			info.setText(sb.append(infoText).toString());
		}
	}
}
