/*
 * Ignores the result code it is given; any notification simply calls exitEditMode on the fragment.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.common.CallbackHolder;

/**
 * 收藏变了、已无未读更新(结果 2)：列表会重新加载，「我的漫画」退出批量编辑（原来的勾选不再对得上）。
 */
public class BookSelfChangeContentObserver implements CallbackHolder.Listener {

	private final FragmentBookSelf fragment;

	public BookSelfChangeContentObserver(FragmentBookSelf fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResult(int result) {
		fragment.exitEditMode();
	}
}
