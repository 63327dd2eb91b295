/*
 * The apply logic pulls the typed text and pushes back its length, messages and success.
 */
package cn.qualelor.cartoon.callback;

/**
 * 申请加入圈子: 读取申请内容、显示字数与结果。
 */
public interface ApplyContentListener {
	String getContent();

	void onContentLength(int length);

	void showMessage(String message);

	void onApplySuccess();
}
