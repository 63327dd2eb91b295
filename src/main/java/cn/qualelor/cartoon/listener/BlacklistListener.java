/*
 * Single callback that passes one boolean status to the receiver.
 */
package cn.qualelor.cartoon.listener;

/**
 * 布尔状态回调(是否在黑名单、是否需要刷新等)。
 */
public interface BlacklistListener {
	void onBlacklistStatus(boolean status);
}
