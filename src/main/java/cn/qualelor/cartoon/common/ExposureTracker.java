package cn.qualelor.cartoon.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 横向列表的曝光统计: 列表停下时, 第一次完整出现在屏幕上的条目各记一次曝光。
 */
public class ExposureTracker {

	private final Set<Integer> exposed = new HashSet<Integer>();

	public void attach(RecyclerView list) {
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					collect(recyclerView);
				}
			}
		});
	}

	private void collect(RecyclerView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			int position = list.getChildAdapterPosition(child);
			boolean whole = child.getLeft() >= 0 && child.getRight() <= list.getWidth();
			if (position != RecyclerView.NO_POSITION && whole && exposed.add(position)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("position", String.valueOf(position + 1));
				MobclickAgent.onEvent(list.getContext(), "event_item_exposure", map);
			}
		}
	}
}
