/*
 * Keeps the user's collected books in one shared static list and keeps it in step with a local
 * store, reached through appContext.getApiClient(), and with the collection endpoints. loadPage
 * picks the path. A logged-in user who is online gets a full list sync through SyncCollectTask
 * when syncIdle, mergePending and localLoadAllowed allow it; otherwise CollectPageTask refreshes
 * only the update times of books already listed. Offline or anonymous callers get local rows
 * reported as cached. Add and remove requests patch collectedBooks once the server answers.
 * tabUpdater is told whether any listed book has an unread update. The static flags are plain
 * fields shared by every caller and every background task.
 */
package cn.qualelor.cartoon.ui.collect;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CallbackHolder;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.request.BatchStatusRequest;
import cn.qualelor.cartoon.request.HttpRequests;
import cn.qualelor.cartoon.stats.StatsReporter;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.PromptDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class CollectManager {

    /**
     * Parameter and JSON field names shared by the add, remove, detail and sync requests and by
     * parseCollect.
     */
    public final static String BID_KEY = "bid";
    public final static String USER_ID_KEY = "userid";
    public final static String DEVICE_KEY = "device";

    /**
     * Checked only in tryAddLocal, against the local store count for that user; once 100 rows
     * exist, any further add is refused.
     */
    public final static int MAX_COLLECT_COUNT = 100;

    public final static int MODE_REFRESH = 1;
    public final static int MODE_LOCAL = 2;

    /**
     * Source codes passed as the last argument of CollectCallback.onPageLoaded. SyncCollectTask
     * reports SOURCE_REMOTE and local reads report SOURCE_CACHED. CollectPageTask reports
     * SOURCE_UNKNOWN because it hands back collectedBooks itself rather than a new page.
     */
    public final static int SOURCE_LOCAL = 0;
    public final static int SOURCE_REMOTE = 1;
    public final static int SOURCE_CACHED = 2;
    public final static int SOURCE_UNKNOWN = 3;
    protected final static int SOURCE_PENDING = 4;

    /**
     * Values sent through tabUpdater: RESULT_ADDED when some listed book has an unread update,
     * RESULT_REMOVED when none has.
     */
    public final static int RESULT_ADDED = 1;
    public final static int RESULT_REMOVED = 2;
    public final static int RESULT_FAILED = 3;

    /**
     * Set to true while promptMerge's dialog is open. During that time loadPage skips the full
     * sync and runs only the update check.
     */
    public static boolean mergePending = false;
    public static boolean collectDirty = false;
    /**
     * Cleared after the first non-silent sync succeeds, so later loadPage calls take the
     * update-check path instead of fetching the whole list again. Nothing in this class sets it
     * back to true.
     */
    public static boolean localLoadAllowed = true;
    /**
     * False while a sync started by loadPage is in flight. SyncCollectTask's error, response and
     * cache paths set it back to true, and loadPage starts a new full sync only when it is true.
     */
    private static boolean syncIdle = true;
    /**
     * Receives RESULT_ADDED or RESULT_REMOVED from the sync, the update check and syncCollects, so
     * a tab badge can follow hasUnreadUpdate.
     */
    public static CallbackHolder tabUpdater = new CallbackHolder();

    // 用户收藏列表
    public static List<CollectBook> collectedBooks = new ArrayList<CollectBook>();

    /**
     * One flag per page index from 0 to 3; any other index throws ArrayIndexOutOfBoundsException
     * in isRefreshed and setRefreshed.
     */
    protected static boolean[] pageLoaded = new boolean[4];

    /** Whether the old shelf screen's page (0 favourites, 1 works, 2 history, 3 downloads) has loaded. */
    public static boolean isRefreshed(int page) {
        return pageLoaded[page];
    }

    public static void setRefreshed(int page, boolean loaded) {
        pageLoaded[page] = loaded;
    }

    /** Every page loads again when next shown. */
    public static void refresh() {
        java.util.Arrays.fill(pageLoaded, false);
    }

    public static interface CollectCallback {

        public void onPageLoaded(List<CollectBook> list, int startPage,
                int endPage, int source);

        public void onFinish();
    }

    /**
     * Checks only the local store. A negative user id is mapped to 0, the same id promptMerge uses
     * to count and read collections kept without a login. For example, userId -1 checks user 0's
     * rows.
     */
    public static boolean isBookCollected(AppContext appContext, int bid,
                                          int userId) {
        int storeUserId = userId;
        if (userId < 0)
            storeUserId = 0;
        return appContext.getApiClient().hasCollect(bid, storeUserId);
    }

    /**
     * Linear scan that returns the first entry with a matching bid and skips null entries. Returns
     * null when the list is null or nothing matches.
     */
    public static CollectBook findCollectById(int bid) {
        if (collectedBooks != null) {
            for (CollectBook cb : collectedBooks) {
                if (cb != null)
                    if (cb.getBid() == bid)
                        return cb;

            }
        }
        return null;
    }

    /**
     * Stops at the first book that reports an update; an empty list gives false.
     */
    public static boolean hasUnreadUpdate() {
        for (CollectBook collect : collectedBooks) {
            if (collect.hasUpdate())
                return true;

        }
        return false;
    }

    /**
     * Used before inserting a server copy of a book, so a bid already in collectedBooks is not
     * added twice.
     */
    private static boolean containsBook(int bid) {
        boolean contains = false;
        for (int i = 0; i < collectedBooks.size(); i++) {
            if (bid == collectedBooks.get(i).getBid()) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Gathers every entry with the same bid, duplicates included, removes them and reinserts them
     * at the front in their old relative order. For example, [A(5), B(7), C(5)] moved by bid 5
     * becomes [A, C, B]. The passed object itself is never inserted, so an absent bid leaves the
     * list unchanged.
     */
    public static void moveToTop(CollectBook collectBook) {
        List<CollectBook> delArray = new ArrayList<CollectBook>();
        int count = collectedBooks.size();
        for (int i = 0; i < count; i++) {
            if (collectedBooks.get(i).getBid() == collectBook.getBid()) {
                delArray.add(collectedBooks.get(i));
            }
        }
        collectedBooks.removeAll(delArray);
        collectedBooks.addAll(0, delArray);
    }

    /**
     * Missing or JSON-null fields default to 0 or an empty string. JSONException is thrown only
     * when a present field has the wrong type. The user id comes from the caller, not from the
     * item, and "bpush" becomes the update flag.
     */
    public static CollectBook parseCollect(int userid, JSONObject item)
            throws JSONException {
        CollectBook collect = new CollectBook();
        collect.setUserId(userid);

        collect.setBid(item.isNull(BID_KEY) ? 0 : item.getInt(BID_KEY));
        collect.setTitle(item.isNull("title") ? ""
                : new String(item.getString("title")));

        collect.setThumb(item.isNull("thumb") ? ""
                : new String(item.getString("thumb")));

        collect.setAddDate(item.isNull("adddate") ? 0 : item.getLong("adddate"));
        collect.setUpdateTime(item.isNull("updatetime") ? 0 : item.getLong("updatetime"));
        collect.setHitTime(item.isNull("hit_time") ? 0 : item.getLong("hit_time"));
        collect.setCoid(item.isNull("coid")?0:item.getInt("coid"));

        collect.setUpdateFlag(item.isNull("bpush") ? 0 : item.getInt("bpush"));

        collect.setViewType(item.isNull("view_type") ? 0 : item.getInt("view_type"));
        return collect;
    }

    /**
     * Writes locally first and contacts the server, with no callback, only when the local add was
     * accepted. A duplicate or full store gives false. For userId <= 0, addCollect returns false
     * even though the local row has already been written.
     */
    public static boolean addLocalCollect(AppContext appContext,
                                          CollectBook colBook, int userId, boolean showToast) {
        if (tryAddLocal(appContext, colBook, userId, showToast)) {
            return addCollect(appContext, colBook, userId, null);
        } else {
            return false;
        }
    }

    public static boolean tryAddLocal(AppContext appContext, CollectBook colBook,
                                      int userId, boolean showToast) {
        // Set before any check, so the collect screen is marked for refresh even when the add is
        // then rejected.
        CollectFragment.needRefresh = true;

        // The duplicate check comes before the cap check, so re-adding a book that is already
        // collected shows the "already collected" toast even when the store is full.
        if (appContext.getApiClient().hasCollect(colBook.getBid(), userId)) {
            if (showToast) {
                AppUtils.showToast(appContext, R.string.BOOK_HAVE_COLLECT);
            }
            return false;
        }
        // 检查收藏书目是否已超出限制

        int count = countLocalCollects(appContext, userId);

        if (count >= MAX_COLLECT_COUNT) {
            if (showToast) {
                AppUtils.showToast(appContext, R.string.BOOK_COLLECT_MAX);
            }
            return false;
        }

        appContext.getApiClient().addCollect(colBook, userId);

        StatsReporter statReporter = new StatsReporter(appContext);
        // Only positive book ids are reported to statistics.
        if (colBook.getBid() > 0) {
            statReporter.reportCollect(colBook.getBid());
        }
        return true;
    }

    /**
     * Writes without the duplicate or cap checks of tryAddLocal; cacheCollects relies on this when
     * it mirrors server rows.
     */
    public static boolean saveLocalCollect(AppContext appContext, CollectBook colBook, int userId) {
        appContext.getApiClient().addCollect(colBook, userId);
        return true;
    }

    /**
     * Returns true as soon as the request is queued; the real outcome reaches addCallback later.
     * For userId <= 0 no request is sent and false is returned, though needRefresh has already
     * been set.
     */
    public static boolean addCollect(final Context context,
                                           CollectBook colBook, final int userId,
                                           final CollectAddTask.AddCallback addCallback) {
        CollectFragment.needRefresh = true;
        final AppContext appContext = AppUtils.getAppContext(context);
        if (userId <= 0) {
            return false;
        }
        // Signed POST carrying user id, book id and device id; colBook is read again inside the
        // callbacks to report its bid.
        HttpClient.post().url(ApiUrls.COLLECT_ADD)
                .addParam(USER_ID_KEY, String.valueOf(userId))
                .addParam(BID_KEY, String.valueOf(colBook.getBid()))
                .addParam(DEVICE_KEY, new String(appContext.getAppDeviceId()))
                .sign(true, null).build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse(
                                (String) response,
                                id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (addCallback != null) {
                            addCallback.onAddFailure(colBook.getBid(), userId);
                        }
                    }

                    public void handleResponse(String response, int id) {
                        if (response != null) {
                            try {
                                JSONObject respJsonObj = new JSONObject(response);

                                // A missing "code" counts as 1, so only an explicit 0 is treated
                                // as success.
                                int code = respJsonObj.isNull("code") ? 1
                                        : respJsonObj.getInt("code");
                                String msg = respJsonObj.isNull("msg") ? ""
                                        : respJsonObj.getString("msg");

                                // On success the score is awarded from the raw response first. The
                                // server's copy of the book goes to the front of collectedBooks
                                // unless that bid is already listed. onAddSuccess fires only when
                                // the response carries "data"; without it the handler returns with
                                // no callback at all.
                                if (code == 0) {
                                    new ReactionHelper().awardScore(response, context);

                                    if (!respJsonObj.has("data")) {
                                        return;
                                    }

                                    JSONObject item = respJsonObj.getJSONObject("data");
                                    CollectBook collect = parseCollect(userId, item);

                                    if (collect == null) {
                                        return;
                                    }
                                    if (!containsBook(collect.getBid()))
                                        collectedBooks.add(0, collect);
                                    if (addCallback != null) {
                                        addCallback.onAddSuccess(colBook.getBid(), userId);
                                    }
                                } else if (code == 30) {
                                    AppUtils.showMessage(appContext.getApplicationContext(), msg, 0);
                                    if (addCallback != null) {
                                        addCallback.onAddFailure(colBook.getBid(), userId);
                                    }
                                } else {
                                    if (addCallback != null) {
                                        addCallback.onAddFailure(colBook.getBid(), userId);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        return true;
    }

    /**
     * Counts as removed only when the store's deleteCollect returns 1; only then, and only for a
     * positive id, is the uncollect reported to statistics.
     */
    public static boolean deleteLocalCollect(AppContext appContext, int bookId,
                                             int userId, boolean showToast) {
        CollectFragment.needRefresh = true;

        if (appContext.getApiClient().deleteCollect(bookId, userId) == 1) {
            StatsReporter statReporter = new StatsReporter(appContext);
            if (bookId > 0) {
                statReporter.reportUncollect(bookId);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true once CollectRemoveTask has started; the result reaches removeCallback. Unlike
     * addCollect, needRefresh is set only after the user id check passes.
     */
    public static boolean removeCollect(AppContext appContext,
                                              final int bookId, int userId,
                                              final CollectRemoveTask.RemoveCallback removeCallback) {
        if (userId <= 0) {
            return false;
        }
        CollectFragment.needRefresh = true;

        CollectRemoveTask deleteTask = new CollectRemoveTask(appContext, bookId,
                userId, removeCallback);
        deleteTask.start();

        return true;
    }

    /**
     * The local store is checked first, and a hit reports true with no request. A logged-in user
     * with no local hit is checked against the server. A zero or negative user id gets false.
     * Network errors produce no callback.
     */
    public static void checkCollected(AppContext appContext, int userId,
                                      int bookId, final RequestTask.ResultCallback2 callback) {
        if (isBookCollected(appContext, bookId, userId)) {
            if (callback != null) {
                callback.onResult(true, null, null);
            }
            return;
        } else if (userId > 0) {
            HttpClient.get().url(ApiUrls.COLLECT_INFO)
                    .addParam(USER_ID_KEY,
                            String.valueOf(userId))
                    .addParam(BID_KEY,
                            String.valueOf(bookId)).build()
                    .execute(new ResultCallback2() {

                        @Override
                        public void onResponse(Object response, int id) {
                            handleResponse((String) response,
                                    id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        public void handleResponse(String response, int id) {
                            boolean isCollected = false;

                            if (response != null) {
                                // The body is parsed as a CollectBook bean; an unparsable body
                                // reports false.
                                BaseBean baseBean = GsonUtils.fromJsonToBean(response,
                                        CollectBook.class);

                                if (baseBean == null) {
                                    callback.onResult(false, null, null);
                                    return;
                                }

                                // On code 0 the returned book is appended to the end of
                                // collectedBooks without a containsBook check, so an
                                // already-listed bid can appear twice.
                                if (baseBean.getCode() == 0) {
                                    if (baseBean != null) {
                                        CollectBook colBook = (CollectBook) baseBean
                                                .getData();
                                        collectedBooks.add(colBook);
                                        isCollected = true;
                                    }
                                    callback.onResult(isCollected, null, null);
                                } else {
                                    callback.onResult(false, null, null);
                                }

                            }
                        }
                    });

            return;
        } else {
            if (callback != null) {
                callback.onResult(false, null, null);
                return;
            }
        }

    }

    /**
     * Loads the first page through loadPage and rebuilds collectedBooks from it, then sets the tab
     * state. It always follows with refreshTab, so the update times of the rebuilt list are
     * refreshed from the server.
     */
    public static void syncCollects(final Context context) {
        final AppContext appContext = AppUtils.getAppContext(context);
        int userId = appContext.getUserId();

        loadPage(appContext, userId, 0, new CollectCallback() {

            @Override
            public void onPageLoaded(List<CollectBook> list, int startPage,
                                     int endPage, int source) {
                boolean loadOk = false;
                // SOURCE_UNKNOWN comes from CollectPageTask, whose list is collectedBooks itself;
                // clearing it and appending it to itself would lose or duplicate the entries.
                boolean isCached = (source == SOURCE_UNKNOWN);

                // A first page replaces the shared list. loadOk becomes true even when list is
                // null, so an empty first page still updates the tab.
                if (startPage == 0) {
                    if (!isCached) {
                        collectedBooks.clear();
                    }
                    loadOk = true;

                }
                if (list != null) {
                    if (!isCached) {
                        collectedBooks.addAll(list);
                    }

                    loadOk = true;

                }
                // Remote results are skipped here because a non-silent SyncCollectTask has already
                // sent the tab state while parsing.
                if (loadOk && source != SOURCE_REMOTE) {
                    if (!CollectManager.hasUnreadUpdate()) {
                        tabUpdater.dispatch(appContext, RESULT_REMOVED);
                    } else {
                        tabUpdater.dispatch(appContext, RESULT_ADDED);
                    }
                }
                // Reads the current user id again instead of the one captured above, so a login
                // change made meanwhile is used.
                refreshTab(appContext, appContext.getUserId(), 0);

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 从服务器同步收藏本列表
     */
    public static void syncRemotePage(AppContext appContext, int userId,
                                      int targetId, int startPage,
                                      CollectCallback callback) {
        SyncCollectTask syncCollectTask = new SyncCollectTask(appContext,
                userId, targetId, true, startPage);
        syncCollectTask.setCallback(callback);
        syncCollectTask.start();
    }

    /**
     * Runs the update check and then sets the tab state from hasUnreadUpdate. This happens on
     * error too, because CollectPageTask then reports the unchanged list.
     */
    public static void refreshTab(final AppContext appContext, int userId,
                                  int startPage) {

        CollectPageTask pageTask = new CollectPageTask(appContext, userId,
                startPage, new CollectCallback() {

            @Override
            public void onPageLoaded(List<CollectBook> list, int startPage,
                                     int endPage, int source) {
                if (!CollectManager.hasUnreadUpdate()) {
                    tabUpdater.dispatch(appContext, RESULT_REMOVED);
                } else {
                    tabUpdater.dispatch(appContext, RESULT_ADDED);
                }

            }

            @Override
            public void onFinish() {

            }
        });
        pageTask.start();
    }

    /**
     * 更新收藏列表
     */
    public static void loadPage(AppContext appContext, int userId,
                                int startPage, CollectCallback callback) {
        if (userId > 0) {
            boolean online = appContext.isNetworkConnected();
            // All four conditions must hold for a full sync; mergePending, a finished first sync
            // or a sync still in flight each fall back to the update check.
            if (!mergePending && localLoadAllowed && online && syncIdle) {
                syncIdle = false;
                SyncCollectTask syncTask = new SyncCollectTask(appContext,
                        userId, userId, false, startPage);
                syncTask.setCallback(callback);
                syncTask.start();
            } else if (online) {
                CollectPageTask pageTask = new CollectPageTask(appContext,
                        userId, startPage, callback);
                pageTask.start();

            } else {
                if (callback != null) {
                    // Offline with a non-empty shared list, only onFinish is called, so the caller
                    // keeps what it already shows.
                    if (collectedBooks == null
                            || collectedBooks.size() == 0) {

                        List<CollectBook> list = queryLocalCollects(appContext,
                                userId, startPage);
                        // endPage is startPage plus the rows returned; start 0 with 12 local rows
                        // gives endPage 12, and a null list leaves it at startPage.
                        int endPage = startPage;
                        if (list != null) {
                            endPage += list.size();
                        }
                        if (list != null && list.size() != 0)
                            Collections.reverse(list);
                        callback.onPageLoaded(list, startPage, endPage,
                                SOURCE_CACHED);
                    }

                    callback.onFinish();
                }
            }
        } else {
            if (callback != null) {
                // Reset here so that a later login can start a full sync even if an earlier one
                // never completed.
                syncIdle = true;
                List<CollectBook> list = queryLocalCollects(appContext,
                        userId, startPage);
                int endPage = startPage;
                if (list != null)
                    endPage += list.size();
                callback.onPageLoaded(list, startPage, endPage,
                        SOURCE_CACHED);
                callback.onFinish();
            }
        }

    }

    /**
     * Fetches one collection record for the book and gives the parsed CollectBook to the
     * RequestTask callback. The result is null when "data" is null or empty. The shared list is
     * not touched.
     */
    public static class CollectDetailTask extends RequestTask {

        public CollectDetailTask(Context context, int userId, int bookId) {
            super(context);
            setUserId(userId);
            putParam(BID_KEY, bookId);
        }

        @Override
        protected String buildRequest() throws ApiException {
            setUrl(ApiUrls.COLLECT_INFO);
            return super.execute();
        }

        @Override
        protected void onSuccess(Message msg) {

            super.onSuccess(msg);

            ApiResponse2.ResponseHolder resp = (ApiResponse2.ResponseHolder) msg.obj;

            try {
                JSONObject respJson = resp.getJson();

                CollectBook collect = null;

                if (!respJson.isNull("data")) {

                    // The string form is checked first, so an empty "data" value yields null
                    // instead of a getJSONObject exception.
                    String value = respJson.getString("data");
                    if (value != null && !value.isEmpty()) {
                        JSONObject item = respJson.getJSONObject("data");

                        collect = parseCollect(getUserId(), item);
                    }
                }

                if (callback != null)
                    callback.onResult(collect, params, files);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            resp.reset();
        }
    }

    /**
     * Asks for update information from startPage and writes each returned updatetime onto the
     * matching entry in collectedBooks. Returned books that are not in the list are ignored, and
     * nothing is added or removed. Every outcome passes collectedBooks itself with SOURCE_UNKNOWN.
     */
    public static class CollectPageTask extends RequestTask {

        protected int userId;
        protected int startPage;
        protected CollectCallback pageCallback;

        public CollectPageTask(Context context, int userId, int startPage,
                               CollectCallback callback) {
            super(context);
            this.userId = userId;
            this.startPage = startPage;
            pageCallback = callback;
        }

        @Override
        protected String buildRequest() throws ApiException {
            // User id and start offset go directly into the query string rather than through
            // putParam.
            return sendRequest(ApiUrls.COLLECT_UPDATES + "?userid="+userId+"&start="+startPage);
        }

        @Override
        protected String handleResponse(String result, Message msg)
                throws ApiException {
            return super.parseResponse(result, msg);
        }

        /**
         * Even on failure the callback gets the unchanged list with endPage equal to startPage,
         * followed by onFinish, so waiting callers are released.
         */
        @Override
        protected void onError(Message msg) {
            if (pageCallback != null) {
                pageCallback.onPageLoaded(collectedBooks, startPage, startPage,
                        SOURCE_UNKNOWN);
                pageCallback.onFinish();
            }
        }

        /**
         * Handled exactly like onError: unchanged list, endPage equal to startPage, then onFinish.
         */
        @Override
        protected void onResponse(Message msg) {
            if (pageCallback != null) {
                pageCallback.onPageLoaded(collectedBooks, startPage, startPage,
                        SOURCE_UNKNOWN);
                pageCallback.onFinish();
            }
        }

        @Override
        protected void onSuccess(Message msg) {

            super.onSuccess(msg);

            ApiResponse2.ResponseHolder resp = (ApiResponse2.ResponseHolder) msg.obj;
            int endPage = startPage;
            try {
                JSONObject respJson = resp.getJson();

                if (respJson.has("data")) {
                    respJson = respJson.getJSONObject("data");

                    // A missing "end" leaves endPage equal to startPage.
                    endPage = respJson.isNull("end") ? startPage
                            : respJson.getInt("end");

                    if (respJson.has("info")) {
                        JSONArray collectList = respJson.getJSONArray("info");
                        int size = collectList.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject item = collectList.getJSONObject(i);
                            int bid = item.isNull(BID_KEY) ? 0 : item
                                    .getInt(BID_KEY);
                            CollectBook collect = findCollectById(bid);

                            if (collect != null) {
                                // A missing updatetime overwrites the stored time with 0.
                                collect.setUpdateTime((item
                                        .isNull("updatetime") ? 0l
                                        : item.getLong("updatetime")));
                            }
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pageCallback != null) {
                pageCallback.onPageLoaded(collectedBooks, startPage, endPage,
                        SOURCE_UNKNOWN);
                pageCallback.onFinish();
            }

            resp.reset();
        }

    }

    /**
     * Acts only when collections exist under user 0, the id used without a login. On confirm it
     * reads all of them and uploads them for userId through BatchStatusRequest. With no local rows
     * it shows nothing and calls nothing.
     */
    public static void promptMerge(final Activity activity, final int userId,
                                   final BatchStatusRequest.BatchCallback batchCallback) {

        final AppContext appContext = AppUtils.getAppContext(activity);
        int localCount = countLocalCollects(appContext, 0);
        if (localCount >= 1) {

            // Set to true before the dialog appears and cleared by confirm, cancel or dismiss, so
            // no full sync starts while the user decides.
            mergePending = true;
            PromptDialog addDialog = new PromptDialog(activity, true);
            addDialog.setPromptTitle(R.string.local_collect_merge);
            addDialog.setPromptText(activity.getResources().getString(
                    R.string.prompt_uploading_collect));
            addDialog.setCancelText(activity.getResources().getString(
                    R.string.cancel_delete_2));
            addDialog.setConfirmText(activity.getResources().getString(
                    R.string.sure_delete));
            addDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
                @Override
                public void createDialog(PromptDialog dialog) {
                }

                @Override
                public void confirm(PromptDialog dialog) {
                    mergePending = false;
                    List<CollectBook> localBooks = queryLocalCollects(appContext,
                            0, -1);
                    // A null result from the store skips the upload; batchCallback is then never
                    // called.
                    if (localBooks != null) {
                        new BatchStatusRequest(activity, localBooks, userId,
                                batchCallback).start();
                    }
                }

                @Override
                public void cancel(PromptDialog dialog) {
                    mergePending = false;
                }

                @Override
                public void dismiss(PromptDialog dialog) {
                    mergePending = false;
                }
            });
            addDialog.show();
        }

    }

    /**
     * Pass-through to the store; start is forwarded unchanged.
     */
    public static List<CollectBook> queryLocalCollects(
            final AppContext appContext, int userId, int start) {

        return appContext.getApiClient().queryCollects(userId, start);
    }

    public static int countLocalCollects(final AppContext appContext, int userId) {

        return appContext.getApiClient().countCollects(userId);
    }

    /**
     * Fetches a collection-list page for targetId and passes the parsed books to the callback with
     * SOURCE_REMOTE. A non-silent sync also sets the tab state, clears localLoadAllowed and
     * mirrors the page into the local store on a background thread. A silent sync sets syncIdle to
     * true right after the callback.
     */
    public static class SyncCollectTask extends RequestTask {

        protected int userId;
        protected int targetId;
        protected int startPage;
        protected boolean silent;
        protected CollectCallback pageCallback;
        protected AppContext appContext;

        public SyncCollectTask(Context context, int userId, int targetId,
                               boolean silent, int startPage) {
            super(context);

            this.userId = userId;
            this.startPage = startPage;
            this.silent = silent;
            this.targetId = targetId;
            appContext = AppUtils.getAppContext(context);
            putParam(USER_ID_KEY, this.userId);
            putParam("start", this.startPage);
            putParam("target_id", targetId);
            putParam("ui", 0);
            putParam("ui_id", 0);
        }

        public void setCallback(CollectCallback callback) {
            this.pageCallback = callback;
        }

        @Override
        protected String buildRequest() throws ApiException {
            setUrl(ApiUrls.COLLECT_LIST);
            return super.execute();
        }

        @Override
        protected void onSuccess(Message msg) {

            super.onSuccess(msg);

            ApiResponse2.ResponseHolder resp = (ApiResponse2.ResponseHolder) msg.obj;

            // Without a callback, the body is not parsed.
            if (pageCallback != null) {

                JSONObject respJson = resp.getJson();
                boolean hasUpdate = false;

                int endPage = startPage;
                List<CollectBook> list = null;
                List<CollectBook> cacheList = null;
                try {

                    if (respJson.has("data")) {
                        respJson = respJson.getJSONObject("data");

                        endPage = respJson.isNull("end") ? startPage
                                : respJson.getInt("end");

                        if (respJson.has("data")) {
                            JSONArray collectList = respJson.getJSONArray("data");
                            int size = collectList.length();
                            // Lists are created only when at least one item came back. An empty
                            // page gives the callback a null list, and cacheCollects then returns
                            // at once.
                            if (size > 0) {
                                list = new ArrayList<CollectBook>();
                                cacheList = new ArrayList<CollectBook>();
                            }
                            for (int i = 0; i < size; i++) {
                                JSONObject item = collectList.getJSONObject(i);
                                CollectBook collect = parseCollect(userId, item);

                                list.add(collect);
                                cacheList.add(collect);
                                // Only the first book with an update triggers RESULT_ADDED; after
                                // that, hasUpdate stays true and the check is skipped. Updates at
                                // items 2 and 5 give one dispatch, at item 2.
                                if (!silent && hasUpdate == false) {
                                    hasUpdate = collect.hasUpdate();
                                    if (hasUpdate)
                                        tabUpdater.dispatch(getContext(), RESULT_ADDED);
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    syncIdle = true;
                    e.printStackTrace();
                }

                // A non-silent sync that found no update sends RESULT_REMOVED. It then disables
                // further full syncs through loadPage.
                if (!silent) {
                    if (!hasUpdate)
                        tabUpdater.dispatch(getContext(), RESULT_REMOVED);
                    localLoadAllowed = false;
                }
                pageCallback.onPageLoaded(list, startPage, endPage, SOURCE_REMOTE);
                pageCallback.onFinish();
                // For a non-silent sync, the cache thread's finally block sets syncIdle back to
                // true once the store has been written.
                if (!silent) {
                    cacheCollects(cacheList);
                } else {
                    syncIdle = true;
                }
            }

            resp.reset();
        }

        @Override
        protected void onError(Message msg) {
            syncIdle = true;
        }

        @Override
        protected void onResponse(Message msg) {

            syncIdle = true;
        }

        /**
         * Calls onFinish, and for a non-silent sync also empties collectedBooks.
         */
        @Override
        protected void finishLoading() {
            super.finishLoading();
            if (pageCallback != null) {
                pageCallback.onFinish();
                if (!silent) {
                    collectedBooks.clear();
                }
            }
        }

        // Mirrors the server list into the local store and drops local entries missing from it
        protected void cacheCollects(final List<CollectBook> list) {
            if (list == null || list.size() == 0)
                return;
            // Store writes run on a new thread, not the calling thread. The list is captured as it
            // was passed, and the same CollectBook objects are also held by the callback's list.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (list != null) {
                            // Local rows are read before any write, so the loop below compares the
                            // server page with what the store held before this sync.
                            List<CollectBook> localBooks = appContext.getApiClient().queryCollects(userId, 0);

                            for (CollectBook colBook : list) {
                                colBook.setUserId(userId);

                                // A missing book is inserted. A present one is deleted and saved
                                // again so the row takes the server's fields. If the delete does
                                // not return 1, the old row stays.
                                if (!isBookCollected(appContext,
                                        colBook.getBid(), userId)) {
                                    saveLocalCollect(appContext, colBook, userId);
                                } else {
                                    if (deleteLocalCollect(appContext,
                                            colBook.getBid(), userId, false)) {
                                        saveLocalCollect(appContext, colBook, userId);
                                    }
                                }

                            }

                            // Local rows whose bid is absent from the server page are deleted;
                            // local {3, 5, 9} against server {5, 9} deletes 3. Each local row is
                            // compared with every server row.
                            if (localBooks != null) {
                                for (CollectBook localItem : localBooks) {
                                    boolean exist = false;
                                    for (CollectBook colItem : list) {
                                        if (colItem.getBid() == localItem.getBid()) {
                                            exist = true;
                                        }
                                    }
                                    if (!exist) {
                                        deleteLocalCollect(appContext,
                                                localItem.getBid(), userId, false);
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even when a store call throws, so a failed cache write does not
                        // block later full syncs.
                        syncIdle = true;
                    }
                }
            }).start();

        }
    }

    /**
     * Posts user, book and device to the delete endpoint. On success it drops the first matching
     * entry from collectedBooks, for a positive user only, and calls onRemoveSuccess. Both onError
     * and onResponse report failure. The list is changed only when a callback was supplied.
     */
    public static class CollectRemoveTask extends RequestTask {

        protected int bookId;
        protected int userId;
        protected RemoveCallback removeCallback;
        private String deviceId;

        public CollectRemoveTask(Context context, int bookId, int userId,
                                 RemoveCallback callback) {
            super(context);
            this.bookId = bookId;
            this.userId = userId;
            removeCallback = callback;
            // The device id is read once, at construction.
            deviceId = new String(getAppContext().getAppDeviceId());
        }

        @Override
        protected String buildRequest() throws ApiException {
            Map<String, String> params = new HashMap<String, String>();
            params.put(USER_ID_KEY, userId + "");
            params.put(BID_KEY, bookId + "");
            params.put(DEVICE_KEY, deviceId);
            return HttpRequests.request(ApiUrls.COLLECT_DELETE, params, null, getAppContext());
        }

        @Override
        protected String handleResponse(String result, Message msg)
                throws ApiException {
            return parseResponse(result, msg);
        }

        @Override
        protected void onError(Message msg) {
            super.onError(msg);
            if (removeCallback != null) {
                removeCallback.onRemoveFailure(bookId, userId);
            }
        }

        @Override
        protected void onResponse(Message msg) {

            super.onResponse(msg);
            if (removeCallback != null) {
                removeCallback.onRemoveFailure(bookId, userId);
            }
        }

        @Override
        protected void onSuccess(Message msg) {

            ApiResponse2.ResponseHolder resp = (ApiResponse2.ResponseHolder) msg.obj;

            if (removeCallback != null) {

                // Stops after the first match; removing an element shifts later indices and makes
                // the cached size stale.
                if (userId > 0) {
                    int size = collectedBooks.size();
                    for (int i = 0; i < size; i++) {
                        if (collectedBooks.get(i).getBid() == bookId) {
                            collectedBooks.remove(i);
                            break;
                        }
                    }
                }

                removeCallback.onRemoveSuccess(bookId, userId);
            }

            resp.reset();
        }

        /**
         * Results of a remove request, keyed by the book id and user id given to the task.
         */
        public interface RemoveCallback {
            public void onRemoveSuccess(int bookId, int userId);

            public void onRemoveFailure(int bookId, int userId);
        }
    }

    /**
     * Sends the same add request as addCollect, but as a RequestTask with a QuickAsy signature. On
     * success it prepends the returned book unless its bid is already listed. onAddSuccess is
     * reported even when parsing fails or "data" is missing, because exceptions are only logged.
     */
    public static class CollectAddTask extends RequestTask {

        protected int bookId;
        protected int userId;
        protected AddCallback addCallback;
        private String deviceId;

        public CollectAddTask(Context context, int bookId, int userId,
                              AddCallback callback) {
            super(context);
            this.bookId = bookId;
            this.userId = userId;
            addCallback = callback;
            deviceId = new String(getAppContext().getAppDeviceId());
        }

        @Override
        protected String buildRequest() throws ApiException {
            Map<String, String> params = new HashMap<>();
            params.put(USER_ID_KEY, userId + "");
            params.put(BID_KEY, bookId + "");
            params.put(DEVICE_KEY, deviceId);
            // The signature is computed over the three request parameters before "sign" is added,
            // so it is not part of its own input.
            String sign = QuickAsy.getSign(params);
            params.put("sign", sign);
            return HttpRequests.request(ApiUrls.COLLECT_ADD, params, null, getAppContext());
        }

        @Override
        protected String handleResponse(String result, Message msg)
                throws ApiException {
            return parseResponse(result, msg);
        }

        @Override
        protected void onError(Message msg) {
            super.onError(msg);
            if (addCallback != null) {
                addCallback.onAddFailure(bookId, userId);
            }
        }

        @Override
        protected void onResponse(Message msg) {

            super.onResponse(msg);

            if (addCallback != null) {
                addCallback.onAddFailure(bookId, userId);
            }
        }

        @Override
        protected void onSuccess(Message msg) {

            ApiResponse2.ResponseHolder resp = (ApiResponse2.ResponseHolder) msg.obj;

            try {
                // An anonymous user is told of success without any change to collectedBooks.
                if (userId > 0) {
                    JSONObject respJson = resp.getJson();

                    if (respJson.has("data")) {
                        respJson = respJson.getJSONObject("data");

                        CollectBook collect = parseCollect(userId, respJson);

                        if (!containsBook(collect.getBid()))
                            collectedBooks.add(0, collect);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (addCallback != null) {
                addCallback.onAddSuccess(bookId, userId);
            }

            resp.reset();
        }

        /**
         * Results of an add request, keyed by the book id and user id given to the task.
         */
        public interface AddCallback {
            public void onAddSuccess(int bookId, int userId);

            public void onAddFailure(int bookId, int userId);
        }
    }
}
