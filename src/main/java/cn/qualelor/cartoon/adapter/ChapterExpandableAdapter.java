/*
 * Shows volumes as groups and their chapters as children in an expandable list, optionally with
 * download selection icons. setVolumes stores the list without notifying observers. The group
 * count treats a null list as empty, but child lookups need a non-null list. IDs are the plain
 * group and child positions, and convertView is reused and fully rebound from the volume data on
 * each call.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.VolumeInfo;

import java.util.ArrayList;

/**
 * 卷章二维列表adapter
 * 
 */
public class ChapterExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Package-visible and null until setVolumes is called.
	 */
	ArrayList<VolumeInfo> volumes;
	private boolean showDownloadState;

	public ChapterExpandableAdapter(Context context, boolean showDownloadState) {
		super();
		this.context = context;
		this.showDownloadState = showDownloadState;
	}

	@Override
	public int getGroupCount() {
		return volumes != null ? volumes.size() : 0;
	}

	/**
	 * Assumes setVolumes has supplied a list; the count is the size of that volume's chapter list.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return volumes.get(groupPosition).getChapterlist().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return volumes.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return volumes.get(groupPosition).getChapterlist().get(childPosition);
	}

	/**
	 * Positions double as IDs while hasStableIds reports true, so an ID only stays tied to its
	 * item while the volume list order is unchanged.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setVolumes(ArrayList<VolumeInfo> volumes) {
		this.volumes = volumes;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_volume, null);
		}
		TextView tv_name = (TextView) convertView
				.findViewById(R.id.tv_volume);
		ImageView tv_volumeselect = (ImageView) convertView
				.findViewById(R.id.iv_volumeselect);
		tv_name.setText(volumes.get(groupPosition).getSname());

		// With download state on, the icon follows the volume's isSelect flag; with it off the
		// icon is hidden.
		if (showDownloadState) {
			tv_volumeselect.setVisibility(View.VISIBLE);
			if (volumes.get(groupPosition).isSelect()) {
				tv_volumeselect.setImageResource(R.mipmap.novel_down_select);
			}
			else {
				tv_volumeselect
						.setImageResource(R.mipmap.novel_down_none_select);
			}
		}
		else {
			tv_volumeselect.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_chapter, null);
		}
		TextView tv_name = (TextView) convertView
				.findViewById(R.id.tv_chapter);
		ImageView tv_assname = (ImageView) convertView
				.findViewById(R.id.iv_downloaded);
		tv_name.setText(((ChapterInfo) volumes.get(groupPosition).getChapterlist()
				.get(childPosition)).getName());

		// In download mode, states 1 and 2 both show the selected icon, state 3 replaces it with
		// the done check, and any other state shows the unselected icon.
		if (showDownloadState) {
			if (((ChapterInfo) volumes.get(groupPosition).getChapterlist().get(childPosition))
					.getState() == 1) {
				tv_assname.setImageResource(R.mipmap.novel_down_select);
			}
			else if (((ChapterInfo) volumes.get(groupPosition).getChapterlist()
					.get(childPosition)).getState() == 2) {
				tv_assname.setImageResource(R.mipmap.novel_down_select);
			}
			else {
				tv_assname.setImageResource(R.mipmap.novel_down_none_select);
			}

			// 如果下载完成 显示勾
			if (((ChapterInfo) volumes.get(groupPosition).getChapterlist().get(childPosition))
					.getState() == 3) {
				tv_assname.setImageResource(R.drawable.iv_ok_mulu);
			}

		}
		else {
			// Without download mode only state 3 chapters show the check; every other state hides
			// the icon.
			if (((ChapterInfo) volumes.get(groupPosition).getChapterlist().get(childPosition))
					.getState() == 3) {
				tv_assname.setImageResource(R.drawable.iv_ok_mulu);
				tv_assname.setVisibility(View.VISIBLE);
			}
			else {
				tv_assname.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

}
