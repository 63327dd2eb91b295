/*
 * Backs an expandable list with one group per SelectorModel. The header shows the model's title in
 * its color, and the single child under each group is a grid listing that model's labels through a
 * FilterContentAdapter. Tapping a grid item stores the position as the model's selected index and
 * refreshes that grid, so the selection lives in the model rather than in the views. Group and
 * child ids are plain positions and are declared unstable.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.SelectorModel;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.FollowListView;

import java.util.List;

public class FilterGroupAdapter extends BaseExpandableListAdapter {

	private List<SelectorModel> groups;
	private Context context;
	
	public FilterGroupAdapter(List<SelectorModel> groups, Context c) {
		this.groups = groups;
		// Stores the context returned by AppUtils.getAppContext, not the caller's context.
		context = AppUtils.getAppContext(c);
	}
	
	public SelectorModel getGroupItem(int groupPosition) {
		return (SelectorModel) getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns a label even though each group shows only one child view, the whole grid.
		return getGroupItem(groupPosition).getLabel(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The grid is built and wired when the child view is first shown for a group.
		final SelectorModel selector = getGroupItem(groupPosition);
		if (convertView == null) {
			convertView = AppUtils.getInflater(context).inflate(R.layout.big_grid_view, null);
		}
		// The tag records which model this view was last bound to. A recycled view that was bound
		// to another model gets a new FilterContentAdapter and click listener, and its selection
		// is reset to index 0. A view already bound to this model is returned unchanged and keeps
		// its current selection.
		if (convertView.getTag() != selector) {
			convertView.setTag(selector);
			FollowListView list = (FollowListView) convertView.findViewById(R.id.GridView_toolbar);
			
			final FilterContentAdapter adapter = new FilterContentAdapter(selector, context);
			
			list.setAdapter(adapter);
			list.setItemChecked(0, true);
			selector.setSelectedIndex(0);
			
			list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The selection is written into the model before the refresh, so the redraw
					// reads the updated state.
					selector.setSelectedIndex(position);
					adapter.notifyDataSetChanged();
				}
				
			});
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has exactly one child, the grid view built in getChildView.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		SelectorModel selector = getGroupItem(groupPosition);
		if (convertView == null) {
			convertView = AppUtils.getInflater(context).inflate(R.layout.pop_filter_title_text, null);
		}
		{
			TextView text = (TextView) convertView.findViewById(R.id.title_text);
			ImageView img = (ImageView) convertView.findViewById(R.id.title_clip_img);
			text.setText(selector.getTitle());
			
			// The color is taken at the index given by the view mode and applied to both the
			// marker image and the title; an unparsable string makes Color.parseColor throw.
			String color = selector.getColorHex(selector.getViewMode());
			img.setBackgroundColor(Color.parseColor(color));
			text.setTextColor(Color.parseColor(color));
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
}
