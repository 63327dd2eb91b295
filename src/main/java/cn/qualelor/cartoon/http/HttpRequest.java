/*
 * Comment-list request that sends itself from the constructor and, through the sent flag, ignores
 * later execute or send calls. Params and any files are merged into one map, and files force a
 * multipart POST. On success, the inner Call passes the parsed comments, start, end, the list size
 * and comment_num to onSuccess, onResult and onResponse, in that order. Refusals run the five
 * HttpResponse hooks; failures run those same five and then the four RequestError hooks.
 * ResponseListener's package-private refused and failed methods do this fan-out.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import cn.qualelor.cartoon.api2.Comment;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 评论列表请求：data 中的评论解析为 ArrayList&lt;Comment&gt;，
 * 连同 data 的 start、end、本页条数和评论总数 comment_num 交给 ResponseListener。
 * 带文件时（files 不为空）用 multipart 提交。构造时即发出，只发一次。
 */
public class HttpRequest {

	/**
	 * 回调。调用方各自重写其中用到的方法：
	 * onSuccess/onResult/onResponse(Object, start, end, count, total) 成功；
	 * 参数为 HttpResponse 的方法在服务器返回非0的code或没有应答时调用；
	 * 参数为 RequestError 的 onRequestError、onError、onRequest、onFailure 在没有应答时调用，onFinish 在最后调用。
	 */
	public static abstract class ResponseListener {

		public void onSuccess(Object data, int start, int end, int count, int total) {
		}

		public void onResult(Object data, int start, int end, int count, int total) {
		}

		public void onResponse(Object data, int start, int end, int count, int total) {
		}

		public void onFailure(HttpResponse response) {
		}

		public void onError(HttpResponse response) {
		}

		public void onHttpError(HttpResponse response) {
		}

		public void onResponse(HttpResponse response) {
		}

		public void onResponseError(HttpResponse response) {
		}

		public void onRequestError(RequestError info) {
		}

		public void onError(RequestError info) {
		}

		public void onRequest(RequestError info) {
		}

		public void onFailure(RequestError info) {
		}

		public void onFinish(RequestError info) {
		}

		/**
		 * Calls each HttpResponse hook in a fixed order, so a listener that overrides several of
		 * them receives the same response several times.
		 */
		void refused(HttpResponse response) {
			onFailure(response);
			onError(response);
			onHttpError(response);
			onResponse(response);
			onResponseError(response);
		}

		/**
		 * Runs only the RequestError hooks; for a failure, Call runs refused first.
		 */
		void failed(RequestError info) {
			onRequestError(info);
			onError(info);
			onRequest(info);
			onFailure(info);
		}
	}

	/**
	 * Adds nothing; another name for ResponseListener.
	 */
	public static abstract class HttpRequestCallback extends ResponseListener {
	}

	private final RequestQueue queue;
	private final Call call;

	public HttpRequest(RequestQueue queue, Context context, String url, Map<String, Object> params,
			Map<String, File> files, boolean post, ResponseListener listener) {
		this.queue = queue;
		this.call = new Call(context, listener);
		call.url = url;
		call.post = post;
		if (params != null) {
			call.params.putAll(params);
		}
		if (files != null && !files.isEmpty()) {
			call.params.putAll(files);
			call.post = true;
			call.multipart = true;
		}
		// 构造即发出（小说详情/评论页建好就不再管它）；之后的 execute/send 不再重发
		execute();
	}

	/**
	 * The constructor already calls execute, so this flag is true for every instance once it is
	 * built.
	 */
	private boolean sent;

	public void execute() {
		if (!sent) {
			sent = true;
			// The call keeps the ApiCall defaults for retries and signing, so the request is
			// neither signed nor resent.
			call.send(queue);
		}
	}

	public void send() {
		execute();
	}

	/**
	 * data 中的评论
	 */
	static ArrayList<Comment> comments(ApiReply reply) {
		// Always returns a list, empty when data is missing or not an object, so delivered can
		// call size without a null check.
		ArrayList<Comment> list = new ArrayList<Comment>();
		JSONObject data = reply.json.optJSONObject("data");
		if (data != null) {
			Comment.parseList(list, data);
		}
		return list;
	}

	private static class Call extends ApiCall {

		private final ResponseListener listener;

		Call(Context context, ResponseListener listener) {
			super(context);
			this.listener = listener;
		}

		@Override
		Object convert(ApiReply reply) {
			return comments(reply);
		}

		@Override
		void delivered(ApiReply reply) {
			ArrayList<?> list = (ArrayList<?>) reply.bean;
			int start = page(reply, "start");
			int end = page(reply, "end");
			// The total comes from comment_num. For example, data {start:0,end:19,comment_num:57}
			// with 20 comments parsed gives onSuccess(list, 0, 19, 20, 57).
			int total = page(reply, "comment_num");
			listener.onSuccess(list, start, end, list.size(), total);
			listener.onResult(list, start, end, list.size(), total);
			listener.onResponse(list, start, end, list.size(), total);
		}

		@Override
		void refused(ApiReply reply) {
			listener.refused(reply);
		}

		@Override
		void failed(HttpResponse response, RequestError info) {
			// A failure also reaches the HttpResponse hooks, with whatever response the queue
			// gave, before the RequestError hooks run.
			listener.refused(response);
			listener.failed(info);
		}

		@Override
		void finished(RequestError info) {
			listener.onFinish(info);
		}
	}
}
