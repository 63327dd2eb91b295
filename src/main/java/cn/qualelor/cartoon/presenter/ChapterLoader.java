/*
 * Loads a book's chapter list, first from a local cache if asked and then from the network. It
 * keeps the chapters, the cdn hint and the lock type in fields. After a network reply with chapter
 * data it requests the user's read history. It then saves reading progress and posts an EventBus
 * message. The LoadCallback can get onSuccess up to three times in one loadChapters call: for the
 * cached list, the network list and the read state. The class also unlocks a chapter on the server
 * and then launches the reader. The reader launch depends on the chapter list stored by the
 * loading path.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.util2.NetStatus;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载章节数据
 *
 */
public class ChapterLoader {

    /**
     * Only the read-state and unlock paths use this. When it is null, read-state loading is
     * skipped and the reader opens with a null title and thumbnail.
     */
    private CartoonBookDetailInfo bookDetail;
    /**
     * -1 stops loadChapters with a toast. The one-argument constructor leaves it at 0, which
     * passes that check.
     */
    private int bookId;
    private LoadCallback listener;
    private Context context;
    /**
     * Set from the cdn value of the cached or fetched chapter data.
     */
    private String hint = "";
    /**
     * Holds the lock_type value of the last network chapter response, stored through
     * setCurrentIndex.
     */
    private int currentIndex = 0;
    //章节列表
    private ArrayList<CartoonBookChapterInfo> chapters = null;

    private AppContext appContext;

    /**
     * Leaves the listener, book detail and book id unset. Callers of openReader on this instance
     * must supply chapters through setChapters.
     */
    public ChapterLoader(Context context) {
        this.context = context;
        appContext = AppUtils.getAppContext(context);
    }

    public ChapterLoader(Context context,
                         CartoonBookDetailInfo bookDetail, LoadCallback listener, int bookId) {
        this.context = context;
        appContext = AppUtils.getAppContext(context);
        this.bookDetail = bookDetail;
        this.listener = listener;
        this.bookId = bookId;
    }


    /**
     * 加载章节数据
     *
     * @param isLoadCache 是否去加载缓存数据
     */
    public void loadChapters(boolean isLoadCache) {
        if (bookId == -1) {
            AppUtils.showToast(context, R.string.CartoonBookId_Error);
        } else {
            // The cached list is applied and reported before the network request, and the network
            // request is sent whether or not the cache hit.
            if (isLoadCache) {
                //获取目录缓存
                String cache = appContext.getImageManager().getCache(bookId, 2);
                Gson gson = new Gson();
                // An empty cache skips straight to the network request.
                if (!TextUtils.isEmpty(cache)) {
                    CartoonChapterObj data = gson.fromJson(cache, CartoonChapterObj.class);
                    if (data != null) {
                        setHint(data.getCdn());
                        ArrayList<CartoonBookChapterInfo> subData = null;
                        // An exception from getData is printed and leaves subData null, so no
                        // cached chapters are applied.
                        try {
                            subData = data.getData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An empty cached list changes nothing and triggers no callback.
                        if (subData != null && subData.size() > 0) {
                            setChapters(subData);
                            if (listener != null) {
                                listener.onSuccess("");
                            }
                        }
                    }
                }
            }
            int userId = appContext.getUserId();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", "" + bookId);
            params.put("userid", "" + userId);
            params.put("view_type", "1");
            HttpClient.get().url(ApiUrls.CHAPTER_LIST)
                    .params(params)
                    .sign(true, "get_chapter_list240")
                    .build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object result, int statusCode) {
                    handleChapterList((String) result, statusCode);
                }

                @Override
                public void onError(Call call, Exception e, int statusCode) {
                    // The listener gets onFailure. The connectivity check that follows has an
                    // empty body, so its result changes nothing.
                    if (listener != null) {
                        listener.onFailure("");
                    }
                    if (!NetworkUtils.isConnected(context)) {
                    }
                }

                public void handleChapterList(String result, int statusCode) {
                    Gson gson = new Gson();
                    try {
                        // A malformed body or a null wrap throws into the outer catch, which
                        // reports failure to the listener.
                        BaseBean<CartoonChapterObj> wrap = gson.fromJson(result,
                                new TypeToken<BaseBean<CartoonChapterObj>>() {
                                }.getType());
                        CartoonChapterObj data = wrap.getData();
                        CacheManager cm = appContext.getImageManager();
                        // The data is serialized before the null check, but it is only written to
                        // the cache in the non-empty branch below.
                        String cache = gson.toJson(data);
                        if (data != null) {
                            setHint(data.getCdn());
                            setCurrentIndex(data.getLock_type());
                            ArrayList<CartoonBookChapterInfo> subData = null;
                            try {
                                subData = data.getData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // An empty list is not stored and not reported. Any earlier cached
                            // list therefore stays in place, and onSuccess is not called.
                            if (subData != null && subData.size() > 0) {
                                setChapters(subData);
                                //写入缓存
                                cm.saveCache(bookId, 2, cache + "", 120l);
                                if (listener != null) {
                                    listener.onSuccess("");
                                }
                            }
                            //加载书籍目录成功后加载用户阅读状态
                            loadReadState();

                            if (subData != null) {
                                // The raw response is stored under a key built from
                                // "saveTiaomanCatalogue" plus the book id, with 60 * 60 as the
                                // last argument. This happens for a non-null list even when it is
                                // empty.
                                cn.qualelor.cartoon.common.CacheManager.getInstance(context).putString("saveTiaomanCatalogue" + bookId, result, 60 * 60);
                            }
                        } else if (listener != null) {
                            listener.onFailure("");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFailure("");
                        }
                    }
                }

                @Override
                public void onAfter(int id) {
                    // Only delegates to the superclass.
                    super.onAfter(id);
                }
            });
        }
    }

    /**
     * No request is made when offline, when there is no book detail, or when the book id or user
     * id is 0 or less.
     */
    private void loadReadState() {
        if (!appContext.isNetworkConnected() || bookDetail == null
                || bookDetail.getBookid() <= 0 || appContext.getUserId() <= 0
                || appContext.getUserId() <= 0) {
            return;
        }

        HttpClient.get().url(ApiUrls.READ_HISTORY)
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("bid", String.valueOf(bookDetail.getBookid()))
                .sign(true, "history")
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object result, int statusCode) {
                        handleReadState((String) result, statusCode);
                    }

                    @Override
                    public void onError(Call call, Exception e, int statusCode) {

                    }

                    public void handleReadState(String result, int statusCode) {
                        if (result != null) {
                            BaseBean<CartoonBookReadStateInfo> bean = GsonUtils.fromJsonToBean(result,
                                    CartoonBookReadStateInfo.class);

                            // The history must have code 0 and a positive chapter id; otherwise
                            // nothing is saved and no callback fires.
                            if (bean != null && bean.getCode() == 0 && bean.getData()
                                    != null && bean.getData().getCid() > 0) {
                                int index = -1;
                                String title = "";
                                if (bean.getData().getCid() > 0 && bookDetail.getChapterList()
                                        != null && bookDetail.getChapterList().size() > 0) {
                                    int size = bookDetail.getChapterList().size();
                                    // The loop does not break, so the last matching chapter sets
                                    // the result. For chapter ids 10, 11 and 12 and a history id
                                    // of 11, index becomes 1 and title becomes that chapter's
                                    // name. With no match, index stays -1 and title stays empty.
                                    for (int i = 0; i < size; i++) {
                                        if (bookDetail.getChapterList().get(i).getCid() == bean.getData().getCid()) {
                                            title = bookDetail.getChapterList().get(i).getName();
                                            index = i;
                                        }
                                    }
                                }

                                //获取上次阅读页数
                                CartoonBookReadStateInfo readState = appContext.getApiClient().queryReadState(appContext.getUserId(), bookDetail.getBookid());
                                // The saved page index stays 0 unless the locally stored state has
                                // the same user, book and chapter id as the server history.
                                int nPageIndex = 0;
                                if (readState != null && readState.getUserId() == appContext.getUserId() && bookDetail.getBookid() == readState
                                        .getBid() && readState.getCid() == bean.getData().getCid()) {
                                    nPageIndex = readState.getChapterpage();
                                }
                                //保存阅读状态
                                ReadStateHelper.saveBookProgress(appContext, appContext.getUserId(), bookDetail.getBookid(),
                                        bean.getData().getCid(), index
                                        , bookDetail.getTitle(),
                                        bookDetail.getThumb(),
                                        1,
                                        title, false, nPageIndex, bookDetail.getChapterList() != null ? bookDetail.getChapterList().size() : 0);
                                // Message code 3 is posted before onSuccess, so subscribers see
                                // the saved progress no later than the listener does.
                                EventBusMessage ebm = new EventBusMessage();
                                ebm.setCode(3);
                                EventBus.getDefault().post(ebm);
                                if (listener != null) {
                                    listener.onSuccess("");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 打开解锁的章节
     */
    public void openReader(boolean isOpenLastReader, int bookId, int cid, int chapterIndex, String bookName, String picturl) {
        // isLast is true only for chapter 0 opened with isOpenLastReader. The else-if has an empty
        // body and sets nothing, but it still reads chapters.size(), so chapters must be set
        // unless that first case holds.
        boolean isLast = false;
        if (chapterIndex == 0 && isOpenLastReader) {
            isLast = true;
        } else if (chapterIndex == chapters.size() - 1 && !isOpenLastReader) {
        }

        // While NetStatus reports blocked, nothing opens.
        if (NetStatus.isBlocked()) {

        } else {
            TiaomanReadActivity.launchReader(bookId, cid, chapterIndex, isLast, context, bookName, picturl, null, false);
        }

    }

    /**
     * The PositionCallback parameter has the same name as the listener field. Inside this method
     * and its callbacks, listener means the parameter and not the LoadCallback.
     */
    public void unlockChapter(final CartoonBookChapterInfo chapter, final int chapterIndex, final boolean isOpenLastReader, final int position, final PositionCallback listener) {
        //漫画解锁
        if (chapter != null) {
            int userId = appContext.getUserId();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", "" + userId);
            params.put("cid", "" + chapter.getCid());
            HttpClient.get().url(ApiUrls.UNLOCK_CHAPTER)
                    .params(params)
                    .sign(true, "get_chapter_240")
                    .build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object result, int statusCode) {
                    handleUnlock((String) result, statusCode);
                }

                @Override
                public void onError(Call call, Exception e, int statusCode) {
                    Toast.makeText(context, "解锁失败", Toast.LENGTH_SHORT).show();
                }

                public void handleUnlock(String result, int statusCode) {
                    try {
                        // The data field is read as a string and then parsed again by Gson into
                        // LockChapterBean.
                        JSONObject jsonObj = new JSONObject(result);
                        String data = jsonObj.getString("data");
                        Gson gson = new Gson();

                        LockChapterBean infoWrap = gson.fromJson(data, new TypeToken<LockChapterBean>() {
                        }.getType());

                        ArrayList<BookImageInfo> images = infoWrap.getData();
                        // Only is_reduce equal to 1 marks the chapter unlocked, notifies the row
                        // and shows the success toast. The reader still opens for other values.
                        if (infoWrap.getIs_reduce() == 1) {
                            chapter.setLock_type(LockType.UNLOCKED);
                            if (listener != null) {
                                listener.onPositionClick(position);
                            }

                            Toast.makeText(context, "解锁成功", Toast.LENGTH_SHORT).show();
                        }
                        String bookTitle = bookDetail != null ? bookDetail.getTitle() : null;
                        String bookThumb = bookDetail != null ? bookDetail.getThumb() : null;
                        // Both branches make the same call, so the reader opens whether or not
                        // images came back.
                        if (images != null && images.size() != 0) {
                            openReader(isOpenLastReader, bookId, chapter
                                            .getCid(), chapterIndex, bookTitle, bookThumb
                            );
                        } else {
                            openReader(isOpenLastReader, bookId, chapter
                                            .getCid(), chapterIndex, bookTitle, bookThumb
                            );
                        }
                    } catch (Exception e) {
                        // A parse failure is only printed: there is no toast, no callback and no
                        // reader.
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public ArrayList<CartoonBookChapterInfo> getChapters() {
        return chapters;
    }

    public void setChapters(ArrayList<CartoonBookChapterInfo> chapters) {
        this.chapters = chapters;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
