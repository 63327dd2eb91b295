// Stand-in for the callback base of the maker's OkHttp wrapper (okhttputils-shaped fork): the
// response is parsed off the main thread; onResponse/onError and then onAfter run on it.
package com.http.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

	public abstract T parseNetworkResponse(Response response, int id) throws Exception;

	public void onResponse(T response, int id) {
	}

	public void onError(Call call, Exception e, int id) {
	}

	public void onAfter(int id) {
	}

	/** A reply with an HTTP error status: its status code and body, before onError. */
	public void getErrorCode(int errorCode, String errorContent) {
	}
}
