package cn.qualelor.cartoon.listener;

/**
 * 淡出动画结束的回调, 带条目位置。
 */
public interface FlyListener {
	/** 不关心结束回调的实现可以不覆写 */
	default void onFinish(int position) {
	}
}
