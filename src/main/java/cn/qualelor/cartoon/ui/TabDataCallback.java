/*
 * Stores the names of the user's selected tags of one type, then refreshes the mine page if it is
 * still attached.
 */
package cn.qualelor.cartoon.ui;

import android.text.TextUtils;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.BookBadgeResources;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.RequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的页的一类标签(0 兴趣, 1 属性, 2 漫画偏好): 记下用户选中的标签名, 刷新我的页
 */
class TabDataCallback implements RequestTask.ResultCallback2 {

	private final FragmentMine fragment;
	private final int type;
	private final AppContext ac;

	TabDataCallback(FragmentMine fragment, int type, AppContext ac) {
		this.fragment = fragment;
		this.type = type;
		this.ac = ac;
	}

	@Override
	public void onResult(Object response, Map<String, Object> params, Map<String, File> files) {
		List<String> names = new ArrayList<String>();
		// Only items with a status are kept: A selected, B not, C selected gives "A,C".
		for (BookBadgeResources item : (List<BookBadgeResources>) response) {
			if (item.hasStatus()) {
				names.add(item.getName());
			}
		}
		// The joined names are saved per type before the UI check, so they are kept even when the
		// page is gone.
		ac.setTagNames(type, TextUtils.join(",", names));
		// getActivity is null once the fragment is detached, so the refresh is skipped.
		if (fragment.getActivity() != null) {
			fragment.refreshUserInfo();
		}
	}

	@Override
	public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
	}

	@Override
	public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
	}

	@Override
	public void onFinished() {
	}
}
