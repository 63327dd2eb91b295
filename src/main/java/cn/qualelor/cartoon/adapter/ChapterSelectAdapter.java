/*
 * Chapter list adapter that reuses the platform's simple_list_item_1 TextView for each row and
 * styles it by hand. For each row it counts the true entries in the caller's selection map whose
 * key starts with the row position and a hyphen, then appends that count to the chapter name. It
 * highlights the row at the selected index and forwards clicks, with the position, view and
 * chapter, to the listener.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;

import java.util.List;
import java.util.Map;

/**
 * 素材页左侧的章节列表: 当前章节高亮, 章名后面标出这一章已选的素材数
 * (选择状态的键为 "章节位置-格子位置")
 */
public class ChapterSelectAdapter extends BaseAdapter {

    public interface OnChapterSelectListener {
        void onChapterSelected(int position, View v, CartoonBookChapterInfo chapter);
    }

    private final Context context;
    private final List<CartoonBookChapterInfo> chapters;
    /**
     * Owned by the caller and read on every getView call, so changes show the next time the list
     * redraws.
     */
    private final Map<String, Boolean> states;
    private final OnChapterSelectListener listener;
    /**
     * Changes only through the constructor or setSelectedPosition; clicks do not update it, so the
     * listener must set it and refresh for the highlight to move.
     */
    private int selected;

    public ChapterSelectAdapter(Context context, int selected, List<CartoonBookChapterInfo> chapters,
                                Map<String, Boolean> states, OnChapterSelectListener listener) {
        this.context = context;
        this.selected = selected;
        this.chapters = chapters;
        this.states = states;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selected = position;
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView;
        int count = 0;
        for (Map.Entry<String, Boolean> e : states.entrySet()) {
            // Values are unboxed directly, so they must not be null. The hyphen in the prefix
            // keeps chapter 1 from matching chapter 10: for example, {"1-0":true, "1-3":false,
            // "10-2":true} gives a count of 1 for position 1.
            if (e.getValue() && e.getKey().startsWith(position + "-")) {
                count++;
            }
        }
        final CartoonBookChapterInfo chapter = chapters.get(position);
        text.setText(count > 0 ? chapter.getName() + " (" + count + ")" : chapter.getName());
        // Size and colours are set on every call because a recycled view keeps the previous row's
        // styling.
        text.setTextSize(14);
        text.setTextColor(position == selected ? Color.rgb(0xff, 0x98, 0x00) : Color.rgb(0x33, 0x33, 0x33));
        text.setBackgroundColor(position == selected ? Color.WHITE : Color.rgb(0xf2, 0xf2, 0xf2));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChapterSelected(position, v, chapter);
                }
            }
        });
        return convertView;
    }
}
