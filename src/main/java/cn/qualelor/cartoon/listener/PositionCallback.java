/*
 * Single callback that passes one int to the receiver.
 */
package cn.qualelor.cartoon.listener;

/**
 * 带位置的回调(点击、变更、删除的条目位置或数量)。
 */
public interface PositionCallback {
	void onPositionClick(int position);
}
