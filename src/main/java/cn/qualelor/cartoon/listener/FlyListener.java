package cn.qualelor.cartoon.listener;

/**
 * 淡出动画结束的回调, 带条目位置。
 */
public interface FlyListener {
	void onFinish(int position);
}
