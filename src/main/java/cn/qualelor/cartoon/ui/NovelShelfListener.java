/*
 * Shows the novel tab's red point on the shelf screen; the result value is not checked, so any
 * result shows it.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.CallbackHolder;

/**
 * 小说收藏有更新(结果 1)：小说 Tab 显示红点。
 */
public class NovelShelfListener implements CallbackHolder.Listener {

    private final MyBookShelfActivity activity;

    public NovelShelfListener(MyBookShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int result) {
        activity.novelRedPoint.setVisibility(View.VISIBLE);
    }
}
