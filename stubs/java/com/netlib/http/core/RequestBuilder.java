// Stand-in for the maker's request-queue library (non-public; in the code under com.netlib.*,
// com.network.http.*, com.netkit.*, com.d.a.a.* and other spellings): one request. A GET with
// the params in the query string unless setPost(true) (the callers set it for writes: claims,
// reports, uploads); a POST sends a form, or multipart/form-data (File params as files) when
// the builder was made with multipart = true.
package com.netlib.http.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestBuilder {

	final boolean multipart;
	String url;
	boolean post;
	final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public RequestBuilder(Context context) {
		this(context, false);
	}

	public RequestBuilder(Context context, boolean multipart) {
		this.multipart = multipart;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setParams(Map<String, ?> params) {
		this.params.putAll(params);
	}

	public void putParam(String key, Object value) {
		params.put(key, value);
	}

	public void setPost(boolean post) {
		this.post = post;
	}
}
