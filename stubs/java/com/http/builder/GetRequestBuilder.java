// Stand-in for the GET builder of the maker's OkHttp wrapper (okhttputils-shaped fork): the
// parameters travel in the query string.
package com.http.builder;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {

	@Override
	protected Request buildRequest(Request.Builder rb, Map<String, String> sent) {
		HttpUrl.Builder ub = HttpUrl.get(url).newBuilder();
		for (Map.Entry<String, String> e : sent.entrySet()) {
			ub.addQueryParameter(e.getKey(), e.getValue());
		}
		return rb.url(ub.build()).get().build();
	}
}
