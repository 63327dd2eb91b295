/*
 * One callback that passes on the chosen pay type and the server's order data.
 */
package cn.qualelor.cartoon.callback;

import cn.qualelor.cartoon.bean.PayData;

/**
 * 下单完成: 支付方式与服务器给的订单数据, 交给支付页去调起支付
 */
public interface PayCallback {
	void onPayDataReady(int payType, PayData payData);
}
