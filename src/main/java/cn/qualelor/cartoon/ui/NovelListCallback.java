package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.NovelBookCategroyObj;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;

/**
 * NovBaseClassyFragment's page reply: a reload whose page starts at 0 replaces the list, other
 * pages are appended; the next page starts at the reply's end.
 */
class NovelListCallback extends HttpRequest3.ApiCallback {

	private final NovBaseClassyFragment fragment;
	private NovelProjectActivity project;

	NovelListCallback(NovBaseClassyFragment fragment) {
		this.fragment = fragment;
	}

	/** NovelProjectActivity's list: every page is appended to its adapter. */
	NovelListCallback(NovelProjectActivity project) {
		this((NovBaseClassyFragment) null);
		this.project = project;
	}

	@Override
	public void onSuccess(Object data, String body, int start, int end, int code) {
		NovelBookCategroyObj page = (NovelBookCategroyObj) data;
		if (project != null) {
			project.adapter.novels.addAll(page.getData());
			project.adapter.notifyDataSetChanged();
			return;
		}
		if (page.getStart() == 0 && fragment.refreshing) {
			fragment.novels.clear();
		}
		fragment.offset = page.getEnd();
		fragment.novels.addAll(page.getData());
		fragment.adapter.notifyDataSetChanged();
		fragment.updateNoResultView();
		fragment.loading = false;
	}

	@Override
	public void onHttpError(HttpResponse response) {
		if (fragment != null) fragment.loading = false;
	}

	@Override
	public void onRequestError(RequestError error) {
		if (fragment == null) return;
		fragment.loading = false;
		if (fragment.loadingDialog != null && fragment.loadingDialog.isShowing()) {
			fragment.loadingDialog.dismiss();
		}
	}
}
