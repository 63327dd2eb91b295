/*
 * A LinearLayoutManager that switches on auto-measure when built, so a RecyclerView using it can
 * size itself from its items.
 */
package cn.qualelor.cartoon.ui.download;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 下载管理列表的布局管理器: 列表高度随内容
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setAutoMeasureEnabled(true);
    }
}
