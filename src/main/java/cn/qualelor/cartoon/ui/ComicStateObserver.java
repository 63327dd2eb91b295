/*
 * Whatever result arrives, clears CollectManager's refreshed flag for entry 0; the shelf passed in
 * is never stored.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.common.CallbackHolder;
import cn.qualelor.cartoon.ui.collect.CollectManager;

/**
 * 漫画收藏有了更新(结果 1)：收藏页下次显示时重新加载。
 */
public class ComicStateObserver implements CallbackHolder.Listener {

	public ComicStateObserver(FragmentNewBookShelf shelf) {
	}

	@Override
	public void onResult(int result) {
		CollectManager.setRefreshed(0, false);
	}
}
