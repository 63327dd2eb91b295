/*
 * An instance wrapper around HttpRequests.fetch, a GET that can load and store the cookie through
 * appContext.
 */
package cn.qualelor.cartoon.request;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;

/**
 * GET 请求，返回应答文本（cookie 处理见 HttpRequests）
 */
public class NetTextFetcher {

	public String fetch(String url, AppContext appContext) throws ApiException {
		return HttpRequests.fetch(url, appContext);
	}
}
