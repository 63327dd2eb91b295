/*
 * Base for one API call: a subclass fills url, params and flags, then send adds a RequestBuilder
 * to a RequestQueue with this object as the callback. parseResponse turns the body into an
 * ApiReply and, for code 0, stores convert's result in its bean. onFailure routes an ApiReply to
 * refused; any other failure is resent while retries remain, otherwise it goes to failed. When
 * onFinish arrives with retrying set, it clears the flag and skips finished.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import cn.qualelor.cartoon.common.QuickAsy;

import com.google.gson.Gson;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 各请求类共用的一次接口调用：经请求队列发出，解析 {code, msg, data}，在主线程回调：
 * code 为0时 delivered(reply)（reply.bean 为 convert 的结果），code 非0时 refused(reply)，
 * 没有应答或应答无法解析时 failed(response, info)，最后 finished(info)。
 */
abstract class ApiCall extends RequestCallback {

	/**
	 * Created by sharedQueue on the first request and reused after that; HttpManager hands out
	 * this same queue.
	 */
	private static RequestQueue sharedQueue;

	final Context context;
	final Map<String, Object> params = new LinkedHashMap<String, Object>();
	String url;
	boolean post;
	boolean multipart;
	boolean sign;
	String signMethod;
	/**
	 * Resends left for failures that are not an ApiReply. It defaults to 0, so nothing is resent
	 * unless it is set.
	 */
	int retries;
	/**
	 * Remembered so a resend goes to the same queue as the first attempt.
	 */
	private RequestQueue sentTo;
	private boolean retrying;

	ApiCall(Context context) {
		this.context = context;
	}

	/**
	 * 没有指定队列的请求共用一个队列
	 */
	static synchronized RequestQueue sharedQueue(Context context) {
		if (sharedQueue == null) {
			sharedQueue = new RequestQueue(context.getApplicationContext());
		}
		return sharedQueue;
	}

	void send(RequestQueue queue) {
		if (sign) {
			params.remove("sign");
			// Removing the old sign first keeps it out of the signed fields and moves the new sign
			// to the end of the LinkedHashMap, so a resend signs the same fields again.
			params.put("sign", QuickAsy.getSign(params, signMethod));
		}
		RequestBuilder builder = new RequestBuilder(context, multipart);
		builder.setUrl(url);
		builder.setParams(params);
		builder.setPost(post);
		sentTo = queue;
		queue.add(builder, this);
	}

	abstract void delivered(ApiReply reply);

	abstract void refused(ApiReply reply);

	abstract void failed(HttpResponse response, RequestError info);

	void finished(RequestError info) {
	}

	/**
	 * 成功应答的 data 转成回调要的对象；在解析应答时调用，出错按应答无效处理
	 */
	Object convert(ApiReply reply) throws Exception {
		return null;
	}

	@Override
	protected HttpResponse parseResponse(String body, HttpResponse response) throws Exception {
		// new JSONObject throws on a body that is not a JSON object, which ends parsing with an
		// exception.
		ApiReply reply = new ApiReply(body, new JSONObject(body));
		// convert runs only for code 0, so a refused reply keeps bean null.
		if (reply.getCode() == 0) {
			reply.bean = convert(reply);
		}
		return reply;
	}

	@Override
	public void onStart(RequestError info) {
	}

	@Override
	public void onSuccess(Object data, RequestError info) {
		delivered((ApiReply) data);
	}

	@Override
	public void onFailure(HttpResponse response, RequestError info) {
		if (response instanceof ApiReply) {
			// A parsed ApiReply is never resent; only responses that are not an ApiReply use up
			// retries.
			refused((ApiReply) response);
		} else if (retries > 0) {
			// 没有收到应答时重发
			retries--;
			// Marks this attempt so that its onFinish does not call finished while the resend is
			// still under way.
			retrying = true;
			send(sentTo);
		} else {
			failed(response, info);
		}
	}

	@Override
	public void onError(HttpResponse response, RequestError info) {
		// Errors skip the retry path and go straight to failed.
		failed(response, info);
	}

	@Override
	public void onFinish(boolean success, RequestError info) {
		if (retrying) {
			retrying = false;
			return;
		}
		finished(info);
	}

	/**
	 * 把 data 解析成 type；type 为 null 时返回整个应答原文
	 */
	static Object parse(ApiReply reply, Type type) {
		// A null type gives the whole response text, not just data.
		if (type == null) {
			return reply.getBody();
		}
		Object data = reply.json.opt("data");
		// For collection targets, a nested page object such as {data:{data:[...]}} is unwrapped to
		// its inner array; other targets keep the outer object.
		if (isCollection(type) && data instanceof JSONObject && ((JSONObject) data).opt("data") instanceof JSONArray) {
			data = ((JSONObject) data).opt("data");
		}
		// A missing data field and JSON null both give null without reaching Gson.
		return data == null || data == JSONObject.NULL ? null : new Gson().fromJson(data.toString(), type);
	}

	/**
	 * 外层包装类型（如 BaseBean&lt;T&gt;）取其中的 T
	 */
	static Type dataType(Type envelope) {
		// BaseBean<User> gives User, but List<User> is returned whole because the collection is
		// itself the data. Raw classes and types with several arguments are returned unchanged.
		if (envelope instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) envelope).getActualTypeArguments();
			if (args.length == 1 && !isCollection(envelope)) {
				return args[0];
			}
		}
		return envelope;
	}

	private static boolean isCollection(Type type) {
		Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
		// Arrays count as collections too, so String[] is handled like List<String>.
		return raw instanceof Class && (Collection.class.isAssignableFrom((Class<?>) raw) || ((Class<?>) raw).isArray());
	}

	/**
	 * data 中的分页字段（start、end、total）；没有时为0
	 */
	static int page(ApiReply reply, String key) {
		JSONObject data = reply.json.optJSONObject("data");
		// {data:{total:5}} gives 5, and {total:5,data:[...]} also gives 5. When data is an object
		// without the key, the result is 0 and the top level is not checked.
		return data != null ? data.optInt(key, 0) : reply.json.optInt(key, 0);
	}
}
