/*
 * Hides the novel tab's red point on the shelf screen; the result value is not checked, so any
 * result hides it.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.CallbackHolder;

/**
 * 小说收藏已无更新(结果 2)：去掉小说 Tab 的红点。
 */
public class NovelShelfRefreshListener implements CallbackHolder.Listener {

    private final MyBookShelfActivity activity;

    public NovelShelfRefreshListener(MyBookShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int result) {
        activity.novelRedPoint.setVisibility(View.GONE);
    }
}
