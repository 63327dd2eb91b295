// Stand-in for the QQ Wallet pay SDK (com.tencent.mobileqq.openpay), an outside billing service:
// the pay request the app fills in and signs.
package com.tencent.mobileqq.openpay.data.pay;

import android.text.TextUtils;

public class PayApi {

	public String appId;
	public String serialNumber;
	public String callbackScheme;
	public String tokenId;
	public String pubAcc;
	public String pubAccHint;
	public String nonce;
	public long timeStamp;
	public String bargainorId;
	public String sig;
	public String sigType;

	/** True when every field a pay request needs is filled in and signed. */
	public boolean checkParams() {
		return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serialNumber)
				&& !TextUtils.isEmpty(callbackScheme) && !TextUtils.isEmpty(tokenId)
				&& !TextUtils.isEmpty(nonce) && timeStamp > 0 && !TextUtils.isEmpty(bargainorId)
				&& !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(sigType);
	}
}
