/*
 * On the novel shelf, when the history page reports empty, cancelEditing runs and the listener is
 * told edit is off; a non-empty report does nothing.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.ui.novel.NovelHistoryFragment;

/**
 * 小说历史页加载结果：列表为空时没有可编辑的内容，书架退出编辑状态并告知页面（显示编辑图标）。
 */
public class HistoryLoadListener implements NovelHistoryFragment.EmptyStateListener {

    private final FragmentNovelBookShelf shelf;

    public HistoryLoadListener(FragmentNovelBookShelf shelf) {
        this.shelf = shelf;
    }

    @Override
    public void onEmptyChanged(boolean empty) {
        if (empty) {
            shelf.cancelEditing();
            if (shelf.listener != null) {
                shelf.listener.onEditModeChanged(false);
            }
        }
    }
}
