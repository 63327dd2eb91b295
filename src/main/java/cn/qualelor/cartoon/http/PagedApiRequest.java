/*
 * Builds and sends one ApiCall inside its constructor. convert splits the reply's data object into
 * two Comment lists keyed author_data and comment_data. delivered reads the list sizes and the
 * page values back out for PagedResponseListener.onSuccess. A non-empty files map turns the
 * request into a multipart POST regardless of post. Refused replies and failures both reach
 * onFailure; failures also reach onError.
 */
package cn.qualelor.cartoon.http;

import android.content.Context;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.qualelor.cartoon.api2.Comment;

/**
 * 作品详情的评论预览, 建好即发出: data 中的作者点评(author_data)和读者评论(comment_data)
 * 以 Map&lt;String, ArrayList&lt;Comment&gt;&gt; 交给回调, 连同起点、本页条数、终点、评论总数和作者点评数
 */
public class PagedApiRequest {

	public static abstract class PagedResponseListener {

		public void onSuccess(Object data, int start, int count, int end, int total, int authorCount) {
		}

		public void onFailure(HttpResponse response) {
		}

		public void onError(RequestError info) {
		}
	}

	public PagedApiRequest(RequestQueue queue, Context context, String url, Map<String, Object> params,
			Map<String, File> files, boolean post, final PagedResponseListener listener) {
		ApiCall call = new ApiCall(context) {
			@Override
			Object convert(ApiReply reply) {
				// Each key gets its own list, left empty when the reply has no data object, so
				// delivered can call size() on either list.
				Map<String, ArrayList<Comment>> map = new HashMap<String, ArrayList<Comment>>();
				JSONObject data = reply.json.optJSONObject("data");
				for (String key : new String[] { "author_data", "comment_data" }) {
					ArrayList<Comment> list = new ArrayList<Comment>();
					if (data != null) {
						Comment.parseList(list, data, key);
					}
					map.put(key, list);
				}
				return map;
			}

			@Override
			@SuppressWarnings("unchecked")
			void delivered(ApiReply reply) {
				Map<String, ArrayList<Comment>> map = (Map<String, ArrayList<Comment>>) reply.bean;
				// count is the size of comment_data and authorCount the size of author_data. For
				// example, 3 author comments and 20 reader comments give count 20 and authorCount
				// 3. start, end and comment_num come from page().
				listener.onSuccess(map, page(reply, "start"), map.get("comment_data").size(), page(reply, "end"),
						page(reply, "comment_num"), map.get("author_data").size());
			}

			@Override
			void refused(ApiReply reply) {
				listener.onFailure(reply);
			}

			@Override
			void failed(HttpResponse response, RequestError info) {
				listener.onFailure(response);
				listener.onError(info);
			}
		};
		call.url = url;
		call.post = post;
		if (params != null) {
			call.params.putAll(params);
		}
		if (files != null && !files.isEmpty()) {
			// Files go into the same params map as plain values. Forcing post and multipart here
			// overrides the post argument.
			call.params.putAll(files);
			call.post = true;
			call.multipart = true;
		}
		// Sent with the queue exactly as given; there is no shared-queue fallback here.
		call.send(queue);
	}
}
