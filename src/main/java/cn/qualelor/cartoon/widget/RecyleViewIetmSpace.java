/*
 * Adds fixed pixel gaps between RecyclerView items by giving every item the same right and bottom
 * offset. There is no left or top offset, so the first row and column sit flush with the edges.
 */
package cn.qualelor.cartoon.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表项之间的间距: 每项右边留 horizontal, 下边留 vertical(像素)
 */
public class RecyleViewIetmSpace extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;

    public RecyleViewIetmSpace(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, horizontal, vertical);
    }
}
