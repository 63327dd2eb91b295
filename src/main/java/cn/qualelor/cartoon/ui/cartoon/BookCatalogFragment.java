/*
 * Shows a book's chapter catalog in a one-column list and opens the image reader for a tapped
 * chapter. The book arrives as a serializable argument. Once the activity exists, loadData fills
 * the header, builds the adapter around the book's download record and calls requestChapterList.
 * That method first shows the cached chapter list and then fetches a fresh one. A successful reply
 * is cached, copied into the book and the adapter, and then triggers requestReadState, which finds
 * the user's last-read chapter, saves progress and posts an EventBus message. The needRefresh flag
 * lets onResume choose between fetching again and only redrawing.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CatalogAdapter;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import okhttp3.Call;
import com.google.gson.Gson;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class BookCatalogFragment extends BaseFragment implements
        View.OnClickListener {
    private TextView typeText;
    private TextView timeText;
    private TextView sortText;
    private RecyclerView catalogList;
    private LinearLayout limitLayout;
    private TextView limitDetailText;

    private EventTracker2 eventTracker;
    /**
     * Book passed in through newInstance. Each successful chapter reply replaces its cdn, chapter
     * list and lock type in place, and later lookups such as getChapterById and the read-state
     * match read from it.
     */
    private CartoonBookDetailInfo bookDetail;
    private FragmentInteractionListener listener;
    private AppContext appContext;
    protected DownCartoonWaitQueue downloadManager;
    /**
     * Download record for this book from the shared wait queue. The adapter gets it too, and
     * openChapter uses it to allow opening chapters that are already downloaded when the network
     * check fails.
     */
    protected CartoonDownloadData downloadInfo;
    private CartoonDownloadData.DownloadTaskListener downloadListener;
    private CatalogAdapter catalogAdapter;
    /**
     * Cleared whenever the chapter request completes or fails. If it is true at onResume the
     * chapter list is requested again instead of only being redrawn.
     */
    public boolean needRefresh;

    /**
     * The book is stored under the "cartoonBookDetailInfo" key, and onCreate reads it back from
     * there, including when the fragment is recreated from its arguments.
     */
    public static BookCatalogFragment newInstance(
            CartoonBookDetailInfo cartoonBookDetailInfo) {
        BookCatalogFragment fragment = new BookCatalogFragment();
        Bundle args = new Bundle();
        args.putSerializable("cartoonBookDetailInfo", cartoonBookDetailInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments bookDetail stays null, and loadData then only shows an error toast and
        // skips all further setup.
        if (getArguments() != null) {
            bookDetail = (CartoonBookDetailInfo) getArguments()
                    .getSerializable("cartoonBookDetailInfo");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host activity that does not implement FragmentInteractionListener fails at attach
        // time with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent and not attached. The root's XML layout params
        // are therefore not resolved against the container.
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.fragment_catalog, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadData must run before bindListeners because it creates the adapter that bindListeners
        // needs. If loadData returned early, the adapter is null and no click listeners are set.
        loadData();
        bindListeners();
    }

    private void initViews(View v) {
        typeText = (TextView) v.findViewById(R.id.tv_gx_type);
        timeText = (TextView) v.findViewById(R.id.tv_gx_time);
        sortText = (TextView) v.findViewById(R.id.sort_txt);
        catalogList = (RecyclerView) v.findViewById(R.id.catalog_rv);
        limitLayout = (LinearLayout) v.findViewById(R.id.limit_ll);
        limitDetailText = (TextView) v.findViewById(R.id.limit_details_tv);
    }

    private void loadData() {
        appContext = AppContext.getInstance();
        downloadManager = DownCartoonWaitQueue.getInstance();
        // Returning here leaves eventTracker, catalogAdapter and downloadInfo null. The null
        // checks in bindListeners, the click handler and onResume exist for this case.
        if (bookDetail == null) {
            AppUtils.showToast(appContext,"获取漫画信息出错，请重新打开本页面", Toast.LENGTH_SHORT);
            return;
        }

        eventTracker = new EventTracker2(getContext());

        typeText.setText(bookDetail.getGx_TypeTextTow());
        timeText.setText(CartoonHelper.formatChapterTime(bookDetail
                .getUpdatetime()));

        // 下载管理
        downloadInfo = downloadManager.getOrCreateDownData(
                bookDetail.getBookid(), null);

        catalogAdapter = new CatalogAdapter(getContext(),
                bookDetail.getBookid(), downloadInfo);

        // One span with vertical orientation lays the chapters out as a single column.
        catalogList.setLayoutManager(new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL));
        catalogList.setAdapter(catalogAdapter);
        requestChapterList();
    }

    private void bindListeners() {
        if (catalogAdapter == null) {
            return;
        }
        catalogAdapter
                .setListener(new CatalogAdapter.OnChapterClickListener() {
                    @Override
                    public void onChapterClick(CartoonBookChapterInfo chapter,
                                               int chapterPosition) {
                        openChapter(chapter.getCid(), chapterPosition);
                        if (eventTracker != null) {
                            eventTracker.trackEvent("普漫详情->点击任意章节", 550);
                        }
                    }
                });

        sortText.setOnClickListener(this);
    }

    /**
     * Returns quietly if setup did not finish, and shows a toast for the book id -1. Having no
     * network only shows a toast: the cached list is still shown and the request is still sent.
     */
    private void requestChapterList() {
        if (appContext == null || bookDetail == null) {
            return;
        }
        if (bookDetail.getBookid() == -1) {
            AppUtils.showToastRes(appContext,R.string.CartoonBookId_Error);
            return;
        }
        if (!appContext.isNetworkConnected()) {
            AppUtils.showToast(appContext, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
        }

        // 提取缓存
        String cacheResult = appContext.getImageManager().getChapterCache(
                bookDetail.getBookid(), 2);
        // Cached JSON stored under type 2 is shown first, so the list can appear before the reply
        // arrives. A parse failure is only logged. Type 2 holds the reply's data ({cdn, data}), as
        // the strip detail and the strip reader keep it, so it is read back as a reply's data.
        if (!TextUtils.isEmpty(cacheResult)) {
            try {
                handleChapterResult(GsonUtils.fromJsonToBean("{\"data\":" + cacheResult + "}",
                        CartoonChapterObj.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HttpClient.get()
                .url(ApiUrls.CHAPTER_LIST)
                .addParam("id", String.valueOf(bookDetail.getBookid()))
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("view_type", "0")
                .sign(true, "get_chapter_list240")
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object s, int responseid) {
                        handleResponse((String) s, responseid);
                    }

                    @Override
                    public void onError(Call call, Exception e, int responseid) {
                        // On failure only the refresh flag is cleared. A cached list already on
                        // screen stays, and read state is not requested.
                        needRefresh = false;
                    }

                    // Parses the raw reply and caches its data part as JSON under type 2, but only
                    // for a positive book id. This is the same shape the cache-reading path wraps
                    // back into {"data": ...}. requestReadState runs after handleChapterResult so
                    // the read chapter can be found in the list that was just stored.
                    public void handleResponse(String result, int responseid) {
                        needRefresh = false;
                        if (result != null) {
                            BaseBean<CartoonChapterObj> responseData = GsonUtils
                                    .fromJsonToBean(result,
                                            CartoonChapterObj.class);
                            CacheManager cacheMgr = appContext
                                    .getImageManager();
                            if (bookDetail != null
                                    && bookDetail.getBookid() > 0 && responseData != null) {
                                cacheMgr.cacheChapterList(
                                        bookDetail.getBookid(), 2,
                                        new Gson().toJson(responseData.getData()), -1L);
                            }

                            handleChapterResult(responseData);
                            requestReadState();
                        }
                    }
                });
    }

    /**
     * Used by both the cache path and the network path, so it can run twice per request, with the
     * network reply winning. A reply whose code is not 0, or that has no data or an empty chapter
     * list, leaves the book's chapter list and the adapter untouched. A list shown earlier
     * therefore stays.
     */
    private void handleChapterResult(BaseBean<CartoonChapterObj> responseData) {
        if (responseData != null && responseData.getCode() == 0) {
            CartoonChapterObj chapterObj = responseData.getData();
            if (chapterObj != null) {
                if (bookDetail != null) {
                    bookDetail.setCdn(chapterObj.getCdn());

                    final ArrayList<CartoonBookChapterInfo> data = chapterObj
                            .getData();
                    final int lockMode = chapterObj.getLock_type();

                    if (data != null && data.size() != 0) {
                        // The old list is emptied first, and the book then gets a shallow clone of
                        // the reply's list. The book ends up with a list object separate from the
                        // one handed to the adapter, though both hold the same chapter items.
                        bookDetail.getChapterList().clear();
                        bookDetail
                                .setChapterList((ArrayList<CartoonBookChapterInfo>) data
                                        .clone());
                        bookDetail.setLock_type(lockMode);

                        catalogAdapter.setChapters(data);
                        // The lock mode is read back from the book, so it equals lockMode set just
                        // above.
                        catalogAdapter.setLockMode(bookDetail.getLock_type());

                        // The sale-limit banner is shown with the book's sale description when one
                        // exists, and hidden otherwise.
                        if (!TextUtils.isEmpty(bookDetail.getSale_des())) {
                            if (limitLayout.getVisibility() == View.GONE) {
                                limitLayout.setVisibility(View.VISIBLE);
                            }
                            limitDetailText.setText(bookDetail.getSale_des());
                        } else {
                            if (limitLayout.getVisibility() == View.VISIBLE) {
                                limitLayout.setVisibility(View.GONE);
                            }
                        }

                        // Code 6 carries the adapter's item count after the new chapters are set,
                        // for any EventBus subscriber.
                        EventBusMessage<Integer> chapterMsg = new EventBusMessage<Integer>();
                        chapterMsg.setCode(6);
                        chapterMsg.setData(catalogAdapter.getItemCount());
                        EventBus.getDefault().post(chapterMsg);
                    }
                }
            }
        }
    }


    /**
     * Runs only for a connected network, a positive user id and a positive book id. The server's
     * last-read chapter id is matched against the book's chapter list to find its index and name;
     * with no match, position stays -1 and the title stays empty. The page comes from the local
     * read state only if that state has the same user, book and chapter, and is 0 otherwise.
     * Example: server cid 57 found at index 3, with local state for cid 57 at page 12, saves
     * position 3 and page 12. If the local state were for cid 56, the page saved would be 0.
     */
    private void requestReadState() {
        if (appContext.isNetworkConnected()) {
            if (appContext == null || bookDetail == null
                    || bookDetail.getBookid() <= 0 || appContext.getUserId() <= 0) {
                return;
            }
            if (appContext.getUserId() > 0) {
                HttpClient.post()
                        .url(ApiUrls.READ_HISTORY)
                        .addParam("userid", String.valueOf(appContext.getUserId()))
                        .addParam("bid", String.valueOf(bookDetail.getBookid()))
                        .sign(true, "history")
                        .build()
                        .execute(new ResultCallback2() {
                            @Override
                            public void onResponse(Object o, int id) {
                                handleResponse((String) o, id);
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                            }


                            public void handleResponse(String response,
                                                       int id) {
                                if (response != null) {
                                    BaseBean<CartoonBookReadStateInfo> bookBean = GsonUtils
                                            .fromJsonToBean(
                                                    response,
                                                    CartoonBookReadStateInfo.class);

                                    if (bookBean != null
                                            && bookBean.getCode() == 0
                                            && bookBean.getData() != null) {
                                        CartoonBookReadStateInfo book = bookBean
                                                .getData();

                                        if (book.getCid() > 0) {

                                            String cTitle = "";
                                            int position = -1;
                                            if (book.getCid() > 0
                                                    && bookDetail != null
                                                    && bookDetail.getChapterList() != null
                                                    && bookDetail.getChapterList().size() > 0) {
                                                int cSize = bookDetail
                                                        .getChapterList().size();
                                                // The loop does not stop at the first match, so if a
                                                // chapter id appears twice the last index and name
                                                // win.
                                                for (int i = 0; i < cSize; i++) {
                                                    if (bookDetail
                                                            .getChapterList()
                                                            .get(i).getCid() == book
                                                            .getCid()) {
                                                        cTitle = bookDetail
                                                                .getChapterList()
                                                                .get(i)
                                                                .getName();
                                                        position = i;
                                                    }
                                                }
                                            }
                                            CartoonBookReadStateInfo state = appContext
                                                    .getApiClient()
                                                    .getBookReadState(
                                                            appContext
                                                                    .getUserId(),
                                                            bookDetail
                                                                    .getBookid());
                                            int chapterPage = 0;
                                            if (bookDetail != null) {
                                                if (state != null
                                                        && state.getUserId() == appContext
                                                        .getUserId()
                                                        && bookDetail
                                                        .getBookid() == state
                                                        .getBid()) {
                                                    if (state.getCid() == book
                                                            .getCid()) {
                                                        chapterPage = state
                                                                .getChapterpage();
                                                    }
                                                }
                                                // The last argument is the chapter count, or 0 when
                                                // the book has no chapter list.
                                                if (bookDetail.getChapterList() != null) {
                                                    ReadStateHelper.saveBookProgress(
                                                            appContext,
                                                            appContext
                                                                    .getUserId(),
                                                            bookDetail
                                                                    .getBookid(),
                                                            book.getCid(),
                                                            position,
                                                            bookDetail
                                                                    .getTitle(),
                                                            bookDetail
                                                                    .getThumb(),
                                                            0,
                                                            cTitle,
                                                            false,
                                                            chapterPage,
                                                            bookDetail
                                                                    .getChapterList()
                                                                    .size());
                                                } else {
                                                    ReadStateHelper.saveBookProgress(
                                                            appContext,
                                                            appContext
                                                                    .getUserId(),
                                                            bookDetail
                                                                    .getBookid(),
                                                            book.getCid(),
                                                            position,
                                                            bookDetail
                                                                    .getTitle(),
                                                            bookDetail
                                                                    .getThumb(),
                                                            0,
                                                            cTitle,
                                                            false,
                                                            chapterPage, 0);
                                                }
                                            }
                                            // After progress is saved the rows are redrawn. Code 3
                                            // is then posted with the read chapter's title, which
                                            // is empty when the chapter was not found in the list.
                                            catalogAdapter.refresh();

                                            // 更新已读记录
                                            EventBusMessage<String> eventMsg = new EventBusMessage<String>();
                                            eventMsg.setCode(3);
                                            eventMsg.setMessage(cTitle);
                                            EventBus.getDefault().post(eventMsg);
                                        }
                                    }
                                }

                            }
                        });
            }
        }
    }

    /**
     * With the save-data tip setting on, the result of checkNetworkFor2G is used. Otherwise the
     * result of checkNetworkAndTip is used, negated. A chapter also has to exist in the book's
     * chapter list before the reader is opened.
     */
    protected void openChapter(int chapterId, int chapterPosition) {
        boolean netOk;
        if (appContext.isSaveNetTip()) {
            netOk = appContext.checkNetworkFor2G();
        } else {
            netOk = !appContext.checkNetworkAndTip();
        }
        // Without network only chapters already downloaded can be opened
        if (netOk
                || downloadInfo.containsDownloadItem(chapterId)) {
            CartoonBookChapterInfo item = bookDetail.getChapterById(chapterId);
            if (item != null) {
                openImagePager(chapterId, chapterPosition);
            }
        }
    }

    /**
     * The reader is launched from the host activity with the book's id, title, thumbnail and
     * author, plus the tapped chapter's id and its position in the list.
     */
    private void openImagePager(int chapterId, int chapterPosition) {
        ImagePagerActivity.launchWithLogin(bookDetail.getBookid(),
                chapterId,
                chapterPosition,
                getActivity(),
                bookDetail.getTitle(),
                bookDetail.getThumb(),
                bookDetail.getAuthor(),
                false);


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_txt:
                // Which sort method is called depends on the adapter's current isReverseOrder. The
                // button label is set in each branch to match the order just applied.
                if (catalogAdapter.isReverseOrder()) {
                    catalogAdapter.sortDescending();
                    sortText.setText("正序");
                } else {
                    catalogAdapter.sortAscending();
                    sortText.setText("倒序");
                }

                break;
        }
    }

    /**
     * Fetches again when needRefresh is set. Otherwise it only redraws the existing rows, and
     * skips even that when setup failed and there is no adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            requestChapterList();
        } else if (catalogAdapter != null) {
            catalogAdapter.refresh();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
