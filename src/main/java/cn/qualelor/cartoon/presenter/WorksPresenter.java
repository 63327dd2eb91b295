package cn.qualelor.cartoon.presenter;

import android.app.Activity;

import cn.qualelor.cartoon.adapter.WorksAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;

import java.util.Map;

/**
 * The works of one user by type: 0 their own, 1 those they praised, 2 those they collected; each
 * first page also brings the three counts (count, god_count, collect_count).
 */
public class WorksPresenter extends WorksListLoader {

	private final int targetId;

	public WorksPresenter(Activity activity, int targetId, SearchPresenter.SearchListener listener, String face,
			String name, WorksAdapter.WorksListener tabListener) {
		super(activity, listener);
		this.targetId = targetId;
		WorksAdapter worksAdapter = new WorksAdapter(activity, works, face, name, tabListener);
		listView.addHeaderView(worksAdapter.getHeader());
		adapter = worksAdapter;
		listView.setAdapter(adapter);
	}

	@Override
	protected String url() {
		return ApiUrls.MY_WORKS_TYPE;
	}

	@Override
	protected void putParams(Map<String, String> params) {
		params.put("target_id", String.valueOf(targetId));
		params.put("type", String.valueOf(type));
	}
}
