/*
 * Loads square advertisements for the current user with HttpRequest2, and can rebuild them from
 * API cache slot 19. loadAdvertise gives the converted list, or an error, to the listener passed
 * in. loadCachedAdvertise parses the cached JSON array itself and hands the result to the callback
 * passed in. saveToCache writes a response into any numbered slot.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareAdvertise;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;

import com.netlib.http.core.HttpResponse;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareAdvertiseLoader {
	private int sequence;
	private Context context;
	private AdvertiseLoadListener listener;
	private CachedAdvertiseCallback listCallback;

	public SquareAdvertiseLoader(Context context) {
		super();
		this.context = context;
	}

	public void loadAdvertise(final AdvertiseLoadListener loadListener) {
		AppContext ac = AppUtils.getAppContext(this.context);
		// If no AppContext is found, userid 0 is sent.
		int userid = ac != null ? ac.getUserId() : 0;

		HttpRequest2.SuccessCallback callback = new HttpRequest2.SuccessCallback() {

			@Override
			public void onSuccess(Object result) {
				// The result is cast to the list type named by the TypeToken given to HttpRequest2
				// below.
				@SuppressWarnings("unchecked")
				List<SquareAdvertise> list = (List<SquareAdvertise>) result;
				
				if (loadListener != null) {
					loadListener.onLoaded(list);
				}
			}
		};
		// The TypeToken tells HttpRequest2 to convert the response into a List<SquareAdvertise>.
		HttpRequest2 request = new HttpRequest2(context, new TypeToken<List<SquareAdvertise>>() {
		}.getType(), callback);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {

			@Override
			public void onError(HttpResponse resp) {
				if (loadListener!=null) {
					loadListener.onError();
				}
			}
		});
		request.setDataListener(new HttpRequest2.OnDataListener() {
			
			@Override
			public void onData(String data) {
			}
		});
		request.setUrl(ApiUrls.squareAdvertiseUrl);
		request.putParam("userid", userid);
		// Request id 19 is the same number as the cache slot that loadCachedAdvertise reads.
		request.setRequestId(19);
		request.execute();
	}

	/**
	 * 从缓存中读取数据，并且回调 onLoaded
	 */
	public boolean loadCachedAdvertise(CachedAdvertiseCallback callback) {
		AppContext ac = AppUtils.getAppContext(context);
		String data = ApiCache.readCache(ac.getApiClient(), 19);
		boolean hasData = false;
		// The cache is parsed as a bare JSON array, not a wrapper object; each element is turned
		// into a SquareAdvertise by its own parseFromJson.
		if (!android.text.TextUtils.isEmpty(data)) {
			
			try {
				List<SquareAdvertise> list = new ArrayList<SquareAdvertise>();
				JSONArray array = new JSONArray(data);
				
				for (int i = 0; i < array.length(); i++) {
					SquareAdvertise sa = new SquareAdvertise();
					JSONObject json = (JSONObject) array.get(i);
					sa.parseFromJson(json);
					list.add(sa);
				}
				
				// The callback runs only if the whole array parsed; it receives the list even when
				// the list is empty.
				if (callback != null) {
					callback.onLoaded(list);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// hasData is set even after a JSON error, so true means cached text was present, not
			// that it parsed.
			hasData = true;
		}
		return hasData;
	}

	/**
	 * Writes the raw response under the given id through the app's API client.
	 */
	protected void saveToCache(int apiId, String apiResponse) {
		AppContext ac = AppUtils.getAppContext(context);
		ApiCache.writeCache(ac.getApiClient(), apiId, apiResponse);
	}

	public void setListener(AdvertiseLoadListener listener) {
		this.listener = listener;
	}

	public void setListCallback(CachedAdvertiseCallback listCallback) {
		this.listCallback = listCallback;
	}
	

	public static interface AdvertiseLoadListener {
		public void onLoaded(List<SquareAdvertise> list);

		public void onError();
	}

	public static interface CachedAdvertiseCallback {
		public void onLoaded(List<SquareAdvertise> result);
	}
}
