/*
 * Shows a paged list of recommended books for one section, chosen by the number in the launching
 * Intent. onCreate reads the section number and title, wires the adapter and the click and
 * load-more listeners, then requests page 0 through loadBooks. loadBooks picks a BookListLoader2
 * setup from the section number. Each loader's onLoaded replaces the list on page 0, appends on
 * later pages and records the reported page in loadedPage, which onLoadMore then requests. Tapping
 * a row converts it to a CartoonBookDetailInfo and opens one of two detail screens depending on
 * its view type.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RecommendAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.OptionItem;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.RecommendMoreDetialBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BookListLoader2;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.arecyclerview.ARecyclerView;
import com.arecyclerview.OnItemClickListener;

import java.util.List;

public class RecommendMoreActivity extends BaseActivity {

    /**
     * Intent key for the section number, which reaches loadBooks as catid; only 0, 21, 22, 23, 27,
     * 28 and 32 start a request there.
     */
    public static final String EXTRA_MORE_TYPE = "more_type";
    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;
    public static final int TYPE_THIRD = 3;
    public static final int TYPE_FOURTH = 4;
    public static final int TYPE_FIFTH = 5;
    public static final int TYPE_NINTH = 9;

    protected View backLayout;
    /**
     * Section number taken from the Intent, defaulting to TYPE_FIRST (0) when the extra is absent;
     * the same value is reused for every load-more request.
     */
    protected int moreType;
    private ARecyclerView bookListView;
    private TextView titleView;
    /**
     * Page passed to loadBooks; it starts at 0 for the first request and is later overwritten with
     * loadedPage.
     */
    private int requestPage;
    /**
     * Page number last reported by a loader's onLoaded. A value of 0 makes isFirstPage true, which
     * blocks load-more.
     */
    private int loadedPage;
    /**
     * Blocks a second request while one is pending; it is set and cleared only in the TYPE_FIRST
     * branch of loadBooks.
     */
    private boolean loading;
    private RecommendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("RecommendMoreActivity");
        setContentView(R.layout.recommend_list_more);

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(AppUtils.getBackListener(this));

        titleView = (TextView) findViewById(R.id.title_txt);

        final Intent intent = getIntent();
        moreType = intent.getIntExtra(EXTRA_MORE_TYPE, TYPE_FIRST);
        // The header title is taken as given from the "titleName" extra rather than looked up from
        // the section number.
        String title = intent.getStringExtra("titleName");
        titleView.setText(title);

        bookListView = (ARecyclerView) findViewById(R.id.book_list);
        adapter = new RecommendAdapter(this);

        bookListView.init(this).setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener<RecommendMoreDetialBean, RecommendAdapter.RecommendViewHolder>() {
            @Override
            public void onItemClick(int position, RecommendMoreDetialBean bean, int viewType, RecommendAdapter.RecommendViewHolder holder) {
                super.onItemClick(position, bean, viewType, holder);

                // Row data is converted first because both detail screens take a
                // CartoonBookDetailInfo. View type 0 opens the book detail screen, and any other
                // value opens openTiaomanDetail.
                CartoonBookDetailInfo detailInfo =toBookDetailInfo(bean);
                if (detailInfo.getView_type() == 0) {
                    CartoonHelper.openBookDetail(RecommendMoreActivity.this, detailInfo.getId(), detailInfo);
                } else {
                    CartoonHelper.openTiaomanDetail(RecommendMoreActivity.this, detailInfo.getId(), detailInfo);
                }
            }
        });

        bookListView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Load-more proceeds only after a nonzero page has been reported and while no
                // request is pending; otherwise the spinner is stopped at once so it does not stay
                // visible. Example: after onLoaded reports page 2, requestPage becomes 2 and
                // loadBooks(moreType, 2) runs.
                if(!isFirstPage() && !loading)
                {
                    requestPage = loadedPage;
                    loadBooks(moreType, requestPage);
                }else{
                    bookListView.setLoadMoreFreshing(false);
                }
            }
        });
        bookListView.enableLoadMore();

        // Initial request for page 0, since requestPage is still 0 here; load-more is allowed only
        // after an onLoaded call reports a nonzero page.
        loadBooks(moreType, requestPage);
    }

    /**
     * Copies the row's fields into a new CartoonBookDetailInfo for the detail screens. Some names
     * change on the way: bookid becomes id, views becomes hit and status_bz becomes state.
     */
    public CartoonBookDetailInfo toBookDetailInfo(RecommendMoreDetialBean recommendMoreDetialBean)
    {
        CartoonBookDetailInfo detailInfo = new CartoonBookDetailInfo();
        detailInfo.setId(recommendMoreDetialBean.getBookid());
        detailInfo.setAuthor(recommendMoreDetialBean.getAuthor());
        detailInfo.setView_type(recommendMoreDetialBean.getView_type());
        detailInfo.setDecription(recommendMoreDetialBean.getDescription());
        detailInfo.setUpdateChapterName(recommendMoreDetialBean.getUpdate_chapter_name());
        detailInfo.setTitle(recommendMoreDetialBean.getTitle());
        detailInfo.setThumb(recommendMoreDetialBean.getThumb());
        detailInfo.setState(recommendMoreDetialBean.getStatus_bz());
        detailInfo.setHit(recommendMoreDetialBean.getViews());
        detailInfo.setGxType(recommendMoreDetialBean.getGx_type());
        detailInfo.setCatid(recommendMoreDetialBean.getCatid());
        detailInfo.setView_type(recommendMoreDetialBean.getView_type());
        return  detailInfo;
    }


    /**
     * True until some onLoaded call reports a nonzero page.
     */
    private boolean isFirstPage() {
        return loadedPage == 0;
    }

    /**
     * Scans RecommendFragment.homeItems in order and returns the name of the first item whose type
     * equals the argument, or an empty string when none matches.
     */
    private String getTypeTitle(int type) {
        for (OptionItem item : RecommendFragment.homeItems) {
            if (item.getType() == type) {
                return item.getName();
            }
        }
        return "";
    }

    /**
     * Builds one BookListLoader2 from catid and starts it. The loader gets the user id from
     * AppContext, the requested page, a fixed number per section and Integer.MAX_VALUE; for
     * example, catid 21 maps to 24 and 32 maps to 32. A catid matching no branch starts no
     * request, so the list stays empty.
     */
    protected void loadBooks(int catid,int currentPage) {
        AppContext context = AppUtils.getAppContext(this);
        int userId = context.getUserId();

        if (catid == TYPE_FIRST) {
            BookListLoader2 loader = new BookListLoader2(
                    context, userId, currentPage, 19, Integer.MAX_VALUE, new BookListLoader2.LoadListener() {

                @Override
                public void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total) {
                    // Page 0 replaces the whole list, but a null or empty first page keeps
                    // whatever is already shown; later pages append any non-null list.
                    if (page == 0) {
                        if (beans != null && beans.size() != 0) {
                            adapter.setItems(beans);
                        }
                    } else {
                        if (beans != null) {
                            adapter.addItems(beans);
                        }
                    }
                    // Recording the reported page is what sets the page that the next onLoadMore
                    // requests.
                    loadedPage = page;

                    // On page 0 the load-more spinner is stopped here, because onLoadMore will not
                    // advance while loadedPage is 0.
                    if(loadedPage == 0)
                    {
                        bookListView.setLoadMoreFreshing(false);
                    }

                }

                @Override
                public void onComplete() {
                    loading = false;
                }
            });
            // Set before load() so that a load-more arriving while this request is pending is
            // refused; onComplete clears it.
            loading = true;
            loader.load();
        }else if (catid == 21) {
            BookListLoader2 loader = new BookListLoader2(
                    context, userId, currentPage, 24, Integer.MAX_VALUE, new BookListLoader2.LoadListener() {

                @Override
                public void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total) {
                    if (page == 0) {
                        if (beans != null && beans.size() != 0) {
                            adapter.setItems(beans);
                        }
                    } else {
                        if (beans != null) {
                            adapter.addItems(beans);
                        }
                    }
                    loadedPage = page;

                    if(loadedPage == 0)
                    {
                        bookListView.setLoadMoreFreshing(false);
                    }

                }

                @Override
                public void onComplete() {
                }
            });

            loader.load();
        }else if (catid == 22) {
            BookListLoader2 loader = new BookListLoader2(
                    context, userId, currentPage, 25, Integer.MAX_VALUE, new BookListLoader2.LoadListener() {

                @Override
                public void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total) {
                    if (page == 0) {
                        if (beans != null && beans.size() != 0) {
                            adapter.setItems(beans);
                        }
                    } else {
                        if (beans != null) {
                            adapter.addItems(beans);
                        }
                    }
                    loadedPage = page;

                    if(loadedPage == 0)
                    {
                        bookListView.setLoadMoreFreshing(false);
                    }

                }

                @Override
                public void onComplete() {
                }
            });

            loader.load();
        }else if (catid == 23) {
            BookListLoader2 loader = new BookListLoader2(
                    context, userId, currentPage, 26, Integer.MAX_VALUE, new BookListLoader2.LoadListener() {

                @Override
                public void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total) {
                    if (page == 0) {
                        if (beans != null && beans.size() != 0) {
                            adapter.setItems(beans);
                        }
                    } else {
                        if (beans != null) {
                            adapter.addItems(beans);
                        }
                    }
                    loadedPage = page;

                    if(loadedPage == 0)
                    {
                        bookListView.setLoadMoreFreshing(false);
                    }

                }

                @Override
                public void onComplete() {
                }
            });

            loader.load();
        }
        else if (catid == 27) {
            BookListLoader2 loader = new BookListLoader2(
                    context, userId, currentPage, 29, Integer.MAX_VALUE, new BookListLoader2.LoadListener() {

                @Override
                public void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total) {
                    if (page == 0) {
                        if (beans != null && beans.size() != 0) {
                            adapter.setItems(beans);
                        }
                    } else {
                        if (beans != null) {
                            adapter.addItems(beans);
                        }
                    }
                    loadedPage = page;

                    if(loadedPage == 0)
                    {
                        bookListView.setLoadMoreFreshing(false);
                    }

                }

                @Override
                public void onComplete() {
                }
            });

            loader.load();
        }
        else if (catid == 28) {
            BookListLoader2 loader = new BookListLoader2(
                    context, userId, currentPage, 30, Integer.MAX_VALUE, new BookListLoader2.LoadListener() {

                @Override
                public void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total) {
                    if (page == 0) {
                        if (beans != null && beans.size() != 0) {
                            adapter.setItems(beans);
                        }
                    } else {
                        if (beans != null) {
                            adapter.addItems(beans);
                        }
                    }
                    loadedPage = page;

                    if(loadedPage == 0)
                    {
                        bookListView.setLoadMoreFreshing(false);
                    }

                }

                @Override
                public void onComplete() {
                }
            });

            loader.load();
        }
        else if (catid == 32) {
            BookListLoader2 loader = new BookListLoader2(
                    context, userId, currentPage, 32, Integer.MAX_VALUE, new BookListLoader2.LoadListener() {

                @Override
                public void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total) {
                    if (page == 0) {
                        if (beans != null && beans.size() != 0) {
                            adapter.setItems(beans);
                        }
                    } else {
                        if (beans != null) {
                            adapter.addItems(beans);
                        }
                    }
                    loadedPage = page;

                    if(loadedPage == 0)
                    {
                        bookListView.setLoadMoreFreshing(false);
                    }
                    //显示“已全部加载”
                    else
                    {
                        // In this branch, any nonzero reported page marks the list as finished.
                        bookListView.setOnLoadFinish(true);
                    }
                }

                @Override
                public void onComplete() {
                }
            });

            loader.load();
        }

    }
}
