/*
 * Keeps a process-wide cache of the user's collected books in collects and keeps it in step with
 * the server and with the store behind the app context's API client. loadCollects is the entry
 * point. It calls loadCollectsFor, which runs a full list fetch on first load, an update-time
 * refresh after that, or a rebuild from local records when offline. Its callback then replaces or
 * keeps the cache and always ends by calling refreshUpdateState. Update status goes out through
 * collectNotifier, and the static flags uploading and firstLoad decide which fetch runs.
 */
package cn.qualelor.cartoon.ui.collect;

import android.app.Activity;
import android.content.Context;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CallbackHolder;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.qcbean.NovelCollectInfo;
import cn.qualelor.cartoon.qcbean.NovelDeleteCollect;
import cn.qualelor.cartoon.qcbean.NovelUpdateTimeInfo;
import cn.qualelor.cartoon.qcbean.NovelUpdateTimeObj;
import cn.qualelor.cartoon.request.BatchStatusRequest;
import cn.qualelor.cartoon.widget.PromptDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CollectManager2 {

	public static final String BID_KEY = "bid";
	public static final String USERID_KEY = "userid";
	public static final String DEVICE_KEY = "device";

	/**
	 * addCollect refuses a book once the client store count reaches this value.
	 */
	public static final int MAX_COLLECT_COUNT = 80;

	/**
	 * The value 1 is also the type reported for the offline-built list and for the null list given
	 * to logged-out users.
	 */
	public static final int TYPE_ONLINE = 1;
	public static final int TYPE_OFFLINE = 2;

	public static final int STATUS_NORMAL = 1;
	protected static final int STATUS_PENDING = 2;

	public static final int ORDER_ASC = 1;
	public static final int ORDER_DESC = 2;
	public static final int ORDER_MIXED = 3;

	/**
	 * While true, loadCollectsFor skips the full-list fetch and only refreshes update times.
	 * showMergeDialog sets it and clears it when its dialog is cancelled or dismissed.
	 */
	public static boolean uploading = false;
	public static boolean pendingSync = false;
	/**
	 * Cleared after the first successful full-list fetch; from then on, connected loads only
	 * refresh update times.
	 */
	public static boolean firstLoad = true;

	/**
	 * Notified with code 1 when some collected book has a new update and with code 2 when none
	 * has.
	 */
	public static CallbackHolder collectNotifier = new CallbackHolder();

	/**
	 * findCollect and the clear and addAll steps in loadCollects lock on CollectManager2.class
	 * while they touch this list.
	 */
	public static List<NovelBookCollect> collects = new ArrayList<NovelBookCollect>();

	public static final int FIRST_INDEX = 0;
	protected static boolean[] stateFlags = new boolean[2];

	public static void setFlag(int index, boolean value) {
		// Only indexes 0 and 1 are accepted (FIRST_INDEX - 1 is -1), so setFlag(2, true) is
		// ignored and getFlag(2) returns false.
		if (index > FIRST_INDEX - 1 && index < 2) {
			stateFlags[index] = value;
		}
	}

	public static boolean getFlag(int index) {
		if (index > FIRST_INDEX - 1 && index < 2) {
			return stateFlags[index];
		}
		return false;
	}

	public static void clearFlags() {
		for (int i = FIRST_INDEX; i < 2; i++) {
			stateFlags[i] = false;
		}
	}

	/**
	 * Looks in the in-memory cache first and only then asks the client store. A negative userId is
	 * mapped to 0 for that lookup.
	 */
	public static boolean isCollected(AppContext context, int bid, int userId) {
		NovelBookCollect collect = findCollect(bid);
		if (collect != null) {
			return true;
		} else if (userId < 0) {
			userId = 0;
		}
		return context.getApiClient().hasCollect(bid, userId);
	}

	/**
	 * Returns the first cached entry with this bid, or null when the cache is null or holds no
	 * match.
	 */
	public static synchronized NovelBookCollect findCollect(int bid) {
		if (collects != null) {
			for (NovelBookCollect collect : collects) {
				if (collect.getBid() == bid) {
					return collect;
				}
			}
		}
		return null;
	}

	/**
	 * The match is found first and removed after the loop, so the list isn't changed while it is
	 * being iterated. Only the first match is removed.
	 */
	public static void removeCollect(int bid) {
		if (collects != null) {
			NovelBookCollect result = null;
			for (NovelBookCollect collect : collects) {
				if (collect.getBid() == bid) {
					result = collect;
					break;
				}
			}
			if (result != null) {
				collects.remove(result);
			}
		}
	}

	/**
	 * Returns true as soon as any cached book reports a new update, and false for an empty cache.
	 */
	public static boolean hasNewUpdate() {
		boolean result = false;

		for (NovelBookCollect collect : collects) {
			if (collect.isNewUpdate()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Fetches one page of the server collect list. It then broadcasts update status, reports the
	 * page as TYPE_ONLINE, calls onComplete and copies the page into the client store.
	 */
	public static void fetchCollectList(final Context context,
			RequestQueue requestQueue, final int userId, final int start,
			final CollectCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui_id", 0);
		params.put("ui", 0);
		params.put("userid", userId);
		params.put("start", start);
		params.put("target_id", userId);

		TypeToken<BaseBean<NovelCollectInfo>> typeToken = new TypeToken<BaseBean<NovelCollectInfo>>() {
		};
		HttpRequest3 request = new HttpRequest3(requestQueue, context,
				ApiEndpoints.collectListUrl, 1,
				params, typeToken.getType(), false,
				new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object object, String statusCode,
							int responseCount, int totalCount,
							int requestObjectId) {
						NovelCollectInfo obj = (NovelCollectInfo) object;
						List<NovelBookCollect> cs = obj.getData();

						boolean hasNewUpdate = false;
						// Checking stops at the first book with a new update, so code 1 is sent at
						// most once. Code 2 is sent only when no book has one.
						for (int i = 0; i < cs.size(); i++) {
							NovelBookCollect collect = cs.get(i);
							if (!hasNewUpdate) {
								hasNewUpdate = collect.isNewUpdate();
								if (hasNewUpdate) {
									collectNotifier.notifyChanged(context,1);
								}
							}
						}
						if(!hasNewUpdate){
							collectNotifier.notifyChanged(context,2);
						}
						firstLoad = false;
						if(callback != null){
							callback.onCollectsLoaded(obj.getData(), responseCount, totalCount, TYPE_ONLINE);
							callback.onComplete();
						}
						// Runs after the callback, and the copy is done on its own thread.
						uploadLocalCollects(context, cs, userId);
					}

					@Override
					public void onFailure(HttpResponse response) {
						if(callback != null){
							callback.onComplete();
						}
					}

					@Override
					public void onError(RequestError error) {
						if(callback != null){
							callback.onComplete();
						}
					}

				});

		request.setPriority(1);
		request.execute();

	}

	public static void uploadLocalCollects(Context context,
			final List<NovelBookCollect> list, final int userId) {

		/**
		 * 逐条写入收藏：未收藏的直接添加，已收藏的先删除再重新添加
		 */

		if (list != null && list.size() != 0) {
			final AppContext appContext = AppUtils.getAppContext(context);
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								NovelBookCollect c = list.get(i);
								// isCollected checks the cache first, so any book that is already
								// cached takes the remove-then-add branch.
								if (!isCollected(appContext, c.getBid(), userId)) {
									appContext.getApiClient().addCollect(c.getBid(), userId, c.getTitle(), c.getThumb());
								} else {
									// removeCache is false, so the cached book file is kept. The
									// call always returns true, so the book is re-added with the
									// fetched title and thumb.
									boolean removeSucc = removeCollectById(appContext, c.getBid(), userId, false);
									if (removeSucc) {
										appContext.getApiClient().addCollect(c.getBid(), userId, c.getTitle(),
												c.getThumb());
									}
								}
								// Pauses 100 ms between books; an interrupt ends the whole loop.
								Thread.sleep(100);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			th.start();
		}

	}

	/**
	 * Uses the same request shape as fetchCollectList against the update-time endpoint. It patches
	 * update times into the matching cached entries, skipping books that aren't cached, and
	 * reports the cache itself with type 3.
	 */
	public static void fetchUpdateTimes(Context context, RequestQueue requestQueue, final int userId, final int start, final CollectCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui_id", 0);
		params.put("ui", 0);
		params.put("userid", userId);
		params.put("start", start);

		TypeToken<BaseBean<NovelUpdateTimeObj>> typeToken = new TypeToken<BaseBean<NovelUpdateTimeObj>>() {
		};
		HttpRequest3 request = new HttpRequest3(requestQueue, context,
				ApiEndpoints.collectUpdateUrl, 1,
				params, typeToken.getType(), false,
				new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object object, String statusCode,
							int responseCount, int totalCount,
							int requestObjectId) {
						NovelUpdateTimeObj obj = (NovelUpdateTimeObj) object;
						List<NovelUpdateTimeInfo> info = obj.getData();

						// 保存最新更新时间
						for (int i = 0; i < info.size(); i++) {

							NovelBookCollect collect = findCollect(info.get(i)
									.getBookid());

							if (collect != null) {
								collect.setUpdatetime(info.get(i).getUpdatetime());
							}
						}

						if(callback != null){
							callback.onCollectsLoaded(collects, responseCount, totalCount, 3);
							callback.onComplete();
						}
						
					}

					@Override
					public void onFailure(HttpResponse response) {
						if(callback != null){
							callback.onComplete();
						}
					}

					@Override
					public void onError(RequestError error) {
						if(callback != null){
							callback.onComplete();
						}
					}

				});

		request.setPriority(1);
		request.execute();
	}

	/**
	 * Sends the same update-time request as fetchUpdateTimes but takes no callback. After patching
	 * cached entries it only broadcasts code 1 or 2 from hasNewUpdate, and failures are silent.
	 */
	public static void refreshUpdateState(final Context context, RequestQueue requestQueue,
			final int userId, final int start) {

		final AppContext appContext = AppUtils.getAppContext(context);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui_id", 0);
		params.put("ui", 0);
		params.put("userid", userId);
		params.put("start", start);

		TypeToken<BaseBean<NovelUpdateTimeObj>> typeToken = new TypeToken<BaseBean<NovelUpdateTimeObj>>() {
		};
		HttpRequest3 request = new HttpRequest3(requestQueue, context,
				ApiEndpoints.collectUpdateUrl, 1,
				params, typeToken.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object object, String statusCode,
							int responseCount, int totalCount,
							int requestObjectId) {
						NovelUpdateTimeObj obj = (NovelUpdateTimeObj) object;
						List<NovelUpdateTimeInfo> info = obj.getData();
						// 保存最新更新时间
						for (int i = 0; i < info.size(); i++) {

							NovelBookCollect collect = findCollect(info.get(i)
									.getBookid());

							if (collect != null) {
								collect.setUpdatetime(info.get(i).getUpdatetime());
							}
						}
						if (!hasNewUpdate()) {
							collectNotifier.notifyChanged(appContext, 2);
						} else {
							collectNotifier.notifyChanged(appContext, 1);
						}

					}

					@Override
					public void onFailure(HttpResponse response) {
					}

					@Override
					public void onError(RequestError error) {
					}

				});

		request.setPriority(1);
		request.execute();
	}

	public static void handleBook(CollectBook book) {
	}

	/**
	 * Returns true only when the book was written. The duplicate check comes before the limit
	 * check, so a book that is already collected while the count is at 80 gets the
	 * already-collected toast. Toasts appear only when forceRefresh is true.
	 */
	public static boolean addCollect(AppContext appContext, CollectBook bookItem,
			int userId, boolean forceRefresh) {
		boolean result = false;
		if (appContext.getApiClient().hasCollect(bookItem.getBookId(),
				userId)) {
			if(forceRefresh){
				AppUtils.showToast(appContext, R.string.BOOK_HAVE_COLLECT);
			}
		} else if (getCollectCount(appContext, userId) >= CollectManager2.MAX_COLLECT_COUNT) {
			if(forceRefresh){
				AppUtils.showToast(appContext, R.string.BOOK_COLLECT_MAX);
			}
		} else {
			appContext.getApiClient().addCollectBook(bookItem, userId);
			result = true;
		}
		return result;
	}

	/**
	 * With removeCache set, the file named BOOK_CACHE_DIR followed by the bid is deleted first.
	 * The collect entry and the book data are then removed from the client store, and the result
	 * is true in every case.
	 */
	public static boolean removeCollectById(AppContext appContext, int bid,
			int userId, boolean removeCache) {
		if (removeCache) {
			File collectFile = new File(AppConstants.BOOK_CACHE_DIR
					+ bid);
			if (collectFile.exists()) {
				FileUtils.deleteFile(collectFile);
			}

		}
		appContext.getApiClient().deleteCollect(bid, userId);
		appContext.getApiClient().deleteBookData(bid);
		return true;
	}

	/**
	 * Only userId > 0 sends a server delete. The return value tells whether the request was sent;
	 * the outcome arrives through listener.
	 */
	public static boolean deleteCollect(AppContext context, int bookId,
			int userId, DeleteCollectTask.DeleteCallback listener) {
		boolean result = false;
		if (userId > 0) {
			DeleteCollectTask task = new DeleteCollectTask(context, bookId,
					userId, listener);
			task.execute();
			result = true;
		}
		return result;
	}

	/**
	 * Each result goes through the callback below, which updates the shared cache and then always
	 * calls refreshUpdateState.
	 */
	public static void loadCollects(final Context context, final RequestQueue requestQueue){
		
		final AppContext appContext = (AppContext) context.getApplicationContext();

		
		loadCollectsFor(context,appContext,requestQueue,appContext.getUserId(),0,new CollectCallback() {
			
			@Override
			public void onComplete() {
			}
			
			@Override
			public void onCollectsLoaded(List<NovelBookCollect> collectList, int start, int count,int type) {
				boolean flag = false;
				// Type 3 results pass the cache itself, so clearing it and adding the list back
				// would empty it; onlyUpdate skips both steps.
				boolean onlyUpdate = (type == 3)?true:false;
				// A result whose second argument is 0, or whose type is TYPE_ONLINE, replaces the
				// cache instead of being appended.
				if(start == 0 || type == TYPE_ONLINE){
					flag = true;
					if(!onlyUpdate){
						synchronized (CollectManager2.class) {
							collects.clear();
						}
					}
				}
				
				if(collectList != null){
					if(!onlyUpdate){
						synchronized (CollectManager2.class) {
							collects.addAll(collectList);
						}
					}
					flag = true;
				}
				
				// TYPE_ONLINE results already broadcast their status in fetchCollectList, so only
				// the other types broadcast here.
				if(flag && type != TYPE_ONLINE){
					 
					if (!hasNewUpdate()) {
						collectNotifier.notifyChanged(appContext, 2);
					} else {
						collectNotifier.notifyChanged(appContext, 1);
					}
				}
				
				refreshUpdateState(context,requestQueue,appContext.getUserId(),0);
			}
		});
	}
	
	/**
	 * userId <= 0 gets a null list of type 1. A connected user gets a full fetch on first load
	 * when no merge is uploading, and an update-time refresh otherwise. When offline, only a
	 * callback is served.
	 */
	public static void loadCollectsFor(Context context,AppContext appContext,RequestQueue requestQueue,
			int userId, int start,CollectCallback callback) {
		
		if (userId > 0) {
			boolean isConnected = appContext.isNetworkConnected();
			if(!uploading && firstLoad && isConnected){
				fetchCollectList(context, requestQueue, userId, start, callback);
			}else if(isConnected){
				fetchUpdateTimes(context, requestQueue, userId, start, callback);
			}else if(callback != null){
				
				// When offline with a non-empty cache, only onComplete is called, so the caller
				// keeps its current data.
				if(collects == null || collects.size() == 0){
					ArrayList<BookHistoryBean> data = getHistoryList(appContext,userId);
					List<NovelBookCollect> cl = new ArrayList<NovelBookCollect>();
					for (BookHistoryBean his : data) {
						NovelBookCollect collect = new NovelBookCollect();
						collect.setBid(his.getBid());
						collect.setCoid(his.getCid());
						collect.setTitle(his.getBookname());
						collect.setThumb(his.getThumb());
						cl.add(collect);
					}
					
					// Local history records are mapped to collect entries (bid, cid, name and
					// thumb), and the count is reported as 0.
					callback.onCollectsLoaded(cl, start, 0, 1);
				}
				callback.onComplete();
			}
		} else {
			if(callback != null){
				callback.onCollectsLoaded(null, 0, 0, 1);
				callback.onComplete();
			}
		}
	}

	public static int getCollectCount(AppContext context, int userId) {
		return context.getApiClient().getCollectCount(userId);
	}

	public static void showMergeDialog(Activity activity,int count,final BatchStatusRequest.BatchCallback callback){

		AppContext appContext = AppUtils.getAppContext(activity);

		// The dialog is shown only when the guest store (userId 0) holds at least one collect.
		if(CollectManager2.getCollectCount(appContext, 0) >= 1){
			// Set before the dialog is shown, so loads made meanwhile skip the full fetch. Only
			// cancel and dismiss reset it.
			uploading = true;
			PromptDialog uploadDialog = new PromptDialog(activity, true);
			uploadDialog.setPromptTitle(R.string.local_collect_merge);
			uploadDialog.setPromptText(activity.getResources().getString(R.string.prompt_uploading_collect));
			uploadDialog.setCancelText(activity.getResources().getString(R.string.cancel_delete_2));
			uploadDialog.setConfirmText(activity.getResources().getString(R.string.sure_delete));
			uploadDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

				@Override
				public void createDialog(PromptDialog dialog) {
				}

				@Override
				public void confirm(PromptDialog dialog) {
				}

				@Override
				public void cancel(PromptDialog dialog) {
					uploading = false;
				}

				@Override
				public void dismiss(PromptDialog dialog) {
					uploading = false;
				}
			});
			uploadDialog.show();
		}
	}
	
	
	/**
	 * Supplies local collect records for target; loadCollectsFor uses them as its offline source.
	 */
	public static ArrayList<BookHistoryBean> getHistoryList(AppContext context,int target){
		return context.getApiClient().getLocalCollects(target);
	}
	
	/**
	 * Sends a single-book delete to the server and reports the result through DeleteCallback.
	 */
	public static class DeleteCollectTask {
		private Context context;
		private int bookId;
		private int userId;
		private DeleteCallback listener;

		public DeleteCollectTask(Context context, int bookId, int userId,
				DeleteCallback listener) {
			this.context = context;
			this.bookId = bookId;
			this.userId = userId;
			this.listener = listener;
		}

		public void execute() {
			HttpRequest2 request = new HttpRequest2(this.context,
					NovelDeleteCollect.class,
					new HttpRequest2.SuccessCallback() {
						
						@Override
						public void onSuccess(Object object) {
							// A null parsed result calls neither listener method.
							if (object != null) {
								listener.onDeleteSuccess(DeleteCollectTask.this.bookId,
										DeleteCollectTask.this.userId);
							}
						}
					});
			request.setErrorCallback(new HttpRequest2.ErrorCallback() {
				@Override
				public void onError(HttpResponse response) {
					listener.onDeleteFailed(DeleteCollectTask.this.bookId,
							DeleteCollectTask.this.userId);
				}
			});

			// The bid is sent as a JSON array string, so bookId 42 becomes "[42]".
			JSONArray array = new JSONArray();
			array.put(bookId);
			String data = array.toString();

			request.setPost(true);
			request.addParam("ui", Integer.valueOf(0));
			request.addParam("ui_id", Integer.valueOf(0));
			request.addParam("bid", data);
			request.addParam("userid", Integer.valueOf(userId));
			request.setUrl(ApiEndpoints.delCollectUrl);
			request.execute();
		}

		public static abstract interface DeleteCallback {
			public abstract void onDeleteSuccess(int bid, int userId);

			public abstract void onDeleteFailed(int bid, int userId);
		}
	}
	
	
	public interface CollectCallback{
		
		public void onComplete();
		
		// type: 1 为完整收藏列表，3 为仅刷新了更新时间
		public void onCollectsLoaded(List<NovelBookCollect> collectList,int start,int count,int type);
	}
}
