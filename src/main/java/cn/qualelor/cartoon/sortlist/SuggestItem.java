/*
 * Wraps one fixed suggestion string; toString returns that same text.
 */
package cn.qualelor.cartoon.sortlist;

/**
 * 下拉联想列表里的一项; 列表显示它的文字
 */
public class SuggestItem {
    private final String text;

    public SuggestItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
