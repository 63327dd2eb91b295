/*
 * Ignores the result code and sets the activity's cartoonRedPoint view directly, so it has to be
 * invoked on the main thread.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.common.CallbackHolder;

/**
 * 漫画收藏有更新(结果 1)：漫画 Tab 显示红点。
 */
public class CartoonShelfListener implements CallbackHolder.Listener {

    private final MyBookShelfActivity activity;

    public CartoonShelfListener(MyBookShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int result) {
        activity.cartoonRedPoint.setVisibility(View.VISIBLE);
    }
}
