// Stand-in for the maker's request-queue library (non-public; in the code under com.netlib.*,
// com.network.http.*, com.netkit.*, com.d.a.a.* and other spellings): the callback of one
// request. Every method runs on the main thread, in this order:
//   onStart                 when the queue dispatches the request;
//   parseResponse           with the body of a reply (HTTP 2xx) and a response holding it;
//     - returns null: nothing more but onFinish (the callback has handled the body itself);
//     - returns a response with code 0: onSuccess(its data);
//     - returns a response with another code: onFailure(it);
//     - throws: onError(the received response, message = the exception);
//   onFailure               also when no reply came or the HTTP status was not 2xx;
//   onFinish(success)       last, for every request that was not cancelled.
package com.netlib.http.core;

public abstract class RequestCallback {

	protected abstract HttpResponse parseResponse(String body, HttpResponse response) throws Exception;

	public abstract void onStart(RequestError info);

	public abstract void onSuccess(Object data, RequestError info);

	public abstract void onFailure(HttpResponse response, RequestError info);

	public abstract void onError(HttpResponse response, RequestError info);

	public abstract void onFinish(boolean success, RequestError info);
}
