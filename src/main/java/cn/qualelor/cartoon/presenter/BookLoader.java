/*
 * Loads recommendation data for one book and keeps the results in fields that callers read after
 * the listener reports success. fetchRecord first parses any cached ranking response for the book
 * and then requests a fresh one. It caches a non-empty reply and parses it too, so the listener
 * can be notified twice, once from the cache and once from the network. parseRanking keeps at most
 * the first three ranking entries in books. loadBookDetails sends a signed POST through a lazily
 * created RequestQueue and stores the decoded list in pendingBooks. Every listener call passes an
 * empty string.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonRankingBean;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class BookLoader {

	/**
	 * Holds up to three ranking entries set by parseRanking; stays null until a parse yields at
	 * least one entry.
	 */
	private List<CartoonBookDetailInfo> books = null;
	/**
	 * Created on the first loadBookDetails call and reused by later ones.
	 */
	private RequestQueue client;
	private Context context;
	private LoadCallback listener;
	/**
	 * Set from the data of a loadBookDetails response whose code is 0, whatever that data holds,
	 * including null.
	 */
	private List<CartoonBookDetailInfo> pendingBooks;

	public BookLoader(Context context, LoadCallback listener) {

		this.context = context;
		this.listener = listener;

	}

	public void fetchRecord(int bookId) {

		// With a null context nothing is requested or read, and the listener is never called.
		if (context != null) {

			AppContext appContext = AppUtils.getAppContext(context);

			String dataString = appContext.getImageManager().getCache(bookId, 13);

			// Parsing the cached copy before the request lets results appear at once; the network
			// reply later overwrites books through the same parse.
			if (!TextUtils.isEmpty(dataString)) {

				parseRanking(dataString);

			}

			HttpClient.get().url(ApiUrls.RANKING_RECOMMEND_URL)
					.addParam("userid", String.valueOf(appContext.getUserId()))
					.addParam("bid", String.valueOf(bookId))
					.addParam("deviceId", appContext.getAndroidId()).sign(true, "sm_rec_sign").build()
					.execute(new ResultCallback2() {

						@Override
						public void onError(Call call, Exception e, int id) {

							if (listener != null) {

								listener.onFailure("");
							}

						}

						@Override
						public void onResponse(Object response, int id) {

							handleRecordResponse((String) response, id);

						}

						public void handleRecordResponse(String dataString, int id) {

							// Only a non-empty reply replaces the cache entry, so an empty reply
							// leaves the earlier cached copy in place and is reported as a
							// failure.
							if (!TextUtils.isEmpty(dataString)) {

								AppUtils.getAppContext(context)
										.getImageManager().saveCache(bookId, 13,
												dataString, -1);

								parseRanking(dataString);

							} else {

								if (listener != null) {

									listener.onFailure("");
								}

							}

						}
					});

		}

	}

	private void parseRanking(String json) {
		
		BaseBean<CartoonRankingBean> ranking = GsonUtils.fromJsonToBean(json,
				CartoonRankingBean.class);
		
		// Success needs a non-null bean, code 0 and a non-null inner list; any other case ends in
		// onFailure and leaves books unchanged.
		if (ranking != null && ranking.getCode() == 0
				&& ranking.getData() != null
				&& ranking.getData().getData() != null) {
			
			List<CartoonBookDetailInfo> array = new ArrayList<CartoonBookDetailInfo>();
			
			if (ranking.getData().getData().size() > 0) {
				
				// Caps the copy at three entries: a list of 5 keeps entries 0 to 2, and a list of
				// 2 keeps both.
				int len = Math.min(ranking.getData().getData().size(), 3);
				for (int i = 0; i < len; i++) {
					array.add(ranking.getData().getData().get(i));
				}
				
				if (array.size() > 0) {
					
					setBooks(array);
					
				}
				
				if (listener != null) {
					
					listener.onSuccess("");
				}
			} else {
				
				if (listener != null) {
					
					listener.onFailure("");
				}
				
			}
		} else {
			
			if (listener != null) {
				
				listener.onFailure("");
			}
		}
	}

	public void loadBookDetails(int bookId) {
		if (context != null) {
			AppContext appContext = AppUtils.getAppContext(context);
			if (client == null) {
				client = new RequestQueue(appContext);
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", appContext.getUserId());
			params.put("bookid", bookId);
			params.put("deviceId", appContext.getAndroidId());
			params.put("ui", "0");
			params.put("ui_id", "0");

			// The signature is computed over the five parameters before "sign" is added, so the
			// signature is not part of its own input.
			String signString = QuickAsy.getSign(params, "sm_rec_sign");

			params.put("sign", signString);

			RequestBuilder request = new RequestBuilder(context);
			request.setParams(params);
			request.setPost(true);
			request.setUrl(ApiUrls.BOOK_RECOMMEND_URL);

			RequestCallback callback = new RequestCallback() {

				@Override
				public void onSuccess(Object object, RequestError error) {


					
				}

				@Override
				public void onFailure(HttpResponse response,
						RequestError error) {
					if (listener != null) {
						listener.onFailure("");
					}
				}

				@Override
				protected HttpResponse parseResponse(String content, HttpResponse origin)
						throws Exception {

					Gson gson = new Gson();

					// The TypeToken keeps the generic list type, so Gson builds
					// CartoonBookDetailInfo elements rather than untyped maps.
					cn.qualelor.cartoon.qcbean.BaseBean<List<CartoonBookDetailInfo>> r = gson
							.fromJson(
									content,
									new TypeToken<cn.qualelor.cartoon.qcbean.BaseBean<List<CartoonBookDetailInfo>>>() {
									}.getType());

					// A null body or a nonzero code reports failure and leaves pendingBooks as it
					// was.
					if (r == null || r.getCode() != 0) {
						if (listener != null) {
							listener.onFailure("");
						}
						return null;
					}

					// Success is reported here, inside parseResponse, after pendingBooks is set,
					// so a caller reading getPendingBooks from onSuccess sees the new list.
					setPendingBooks(r.getData());

					if (listener != null) {
						listener.onSuccess("");
					}
					return null;
				}

				@Override
				public void onFinish(boolean success, RequestError error) {
					
				}

				@Override
				public void onStart(RequestError error) {
					
				}

				@Override
				public void onError(HttpResponse response,
						RequestError error) {
					if (listener != null) {
						listener.onFailure("");
					}
				}

			};

			client.add(request, callback);

		}

	}

	public List<CartoonBookDetailInfo> getBooks() {
		return books;
	}

	public void setBooks(List<CartoonBookDetailInfo> books) {
		this.books = books;
	}

	public List<CartoonBookDetailInfo> getPendingBooks() {
		return pendingBooks;
	}

	public void setPendingBooks(List<CartoonBookDetailInfo> pendingBooks) {
		this.pendingBooks = pendingBooks;
	}

}
