/*
 * One method that receives the dialog's result as a single string.
 */
package cn.qualelor.cartoon.callback;

/**
 * 性别头像对话框关闭后的回调。
 */
public interface SexChooseCallback {
	void onChosen(String param);
}
