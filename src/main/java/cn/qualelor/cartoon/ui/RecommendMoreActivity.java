/*
 * Shows a scrolling list of books for the category given by the "more_type" extra, under the title
 * passed as "titleName". loadData picks a loader by type. Types 0, 1 and 9 are paged by cursor:
 * each reply stores its next cursor in pageCursor, and the scroll listener asks for that page once
 * the bottom row shows. Types 21, 22, 23, 27, 28 and 32 load one list that replaces the current
 * one. items backs listAdapter, so every change to it is followed by notifyDataSetChanged, and the
 * loading flag keeps paged requests from overlapping.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.loader.RecommendPageLoader;
import cn.qualelor.cartoon.loader.RankListLoader;
import cn.qualelor.cartoon.loader.RecommendListLoader;
import cn.qualelor.cartoon.loader.RecommendCursorLoader;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.ComicItem;
import cn.qualelor.cartoon.model.TypeTitle;

import java.util.ArrayList;
import java.util.List;

public class RecommendMoreActivity extends BaseActivity {
    public static final String EXTRA_MORE_TYPE = "more_type";
    /**
     * Backing list shared with listAdapter. It is changed only inside loader callbacks, and each
     * change is followed by notifyDataSetChanged.
     */
    private List<BookInfo> items = new ArrayList<BookInfo>();
    protected View backView;
    private TextView titleText;
    private ListView bookList;
    private BookListAdapter listAdapter;
    protected int moreType;
    /**
     * Cursor of the page last asked for. It starts at 0, so the first request uses cursor 0, and
     * that reply then clears items before adding to it.
     */
    private int page;
    /**
     * Next cursor returned by the last paged reply. A value of 0 means there are no more pages,
     * and it is also 0 before any reply has come in.
     */
    private int pageCursor;
    /**
     * Set just before a paged loader runs and cleared by its finish or failure callbacks. While it
     * is set, scroll events cannot start a second request.
     */
    private boolean loading;
    /**
     * Of these constants, only TYPE_DEFAULT, TYPE_SECOND and TYPE_NINTH are compared in this
     * class, and those are the paged types.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SECOND = 1;
    public static final int TYPE_FOURTH = 3;
    public static final int TYPE_FIFTH = 4;
    public static final int TYPE_SIXTH = 5;

    public static final int TYPE_NINTH = 9;

    public static final int TYPE_THIRD = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("RecommendMoreActivity");
        setContentView(R.layout.recommend_list_more);
        backView = findViewById(R.id.back_layout);
        backView.setOnClickListener(AppUtils.getBackListener(this));

        titleText = (TextView) findViewById(R.id.title_txt);
        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing, which gives the cursor-paged list.
        moreType = intent.getIntExtra(EXTRA_MORE_TYPE, 0);
        String title = intent.getStringExtra("titleName");
        titleText.setText(title);
        bookList = (ListView) findViewById(R.id.book_list);
        listAdapter = new BookListAdapter(this, items, moreType, moreType);
        listAdapter.setSourceType(28);
        bookList.setAdapter(listAdapter);
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes items directly because no header views are added to this
                // ListView. A view_type of 0 opens the book through openBook, and any other value
                // goes through openBookWithViewType.
                BookInfo mBookInfo = items.get(position);
                if (mBookInfo.getView_type() == 0) {
                    BookNavigator.openBook(RecommendMoreActivity.this, items
                            .get(position).getId(), mBookInfo);
                } else {
                    BookNavigator.openBookWithViewType(RecommendMoreActivity.this, items.get(
                            position).getId(), mBookInfo);
                }
            }
        });
        bookList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // paged types load the next page once the bottom is reached
                if (moreType == TYPE_SECOND || moreType == TYPE_NINTH
                        || moreType == TYPE_DEFAULT) {
                    // lastItem is one past the last visible row. Example: first 10 and visible 5
                    // give 15, and with total 15 the bottom is reached. With an empty list, 0 >= 0
                    // also passes, but isEnd() is true at that point, so nothing loads.
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem >= totalItemCount) {
                        Log.d("search", "on bottom");
                        // onScroll fires again and again while the bottom row stays visible, so
                        // both checks are needed to stop repeated or past-the-end requests.
                        if (!isEnd() && !loading) {
                            // Moves page to the cursor the server returned before making the
                            // request.
                            page = pageCursor;
                            loadData(moreType, page, true);
                        }
                    }
                }
            }
        });
        loadData(moreType, page, true);
    }

    private boolean isEnd() {
        // A zero cursor counts as the end, which also blocks scroll loading until the first reply
        // gives a nonzero cursor.
        return pageCursor == 0 ? true : false;
    }

    /**
     * Linear search of TypeTitleConfig.typeTitles. Returns the first matching title, or "" when no
     * entry has the type.
     */
    private String getTitleForType(int type) {
        for (TypeTitle mTypeTitle : TypeTitleConfig.typeTitles) {
            if (mTypeTitle.getType() == type) {
                return mTypeTitle.getTitle();
            }
        }
        return "";
    }

    /**
     * Dispatches on type. A type not matched by any branch sends no request and leaves the list
     * empty. No branch reads the append argument.
     */
    protected void loadData(int type, int pageIndex, boolean append) {
        final AppContext mAppContext = AppUtils.getAppContext(this);
        int uid = mAppContext.getLoginUid();
        if (type == 0) {
            // Passes pageIndex as the cursor along with fixed numeric arguments.
            RecommendCursorLoader mCursorLoader = new RecommendCursorLoader(
                    mAppContext, uid, pageIndex, 19,
                    Integer.MAX_VALUE,
                    new RecommendCursorLoader.Callback() {

                        @Override
                        public void onFinished() {
                            loading = false;
                        }

                        @Override
                        public void onLoaded(List<BookInfo> cartoonList,
                                      int cursorId, int nextCursorId, int hasNext,
                                      int currentItems) {
                            // A reply for cursor 0 is the first page, so it replaces the list
                            // instead of appending. Restarting from 0 therefore cannot duplicate
                            // rows.
                            if (cursorId == 0) {
                                items.clear();
                            }
                            items.addAll(cartoonList);
                            pageCursor = nextCursorId;
                            listAdapter.notifyDataSetChanged();
                        }
                    });
            // Set before execute so that scroll events during the request are ignored. For this
            // type it is cleared only in onFinished.
            loading = true;
            mCursorLoader.execute();
        } else if (type == 21) {
            // The single-list types do not touch loading or pageCursor, and each reply replaces
            // the whole list. These branches differ only in the second numeric argument passed to
            // RecommendListLoader.
            new RecommendListLoader(mAppContext, uid,
                    24,
                    Integer.MAX_VALUE,
                    new RecommendListLoader.Callback() {

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onLoaded(List<BookInfo> sItems, int type,
                                               int session) {
                            items.clear();
                            items.addAll(sItems);
                            listAdapter.notifyDataSetChanged();

                        }
                    }).execute();
        } else if (type == 22) {
            new RecommendListLoader(mAppContext, uid,
                    25,
                    Integer.MAX_VALUE,
                    new RecommendListLoader.Callback() {

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onLoaded(List<BookInfo> sItems, int type,
                                               int session) {
                            items.clear();
                            items.addAll(sItems);
                            listAdapter.notifyDataSetChanged();

                        }
                    }).execute();
        } else if (type == 23) {
            new RecommendListLoader(mAppContext, uid,
                    26,
                    Integer.MAX_VALUE,
                    new RecommendListLoader.Callback() {

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onLoaded(List<BookInfo> sItems, int type,
                                               int session) {
                            items.clear();
                            items.addAll(sItems);
                            listAdapter.notifyDataSetChanged();

                        }
                    }).execute();
        } else if (type == 27) {
            new RecommendListLoader(mAppContext, uid,
                    29,
                    Integer.MAX_VALUE,
                    new RecommendListLoader.Callback() {

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onLoaded(List<BookInfo> sItems, int type,
                                               int session) {
                            items.clear();
                            items.addAll(sItems);
                            listAdapter.notifyDataSetChanged();

                        }
                    }).execute();
        } else if (type == 28) {
            new RecommendListLoader(mAppContext, uid,
                    30,
                    Integer.MAX_VALUE,
                    new RecommendListLoader.Callback() {

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onLoaded(List<BookInfo> sItems, int type,
                                               int session) {
                            items.clear();
                            items.addAll(sItems);
                            listAdapter.notifyDataSetChanged();

                        }
                    }).execute();
        } else if (type == TYPE_SECOND) {
            // Same cursor handling as type 0, with loading cleared in onFinished.
            RecommendPageLoader mPageLoader = new RecommendPageLoader(mAppContext, uid, pageIndex, Integer.MAX_VALUE, true, new RecommendPageLoader.Callback() {

                @Override
                public void onFinished() {
                    loading = false;
                }

                @Override
                public void onLoaded(int pageType, int cursorId, int nextCursorId, List<BookInfo> cartoonList) {
                    if (cursorId == 0) {
                        items.clear();
                    }
                    items.addAll(cartoonList);
                    pageCursor = nextCursorId;
                    listAdapter.notifyDataSetChanged();

                }
            });
            loading = true;
            mPageLoader.execute();
        } else if (type == TYPE_NINTH) {
            // loading is cleared on success, failure and error alike. On failure pageCursor is
            // left unchanged, so scrolling to the bottom again retries the same page.
            RankListLoader mRankLoader = new RankListLoader(mAppContext, 0, 0, pageIndex, true, new RankListLoader.RankLoadListener() {
                @Override
                public void onFailed(Message msg, int pType, int childType, int cursorId, boolean noMore) {
                    loading = false;
                }

                @Override
                public void onLoaded(List<ComicItem> shows, int pType, int childType, int cursorId, int nextCursorId, boolean noMore) {
                    if (cursorId == 0) {
                        items.clear();
                    }
                    items.addAll(shows);
                    pageCursor = nextCursorId;
                    listAdapter.notifyDataSetChanged();
                    loading = false;
                }

                @Override
                public void onError(Message msg, int pType, int childType, int cursorId, boolean noMore) {
                    loading = false;
                }
            }, false, uid);
            loading = true;
            mRankLoader.execute();
        } else if (type == 32) {
            // The branch for type 32 passes 32 itself as the loader argument.
            new RecommendListLoader(mAppContext, uid, 32, Integer.MAX_VALUE, new RecommendListLoader.Callback() {

                @Override
                public void onFinished() {

                }

                @Override
                public void onLoaded(List<BookInfo> sItems, int type,
                                       int session) {
                    items.clear();
                    items.addAll(sItems);
                    listAdapter.notifyDataSetChanged();

                }
            }).execute();
        }
    }
}
