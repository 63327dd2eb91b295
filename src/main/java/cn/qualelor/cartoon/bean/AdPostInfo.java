/*
 * Pairs one product, merchant and position with an int count. There are no setters or constructor,
 * so the fields are filled from outside the class and read only through getters.
 */
package cn.qualelor.cartoon.bean;

/**
 * 一个广告位上记下的展示或点击次数，等待上报
 */
public class AdPostInfo {

	private int product_id;
	private int merchant_id;
	private int position_id;
	private int number;

	public int getProduct_id() {
		return product_id;
	}

	public int getMerchant_id() {
		return merchant_id;
	}

	public int getPosition_id() {
		return position_id;
	}

	public int getNumber() {
		return number;
	}
}
