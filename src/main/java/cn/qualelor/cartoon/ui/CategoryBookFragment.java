/*
 * Shows a paged list of books for one category and sort order, with load-more paging and a
 * no-results panel. setSearchParams must supply the query before onActivityCreated starts the
 * first loadBooks. Each BookListRequest reports back through its callback, which replaces or
 * appends adapter data, stores the server's next offset and sets the list's load-more state.
 * nextOffset and loadingMore are shared between the load-more listener and those callbacks, and a
 * next offset of 0 means there are no more pages.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter3;
import cn.qualelor.cartoon.adapter.HighScoreAdapter;
import cn.qualelor.cartoon.adapter.HitCountAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.BookListRequest;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.arecyclerview.ARecyclerView;
import com.arecyclerview.OnItemClickListener;

import java.util.List;

public class CategoryBookFragment extends BaseFragment {
    ImageView refreshView;
    TextView emptyResultText;
    LinearLayout emptyResultLayout;

    private int categoryId;
    private int sortType;
    private int countPerPage;
    private String keyword;
	private HitCountAdapter bookAdapter;
    private BookListAdapter3 bookAdapter3;
    private LoadingDialog loadingDialog;

    ARecyclerView bookList;
    /**
     * Offset sent with the next page request. It is 0 before the first load and again once a
     * response reports no further pages.
     */
    private int nextOffset = 0;
    /**
     * True while a request is in flight, so the load-more listener does not start a second one.
     * The request's start, finish and error callbacks clear it.
     */
    private boolean loadingMore = false;

    /**
     * Cooldown gate, used only by loadIfVisible.
     */
    private PublishCooldown loadChecker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("BaseCategroyFragment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base_category_search, container, false);
        emptyResultLayout = (LinearLayout) v.findViewById(R.id.nosearch_result_layout);
        refreshView = (ImageView) v.findViewById(R.id.recommendRefresh);
        emptyResultText = (TextView) v.findViewById(R.id.nosearch_result_txt);
        bookList = (ARecyclerView) v.findViewById(R.id.book_list);
        setupList();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load. It runs with the values setSearchParams stored, or with int defaults of 0
        // and a null keyword if that was never called.
        loadBooks(true);
    }

    private void setupList() {
        bookAdapter =new HitCountAdapter(getContext(), 0);
        bookList.init(getContext()).setAdapter(bookAdapter);

        loadingDialog = new LoadingDialog(getContext(), true);
        bookList.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Paging continues only after a response set a non-zero next offset; with 0 the
				// load-more spinner is simply stopped.
				if(nextOffset != 0){
					if (!loadingMore) {
						loadBooks(false);
					}
				}else{
					bookList.setLoadMoreFreshing(false);
				}
            }
        });
        bookList.enableLoadMore();
        bookAdapter.setOnItemClickListener(new OnItemClickListener<CartoonBookDetailInfo, HighScoreAdapter.HighScoreViewHolder>() {
            @Override
            public void onItemClick(int position, CartoonBookDetailInfo item, HighScoreAdapter.HighScoreViewHolder viewHolder) {
                super.onItemClick(position, item, viewHolder);
                // View type 0 opens the regular book detail entry; any other value opens the
                // alternate detail screen.
                if (item.getView_type() == 0) {
                    CartoonHelper.openBookDetailEntry(getContext(), item.getId(), false, item);
                } else {
                    CartoonHelper.startTiaomanDetail(getContext(), item.getId(), false, item);
                }
            }
        });

        loadChecker = new PublishCooldown();
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
    protected void loadBooks(final boolean isFirstLoad) {
		bookAdapter.setSortMode(countPerPage);
        // The request carries the current nextOffset, so a first load starts from offset 0 only if
        // nothing has paged yet. categoryId is passed as the last argument.
        BookListRequest shelfRequest = new BookListRequest(getContext(), sortType, countPerPage, nextOffset, isFirstLoad, new BookListRequest.BookListCallback() {
            @Override
            public void onSuccess(List<CartoonBookDetailInfo> list, int type, int sub_type, int offset, int nxt_offset,  boolean isFirstLoad) {
                // Data is replaced only on a first load at offset 0; every other response is
                // appended. Example: the first page at offset 0 replaces the list and returns a
                // next offset of 20. The following load-more sends offset 20 and its rows are
                // appended, and a later response with a next offset of 0 ends paging.
                if (offset == 0 && isFirstLoad) {
                    loadingMore = false;
                    bookAdapter.setData(list);
                } else {
                    bookAdapter.appendData(list);
                }
				updateEmptyView(bookAdapter.getList());
				nextOffset = nxt_offset;
				if(nextOffset == 0){
					bookList.setLoadMoreFreshing(false);
				}else{
					bookList.setOnLoadFinish(true);
				}
            }

            @Override
            public void onError() {
                loadingMore = false;
                // Keeps the list visible after a failed page if rows already exist; with no rows
                // the no-results panel is shown.
                if (bookAdapter != null && bookAdapter.getList() != null && bookAdapter.getList().size() >      0) {
                    updateEmptyView(bookAdapter.getList());
                } else {
                    updateEmptyView(null);
                }
                if (isFirstLoad) {
                }
            }

            @Override
            public void onStart() {
                loadingMore = false;
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            }

            @Override
            public void onFinish() {
                loadingMore = false;
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        }, categoryId);
		shelfRequest.start();
        // Marks the request as in flight; the request's callbacks clear this flag again.
        loadingMore = true;
    }

    protected void loadIfVisible() {
        if (loadingMore) return;
        // Returns early while a request runs or while the cooldown has not passed; markNow then
        // restarts the cooldown.
        if (!loadChecker.canProceed(mBaseAc, false)) return;
        loadChecker.markNow();
        if (AppUtils.getUser(mBaseAc) != null) {
            loadingMore = true;
        }
    }

    private void updateEmptyView(List<CartoonBookDetailInfo> list) {
		// Both a null and an empty list show the no-results panel. Its text quotes the keyword, or
		// a fixed placeholder when the keyword is empty.
		if (list == null || list.isEmpty()) {
			if(emptyResultLayout != null){
				emptyResultLayout.setVisibility(View.VISIBLE);
				String hint = "没有找到跟“" + (StringUtils.isEmpty(keyword)?"啦啦啦":keyword) + "”相关的内容";
				emptyResultText.setText(hint);
			}

		} else {
			if(emptyResultLayout != null)
			emptyResultLayout.setVisibility(View.GONE);
		}
    }

    /**
     * Must be called before the fragment's activity is created, because onActivityCreated starts
     * the first load with these values.
     */
    public void setSearchParams(int categoryId, int sortType, int countPerPage, String keyword) {
        this.categoryId = categoryId;
        this.sortType = sortType;
        this.countPerPage = countPerPage;
        this.keyword = keyword;
    }
}
