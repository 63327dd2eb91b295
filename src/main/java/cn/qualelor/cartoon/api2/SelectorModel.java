/*
 * Model for one selector control: a title, a view mode, parallel lists of labels and colors, and
 * one selected index where -1 means nothing is selected. Constructors copy labels and colors from
 * lists, arrays or Android resource arrays, then clear the selection. They select index 0 only
 * when at least one color was given. ItemHolder caches a bound row view and its content_text
 * TextView. The selection is a single index whatever mode is set.
 */
package cn.qualelor.cartoon.api2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择控件成员
 */
public class SelectorModel {
    /**
     * These mode constants are public but not final, and nothing in this class branches on
     * viewMode.
     */
    public static int MODE_SINGLE = 1;
    public static int MODE_MULTI = 2;

    private int viewMode;
    private String title;
    private List<String> labels = new ArrayList<>();
    private List<Integer> colors = new ArrayList<>();
    private int selectedIndex;
    /**
     * These five fixed hex strings are read only by getColorHex, separately from the colors list.
     */
    private String[] colorHexes = {
            "#ffffff",
            "#fdd705",
            "#fd8705",
            "#05c5fc",
            "#645f5b"
    };

    /**
     * ItemHolder is a non-static inner class, so it can only be created through a SelectorModel
     * instance.
     */
    public class ItemHolder {

        private View itemView;
        private TextView contentText;

        public ItemHolder() {

        }

        public ItemHolder(View view) {
            bind(view);
        }

        /**
         * A null view sets itemView to null but leaves any contentText cached by an earlier bind.
         */
        public void bind(View view) {
            this.itemView = view;

            if (this.itemView != null) {
                this.contentText = (TextView) this.itemView.findViewById(R.id.content_text);
            }
        }

        public View getItemView() {
            return this.itemView;
        }

        public TextView getContentText() {
            return contentText;
        }
    }

    public SelectorModel() {
        // Without this call selectedIndex would keep Java's default of 0 and hasSelection would
        // wrongly report a selection.
        clearSelection();
    }

    public SelectorModel(String title, int viewMode, List<String> labels, List<Integer> colors) {
        initFromLists(title, viewMode, labels, colors);
    }

    public SelectorModel(String title, int viewMode, String[] labels, int[] colors) {
        initFromArrays(title, viewMode, labels, colors);
    }

    /**
     * Indexing titleArray throws if titleIndex is out of range. Both arrays are read from the
     * Context resources by their ids before initFromArrays copies them.
     */
    public SelectorModel(String[] titleArray, int titleIndex, int viewMode, int labelArrayId, int colorArrayId, Context context) {
        initFromArrays(
                titleArray[titleIndex],
                viewMode,
                context.getResources().getStringArray(labelArrayId),
                context.getResources().getIntArray(colorArrayId)
        );
    }

    private void initFromArrays(String title, int viewMode, String[] labels, int[] colors) {
        this.title = title;
        this.viewMode = viewMode;
        int length = labels.length;
        for (int i = 0; i < length; i++) {
            this.labels.add(labels[i]);
        }
        length = colors.length;
        for (int i = 0; i < length; i++) {
            this.colors.add(colors[i]);
        }

        clearSelection();
        // At this point length holds the color count, not the label count. Three labels with no
        // colors leave the selection at -1, while colors with no labels select index 0.
        if (length > 0) {
            setSelectedIndex(0);
        }
    }

    private void initFromLists(String title, int viewMode, List<String> labels, List<Integer> colors) {

        this.title = title;
        this.viewMode = viewMode;
        int length = labels.size();
        for (int i = 0; i < length; i++) {
            this.labels.add(labels.get(i));
        }
        length = colors.size();
        for (int i = 0; i < length; i++) {
            this.colors.add(colors.get(i));
        }

        clearSelection();
        if (length > 0) {
            setSelectedIndex(0);
        }
    }

    public int getCount() {
        return labels.size();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Only the upper bound is checked: index 5 of 3 labels returns null, while a negative index
     * reaches List.get and throws IndexOutOfBoundsException.
     */
    public String getLabel(int index) {
        if (index >= getCount()) {
            return null;
        } else {
            return labels.get(index);
        }
    }

    public void addLabel(String label) {
        // The String constructor makes a distinct copy of the label, and a null label throws
        // NullPointerException here.
        labels.add(new String(label));
    }

    /**
     * An index past the end returns -1. A negative index still reaches List.get and throws.
     */
    public int getColor(int index) {
        if (index >= colors.size()) {
            return -1;
        } else {
            return colors.get(index);
        }
    }

    public void addColor(int color) {
        colors.add(color);
    }

    /**
     * Any index from 5 up falls back to the first entry, #ffffff; negative indexes throw.
     */
    public String getColorHex(int index) {
        if (index >= colorHexes.length) {
            return colorHexes[0];
        } else {
            return colorHexes[index];
        }
    }

    public boolean hasSelection() {
        return selectedIndex > -1;
    }

    public boolean isSelected(int index) {
        return selectedIndex == index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The index is not checked against getCount, so setSelectedIndex(10) on three labels still
     * makes hasSelection true.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void clearSelection() {
        selectedIndex = -1;
    }
}
