// Stand-in for the request builder base of the maker's OkHttp wrapper (okhttputils-shaped fork):
// url, parameters, tag, id, signing through HttpClient's signing hook, and extra headers.
package com.http.builder;

import com.http.HttpClient;
import com.http.RequestCall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

public abstract class RequestBuilder<T extends RequestBuilder<T>> {

	protected String url;
	protected Object tag;
	protected int id;
	protected final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Set<String> unsignedKeys = new HashSet<String>();
	private boolean signed;
	private String signMethod;

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	public T url(String url) {
		this.url = url;
		return self();
	}

	public T addParam(String key, String value) {
		params.put(key, value);
		return self();
	}

	public T params(Map<String, String> map) {
		if (map != null) {
			params.putAll(map);
		}
		return self();
	}

	public T tag(Object tag) {
		this.tag = tag;
		return self();
	}

	public T id(int id) {
		this.id = id;
		return self();
	}

	/** Adds a "sign" parameter computed by HttpClient's signer over the parameters, for method. */
	public T sign(boolean sign, String method) {
		this.signed = sign;
		this.signMethod = method;
		return self();
	}

	/** Leaves the parameter key out of the signature (it is still sent). */
	public T signExclude(boolean exclude, String key) {
		if (exclude) {
			unsignedKeys.add(key);
		} else {
			unsignedKeys.remove(key);
		}
		return self();
	}

	/** Sends the entries of map as request headers, URL-encoded (UTF-8) when encode is set. */
	public T headers(boolean encode, Map<String, String> map) {
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				String value = e.getValue() == null ? "" : e.getValue();
				if (encode) {
					try {
						value = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						throw new IllegalStateException(ex);
					}
				}
				headers.put(e.getKey(), value);
			}
		}
		return self();
	}

	public RequestCall build() {
		if (url == null) {
			throw new IllegalArgumentException("url can not be null");
		}
		Map<String, String> sent = new LinkedHashMap<String, String>(params);
		if (signed) {
			HttpClient.Signer signer = HttpClient.getSigner();
			if (signer == null) {
				throw new IllegalStateException("signed request but no HttpClient.setSigner(...)");
			}
			Map<String, String> toSign = new LinkedHashMap<String, String>(sent);
			toSign.keySet().removeAll(unsignedKeys);
			sent.put("sign", signer.sign(toSign, signMethod));
		}
		Request.Builder rb = new Request.Builder().tag(tag);
		String agent = HttpClient.getUserAgent();
		if (agent != null) {
			rb.header("User-Agent", agent);
		}
		for (Map.Entry<String, String> e : headers.entrySet()) {
			rb.addHeader(e.getKey(), e.getValue());
		}
		return new RequestCall(buildRequest(rb, sent), id);
	}

	protected abstract Request buildRequest(Request.Builder rb, Map<String, String> sent);
}
