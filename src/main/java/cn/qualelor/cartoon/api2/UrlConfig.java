/*
 * Builds the payment endpoint URLs as static strings from ApiUrls.payHost when the class loads.
 * Both an http and an https base are formed, but apiRoot and therefore every endpoint use the
 * https one. Reassigning a host or base later leaves already built URLs unchanged.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;

/**
 * 生成接口URL
 */
public class UrlConfig implements Serializable {

    public static final String httpPrefix = "http://";
    public static final String httpsPrefix = "https://";
    public static final String slash = "/";

    public static String httpPrefixHost = ApiUrls.payHost;
    /**
     * Only the https base flows into apiRoot; httpApiBase is not read by any URL in this class.
     */
    public static String httpApiBase = httpPrefix + httpPrefixHost + slash;
    public static String httpsApiBase = httpsPrefix + httpPrefixHost + slash;
    public static String apiRoot = httpsApiBase;

    // 预下单
    public static String payPrepareUrl = apiRoot + "app/?c=Pay&a=prepare_pay";
    /**
     * This alias holds the same string as payPrepareUrl, and CONFIRM_PAY_URL below mirrors
     * payConfirmUrl the same way.
     */
    public static String PAY_IDENT_URL = payPrepareUrl;
    // 确认下单
    public static String payConfirmUrl = apiRoot + "app/?c=Pay&a=confirm_pay";
    public static String CONFIRM_PAY_URL = payConfirmUrl;
    // 确认下单 v3.1.0
    public static String payConfirmV3Url = apiRoot + "app/?c=V3_1_0/Pay&a=confirm_pay";
    // 购买完成
    public static String payBuyEndUrl = apiRoot + "app/?c=Pay&a=buy_end";
    // 充值完成、失败订单重新提交
    public static String payCompleteUrl = payBuyEndUrl;
    /**
     * Both payCompleteUrl and failPayAction equal payBuyEndUrl, so completion and failed-order
     * resubmission call the same buy_end action.
     */
    public static String failPayAction = payBuyEndUrl;


}
