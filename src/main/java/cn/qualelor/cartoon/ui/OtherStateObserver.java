/*
 * Marks collect slot 0 as not refreshed on any result value, so that page reloads the next time it
 * shows.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.common.CallbackHolder;
import cn.qualelor.cartoon.ui.collect.CollectManager;

/**
 * 收藏变了、已无未读更新(结果 2，如删除之后)：收藏页下次显示时重新加载。
 */
public class OtherStateObserver implements CallbackHolder.Listener {

	public OtherStateObserver(FragmentNewBookShelf shelf) {
	}

	@Override
	public void onResult(int result) {
		CollectManager.setRefreshed(0, false);
	}
}
