/*
 * The result code is not read; every call just makes the fragment leave edit mode through
 * exitEditMode.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.common.CallbackHolder;

/**
 * 收藏有了更新(结果 1)：列表会重新加载，「我的漫画」退出批量编辑（原来的勾选不再对得上）。
 */
public class BookSelfModEvtListener implements CallbackHolder.Listener {

	private final FragmentBookSelf fragment;

	public BookSelfModEvtListener(FragmentBookSelf fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResult(int result) {
		fragment.exitEditMode();
	}
}
