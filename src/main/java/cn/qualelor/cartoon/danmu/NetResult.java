/*
 * Pairs a fetched object with the wall-clock time it was wrapped, stamped in the constructor.
 */
package cn.qualelor.cartoon.danmu;

/**
 * 弹幕加载线程交回主线程的结果: 取到的内容, 以及取到的时刻(早于本次加载开始的结果作废)
 */
public class NetResult {

	public Object obj;
	public long time;

	public NetResult(Object obj) {
		this.obj = obj;
		this.time = System.currentTimeMillis();
	}
}
