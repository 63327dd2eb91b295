/*
 * Lets an item action report which row changed, by position, and a message to show the user.
 */
package cn.qualelor.cartoon.callback;

/**
 * 列表条目的操作(通过申请、移除成员、处理举报)完成后的回调。
 */
public interface ApplyActionListener {
	void onItemChanged(int position);

	void showMessage(String message);
}
