/*
 * Reuses HighScoreAdapter's rows and changes only the extra text line, choosing it by sortMode.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;

public class HitCountAdapter extends HighScoreAdapter {


    private int sortMode;
    private int viewType;

    public HitCountAdapter(Context context, int viewType) {
        super(context, viewType);
        this.viewType = viewType;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    protected void bindExtraInfo(HighScoreViewHolder holder, CartoonBookDetailInfo book) {
        // Mode 0, which is the default, shows the latest update chapter name; mode 1 and any other
        // value show the formatted hit count with the popularity label.
        if (sortMode == 1) {
            holder.foreView.setText(AppUtils.formatCount(book.getHit()) + " 人气");

        } else if (sortMode == 0) {
            // 更新
            holder.foreView.setText("更新至" + book.getUpdateChapterName());

        } else {
            // 默认(热度)
            holder.foreView.setText(AppUtils.formatCount(book.getHit()) + " 人气");

        }
    }


}
