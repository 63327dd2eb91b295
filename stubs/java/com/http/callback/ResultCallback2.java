// Stand-in for the string callback of the maker's OkHttp wrapper (okhttputils-shaped fork): hands
// over the response body as a String, to onResponse(T, int) or to onResponse(String, int).
package com.http.callback;

import okhttp3.Response;

public abstract class ResultCallback2<T> extends Callback<T> {

	@SuppressWarnings("unchecked")
	@Override
	public T parseNetworkResponse(Response response, int id) throws Exception {
		return (T) response.body().string();
	}

	@Override
	public void onResponse(T response, int id) {
		onResponse((String) response, id);
	}

	public void onResponse(String response, int id) {
	}
}
