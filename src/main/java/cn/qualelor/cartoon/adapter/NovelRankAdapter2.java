/*
 * Builds novel ranking rows for a list view from the item_novel_list layout and
 * NovelDetailAdapter.NovelHolder, which is cached in each row's tag for reuse. Each row shows its
 * 1-based rank and an info line of formatted views plus "人气", with the board name appended for
 * rankType 1 to 3. Tapping a row opens the novel detail, passing the book id as a string together
 * with the novel object.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import java.util.ArrayList;

/**
 * 小说排行榜的一行：名次、封面、书名、作者、简介和人气；点击打开小说详情。
 * rankType 为榜单（0 人气榜 1 轻小说榜 2 宅文榜 3 女频榜），人气榜以外在人气后显示榜单名。
 */
public class NovelRankAdapter2 extends BaseAdapter {

	/**
	 * Indexed by rankType; index 0 is never appended, since the check in getView starts at 1.
	 */
	private static final String[] RANK_NAMES = {"人气榜", "轻小说榜", "宅文榜", "女频榜"};

	private final Activity activity;
	private final ArrayList<NovelDetailInfo> novels;
	private final int rankType;

	public NovelRankAdapter2(Activity activity, ArrayList<NovelDetailInfo> novels, int rankType) {
		this.activity = activity;
		this.novels = novels;
		this.rankType = rankType;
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
		NovelDetailAdapter.NovelHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_novel_list, parent, false);
			holder = new NovelDetailAdapter.NovelHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (NovelDetailAdapter.NovelHolder) convertView.getTag();
		}
		final NovelDetailInfo novel = novels.get(position);
		holder.rankText.setVisibility(View.VISIBLE);
		holder.rankText.setText(String.valueOf(position + 1));
		String info = AppUtils.formatCount(novel.getViews()) + "人气";
		// Values outside 1 to 3, including 0 and negatives, leave info as the view count alone;
		// rankType 2 gives "<count>人气 · 宅文榜".
		if (rankType > 0 && rankType < RANK_NAMES.length) {
			info = info + " · " + RANK_NAMES[rankType];
		}
		holder.bind(activity, novel, info, 2);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CartoonHelper.openNovelDetail(activity, "" + novel.getBookid(), false, novel);
			}
		});
		return convertView;
	}
}
