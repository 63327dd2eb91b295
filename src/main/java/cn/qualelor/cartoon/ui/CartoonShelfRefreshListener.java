/*
 * Counterpart of CartoonShelfListener on the same cartoonRedPoint view; GONE rather than INVISIBLE
 * also frees the dot's layout space. The result code is not read.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.CallbackHolder;

/**
 * 漫画收藏已无更新(结果 2)：去掉漫画 Tab 的红点。
 */
public class CartoonShelfRefreshListener implements CallbackHolder.Listener {

    private final MyBookShelfActivity activity;

    public CartoonShelfRefreshListener(MyBookShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int result) {
        activity.cartoonRedPoint.setVisibility(View.GONE);
    }
}
