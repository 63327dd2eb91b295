package cn.qualelor.cartoon.sortlist;

/**
 * 搜索输入框的回调
 */
public class SearchEditListeners {

    /** 点了清除按钮；返回 true 表示已处理 */
    public interface OnClearListener {
        boolean onClear();
    }

    /** 点了键盘上的搜索；返回 true 表示已处理 */
    public interface OnSearchListener {
        boolean onSearch(String keyword);
    }
}
