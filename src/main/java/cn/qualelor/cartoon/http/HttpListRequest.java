/*
 * Builds an ApiCall for a paged reply list: params and any files are merged into the call's
 * params, and files force a multipart POST. execute and send both send the call on the given queue
 * every time they are called. The inner Call passes success on with the parsed comments and paging
 * numbers, sends refusals to onFailure then onResponse, and sends failures to those two and then
 * to onError.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 回复列表请求：data 中的回复解析为 ArrayList&lt;Comment&gt;，连同 data 的 start、end 和总数交给回调
 */
public class HttpListRequest {

	/**
	 * 回调：onSuccess(Object, start, end, total) 成功；参数为 HttpResponse 的方法在服务器返回非0的code或没有应答时调用；
	 * onError(RequestError) 在没有应答时调用，onFinish 在最后调用。
	 */
	public static abstract class OnPagedListListener {

		public void onSuccess(Object data, int start, int end, int total) {
		}

		public void onFailure(HttpResponse response) {
		}

		public void onResponse(HttpResponse response) {
		}

		public void onError(RequestError info) {
		}

		public void onFinish(RequestError info) {
		}
	}

	/**
	 * Adds nothing; another name for OnPagedListListener.
	 */
	public static abstract class HttpListCallback extends OnPagedListListener {
	}

	private final RequestQueue queue;
	private final Call call;

	public HttpListRequest(RequestQueue queue, Context context, String url, Map<String, Object> params,
			Map<String, File> files, boolean post, OnPagedListListener listener) {
		this.queue = queue;
		this.call = new Call(context, listener);
		call.url = url;
		call.post = post;
		if (params != null) {
			call.params.putAll(params);
		}
		if (files != null && !files.isEmpty()) {
			// Files share the params map, so a file key equal to a param key replaces that param.
			call.params.putAll(files);
			// Files force POST whatever value was passed in.
			call.post = true;
			call.multipart = true;
		}
	}

	public void execute() {
		// There is no sent guard here, unlike HttpRequest, so each execute or send puts another
		// request on the queue.
		call.send(queue);
	}

	public void send() {
		execute();
	}

	private static class Call extends ApiCall {

		private final OnPagedListListener listener;

		Call(Context context, OnPagedListListener listener) {
			super(context);
			this.listener = listener;
		}

		@Override
		Object convert(ApiReply reply) {
			return HttpRequest.comments(reply);
		}

		@Override
		void delivered(ApiReply reply) {
			// bean holds the list convert built, which is empty when data is not an object.
			ArrayList<?> list = (ArrayList<?>) reply.bean;
			// Paging reads total here, while HttpRequest reads comment_num; a missing value
			// arrives as 0.
			listener.onSuccess(list, page(reply, "start"), page(reply, "end"), page(reply, "total"));
		}

		@Override
		void refused(ApiReply reply) {
			listener.onFailure(reply);
			listener.onResponse(reply);
		}

		@Override
		void failed(HttpResponse response, RequestError info) {
			// The same onFailure and onResponse used for refusals fire first, so a listener
			// overriding only those sees both refusals and transport failures.
			listener.onFailure(response);
			listener.onResponse(response);
			listener.onError(info);
		}

		@Override
		void finished(RequestError info) {
			// Runs once per request; the onFinish of an attempt that was resent is skipped in
			// ApiCall.
			listener.onFinish(info);
		}
	}
}
