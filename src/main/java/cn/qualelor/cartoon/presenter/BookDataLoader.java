/*
 * Loads data for one book id and keeps each result in a field that callers read through the
 * getters once a LoadCallback reports success; the data is the announcement comics, the coin
 * ranking and the author list. Each load is asynchronous: the response handler parses the JSON,
 * stores the value through the matching setter, and then calls onSuccess or, for the first two
 * loads, onFailure. Authors are also read from and written to a cache when a context is given.
 * votePraise and cancelPraise send item requests for a work and report the list position back when
 * the returned id matches.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.AuthorInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.ZpAnnouncementComicBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.request.ItemStatusRequest;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class BookDataLoader {

    /**
     * Null when the one-argument constructor is used, which turns off the author cache in
     * loadAuthors.
     */
    private Context context;
    /**
     * Sent as a request parameter by every load and fixed at construction.
     */
    private int bookId = 0;
    private List<AuthorInfo> authors = null;
    private CoinRank coinRank;
    private List<ZpAnnouncementComicBead> comicBeads;
    /**
     * Last work id parsed by votePraise or cancelPraise, shared by both. A response is passed on
     * only when its id equals the value held at the moment the response arrives.
     */
    private int targetId = 0;

    public BookDataLoader(int bookId) {
        this.bookId = bookId;
    }

    public BookDataLoader(Context context, int bookId) {
        this.bookId = bookId;
        this.context = context;
    }

    /**
     * Sends a signed request for the book's announcements. onSuccess comes only when code is 0 and
     * data is non-empty; every other outcome, including a network error, gives onFailure. The
     * callback may be null.
     */
    public void loadComicBeads(int userId, final LoadCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("bookid", "" + bookId);
        map.put("userid", "" + userId);

        HttpClient.get()
                .url(ApiUrls.BOOK_ANNOUNCEMENTS)
                .params(map)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object obj, int id) {
                        String response = (String) obj;
                        parseComicBeads(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }

                    private void parseComicBeads(String result, int id) {
                        JsonUtils jsonUtils = new JsonUtils();
                        int jsonIntValue = jsonUtils.getJsonIntValue(result, "code");
                        // Example: {"code":0,"data":""} skips parsing, falls through to onFailure,
                        // and leaves comicBeads unchanged.
                        if (jsonIntValue == 0) {
                            String jsonStringValue = jsonUtils.getJsonStringValue(result, "data");
                            if (!TextUtils.isEmpty(jsonStringValue)) {
                                List<ZpAnnouncementComicBead> beads = jsonUtils.parseAnnouncementComics(jsonStringValue);
                                setComicBeads(beads);

                                if (callback != null) {
                                    callback.onSuccess("");
                                }
                                // The return keeps the success path from also reaching the
                                // onFailure call below.
                                return;
                            }
                        }
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }
                });
    }

    /**
     * Requests the first page of the coin ranking, with start fixed at 0. Unlike the other two
     * loads, this request is not signed.
     */
    public void loadCoinRank(int userId, final LoadCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("book_id", "" + bookId);
        map.put("userid", "" + userId);
        map.put("start", "0");

        HttpClient.get()
                .url(ApiUrls.BOOK_COIN_RANK)
                .params(map)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object obj, int id) {
                        String response = (String) obj;
                        parseCoinRank(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }

                    private void parseCoinRank(String result, int id) {
                        JsonUtils jsonUtils = new JsonUtils();
                        int jsonIntValue = jsonUtils.getJsonIntValue(result, "code");
                        // Unlike the announcements, a code of 0 leads to setCoinRank and onSuccess
                        // without checking whether data is empty.
                        if (jsonIntValue == 0) {
                            String jsonStringValue = jsonUtils.getJsonStringValue(result, "data");
                            CoinRank coinRank = jsonUtils.parseCoinRank(jsonStringValue);
                            setCoinRank(coinRank);

                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        } else if (callback != null) {
                            callback.onFailure("");
                        }
                    }
                });
    }


    /**
     * Serves cached authors first when a context exists, then always sends a request for fresh
     * ones. The callback can therefore get onSuccess twice, once from the cache and once from the
     * network. A network error or an empty response gives no callback at all.
     */
    public void loadAuthors(final int userId, final LoadCallback callback) {

        if (context != null) {
            // Keyed by the book id and 14, the same pair the network response is written under
            // below.
            String cacheString = AppUtils.getAppContext(context).getImageManager().get(bookId, 14);

            if (!TextUtils.isEmpty(cacheString)) {
                parseAuthors(cacheString, callback);
            }
        }
        HttpClient.get()
                .url(ApiUrls.BOOK_AUTHORS)
                .addParam("userid", userId + "")
                .addParam("bookid", String.valueOf(bookId))
                .sign(true, "")
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object obj, int id) {
                        String response = (String) obj;
                        if (!TextUtils.isEmpty(response)) {
                            if (context != null) {
                                // The raw response is stored rather than the parsed list, so the
                                // cache read above goes through the same parseAuthors path.
                                AppUtils.getAppContext(context).getImageManager().put(bookId, 14, response, -1L);
                            }
                            parseAuthors(response, callback);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }
                });

    }

    /**
     * Parses a BaseBean whose data holds AuthorInfo items. A null result or a nonzero code leaves
     * authors untouched and sends no callback, not even onFailure.
     */
    private void parseAuthors(String result, LoadCallback callback) {
        BaseBean all = GsonUtils.fromJsonToBaseBean(result, AuthorInfo.class);

        if (all != null && all.getCode() == 0) {
            List<AuthorInfo> authorLists = (List<AuthorInfo>) all.getData();
            setAuthors(authorLists);
            if (callback != null) {
                callback.onSuccess("");
            }
        }
    }

    /**
     * Sends an ItemStatusRequest for the work, with 1 as its last argument. workId must be a
     * decimal integer string; if it is not, the parse failure is printed and targetId keeps its
     * previous value.
     */
    public void votePraise(int userId, final Context context, String workId, final int position, final PositionCallback callback) {
        try {
            targetId = Integer.parseInt(workId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ItemStatusRequest itemStatusRequest = new ItemStatusRequest(context, userId, targetId, 1);
        itemStatusRequest.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onResult(Object o, Map<String, Object> params, Map<String, File> files) {
                Map<String, Object> mapData = (Map<String, Object>) o;
                // The response id is unboxed to int, so the map has to hold an Integer under "id".
                int cid = (int) mapData.get("id");
                // Only a matching id reaches onPositionClick. Errors and the other callbacks are
                // ignored.
                if (cid == targetId && callback != null) {
                    callback.onPositionClick(position);
                }
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
            }

            @Override
            public void onError(ApiException error, Map<String, Object> params, Map<String, File> files) {

            }
        });
        itemStatusRequest.start();
    }


    /**
     * Same flow as votePraise, but the request goes through a ScoreTask instead of an
     * ItemStatusRequest.
     */
    public void cancelPraise(int userId, final Context context, String workId, final int position, final PositionCallback callback) {
        try {
            targetId = Integer.parseInt(workId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScoreTask scoreTask = new ScoreTask(context, userId, targetId, 1);
        scoreTask.setCallback(new RequestTask.ResultCallback2() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onResult(Object o, Map<String, Object> params, Map<String, File> files) {
                Map<String, Object> mapData = (Map<String, Object>) o;
                int cid = (int) mapData.get("id");
                if (cid == targetId && callback != null) {
                    callback.onPositionClick(position);
                }
            }

            @Override
            public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onError(ApiException error, Map<String, Object> params, Map<String, File> files) {

            }
        });
        scoreTask.start();
    }

    public List<AuthorInfo> getAuthors() {
        return authors;
    }

    public void setAuthors(List<AuthorInfo> authors) {
        this.authors = authors;
    }

    public CoinRank getCoinRank() {
        return coinRank;
    }

    public void setCoinRank(CoinRank coinRank) {
        this.coinRank = coinRank;
    }

    public List<ZpAnnouncementComicBead> getComicBeads() {
        return comicBeads;
    }

    public void setComicBeads(List<ZpAnnouncementComicBead> comicBeads) {
        this.comicBeads = comicBeads;
    }
}
