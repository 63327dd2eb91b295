/*
 * Builds the pay SDK's PayReq from server order data. It also turns parameter maps into key-sorted
 * key=value strings joined by & and checks an RSA signature over such a string. buildPayReq copies
 * fields from the PayData extra map and takes the request id from the order. verifySign checks a
 * Base64 signature against the built-in public key. The helpers keep no state; verifySign is
 * static.
 */
package cn.qualelor.cartoon.ui.pay;

import android.util.Base64;

import cn.qualelor.cartoon.bean.PayData;
import cn.qualelor.cartoon.common.Logger;

import com.huawei.hms.support.api.entity.pay.PayReq;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 华为支付帮助类
 */
public class HwPayHelper {

    private static String LOG_TAG = "HwPayConfiguration";
    /**
     * Base64 text of an X.509-encoded public key, decoded in verifySign; the fragments join into
     * one string.
     */
    private static String PUBLIC_KEY =
            "MIIBIjANB" +
            "gkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiM4TaICbcqbDDQSdrkuIB6kvY+" +
            "UWu9eztpXITrMxjl5LwrcYBeMh8F9915KzFL4JNBqnO9Ia3irpDxLm2rbe7kt" +
            "2yLDWpDq7hqUIxmauFx3U8ZbCVqRQmVo2S37mlZGyiZK5YGZ4A7rXnM7RXvcr" +
            "s4ofr0E6StB2Gr0/PIAHNYOOzyu8X6FnBG+tfJyYxVCLfIgiwGkUFs+wBImvO" +
            "RSxP9GXPT+FDJuPEcPrmDPIaKrdK1B+osKFk2878He6GK7asf7BhKVP0v5LSa" +
            "7bII3qvEk/ZHYaNxpa6CDZdYtztjgOrl2UFvcWbf1iGyY7tF5+AeuCi2l28QN" +
            "ARzAUFMXtPwIDAQAB";

    
    /**
     * Missing keys leave their fields null. The exception is amount, where String.valueOf turns
     * null into the text null.
     */
    public PayReq buildPayReq(int channelId, PayData payData) {
        PayReq req = new PayReq();
        Map<String, String> payInfo = payData.getExtra();
        
        req.productName = payInfo.get("productName");
        req.productDesc = payInfo.get("productDesc");
        req.merchantId = payInfo.get("merchantId");
        req.applicationID = payInfo.get("applicationID");
        req.amount = String.valueOf(payInfo.get("amount"));
        req.requestId = payData.getOrder();
        // sdkChannel must be decimal integer text, or Integer.parseInt throws
        // NumberFormatException; a missing key throws too.
        req.sdkChannel = Integer.parseInt(payInfo.get("sdkChannel"));
        req.urlVer = payInfo.get("urlver");
        req.url = payInfo.get("url");
        req.sign = payInfo.get("sign");
        req.merchantName = payInfo.get("merchantName");
        req.serviceCatalog = payInfo.get("serviceCatalog");
        req.extReserved = payInfo.get("extReserved");
        return req;
    }

    public String buildQueryString(Map<String, Object> params) {
        StringBuffer content = new StringBuffer();

        // 按照key做排序
        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting makes the output independent of the map's iteration order, so {b=2, a=1} gives
        // a=1&b=2.
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value;
            Object object = params.get(key);
            if (object instanceof String) {
                value = (String) object;
            } else {
                // Non-String values, null included, go through String.valueOf, so a null value
                // appears as key=null instead of being dropped.
                value = String.valueOf(object);
            }
            if (value != null) {
                content.append((i == 0 ? "" : "&") + key + "=" + value);
            }

        }

        return content.toString();
    }

    /**
     * Uses the same key-sorted joining as buildQueryString, but for a map of String values.
     */
    public String buildSignContent(Map<String, String> params, int signType) {
        StringBuffer content = new StringBuffer();

        // 按照key做排序
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value;
            Object object = params.get(key);
            if (object instanceof String) {
                value = (String) object;
            } else {
                value = String.valueOf(object);
            }
            if (value != null) {
                content.append((i == 0 ? "" : "&") + key + "=" + value);
            }
        }

        return content.toString();
    }

    public static boolean verifySign(String signContent, String sign) {
        boolean result = false;
        try {
            // Each checked exception caught below is logged and leaves result false, so the caller
            // sees a failed check instead of an exception.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            Signature signature = Signature.getInstance("SHA256WithRSA");

            signature.initVerify(pubKey);
            // The content is verified as UTF-8 bytes, so it must match the signed text byte for
            // byte.
            signature.update(signContent.getBytes("utf-8"));

            // The signature arrives as Base64 text; verify returns false when it doesn't match the
            // content.
            result = signature.verify(Base64.decode(sign, Base64.DEFAULT));

        } catch (NoSuchAlgorithmException e) {
          Logger.log(LOG_TAG, "doCheck NoSuchAlgorithmException" + e);
        } catch (InvalidKeySpecException e) {
            Logger.log(LOG_TAG, "doCheck InvalidKeySpecException" + e);
        } catch (InvalidKeyException e) {
            Logger.log(LOG_TAG, "doCheck InvalidKeyException" + e);
        } catch (SignatureException e) {
            Logger.log(LOG_TAG, "doCheck SignatureException" + e);
        } catch (UnsupportedEncodingException e) {
            Logger.log(LOG_TAG, "doCheck UnsupportedEncodingException" + e);
        }

        return result;
    }

}
