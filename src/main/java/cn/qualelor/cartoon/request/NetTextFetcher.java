package cn.qualelor.cartoon.request;

import cn.qualelor.cartoon.AppContext;

import java.io.IOException;

/**
 * GET 请求，返回应答文本（cookie 处理见 HttpRequests）
 */
public class NetTextFetcher {

	public String fetch(String url, AppContext appContext) throws IOException {
		return HttpRequests.fetch(url, appContext);
	}
}
