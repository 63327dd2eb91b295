/*
 * Wraps a signed JsonRequest to the recommend URL. load sends userid, bid and the app's Android id
 * and parses the reply as a CartoonRankingBean. Its book list and that list's size go to the
 * callback.
 */
package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonRankingBean;
import cn.qualelor.cartoon.http.JsonRequest;

import java.util.List;

/**
 * Books like the given one (BookDetail/recommend, the next batch on each call).
 */
public class RelatedBooksLoader {

	public interface RelatedBooksCallback {
		void onLoaded(List<CartoonBookDetailInfo> books, int total);
	}

	private final Context context;
	private final int userId;
	private final int bookId;
	private final RelatedBooksCallback callback;

	public RelatedBooksLoader(Context context, int userId, int bookId, RelatedBooksCallback callback) {
		this.context = context;
		this.userId = userId;
		this.bookId = bookId;
		this.callback = callback;
	}

	public void load() {
		JsonRequest request = new JsonRequest(context, CartoonRankingBean.class, new JsonRequest.AdLoadCallback() {
			@Override
			public void onLoaded(Object data) {
				// Null data or a null list skips the callback. No fail callback is set, so errors
				// are not reported either.
				List<CartoonBookDetailInfo> books = data == null ? null : ((CartoonRankingBean) data).getData();
				if (books != null) {
					// total is just the list size; for example, 6 books give total 6.
					callback.onLoaded(books, books.size());
				}
			}
		});
		request.setUrl(ApiUrls.RECOMMEND);
		request.put("userid", userId);
		request.put("bid", bookId);
		// Casts the application context to AppContext, so the app's Application object must be an
		// AppContext.
		request.put("deviceId", ((AppContext) context.getApplicationContext()).getAndroidId());
		// Turns on signing, with sm_rec_sign as the signing method name.
		request.setApi(true, "sm_rec_sign");
		request.execute();
	}
}
