/*
 * Shows one paged list of books for one of two list types, using an id passed in the launching
 * intent. onCreate reads the extras, builds a pull-to-refresh list inside a placeholder layout and
 * loads the first page. Pull-down reloads from cursor 0, and pull-up continues from the pageCursor
 * saved by the last non-empty page. loadBooks sends a request only for the two known types and a
 * positive id. requestBooks routes the task's callbacks to onBooksLoaded or onRequestFailed, which
 * update the shared bookList behind the adapter and close the matching refresh indicator.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter3;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BookListTask;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多，排行榜。
 */
public class MoreBookListActivity extends CollapsingToolbarActivity {

	public static final String EXTRA_TYPE = "more_type";

	public static final String EXTRA_ID = "more_extra_id";

	public static final String EXTRA_IS_EXCEPT = "is_except";

	public static final int TYPE_OTHER_WORKS = 0;

	public static final int TYPE_TA_CARTOONS = 1;

	private List<CartoonBookDetailInfo> bookList = new ArrayList<CartoonBookDetailInfo>();

	protected PullToRefreshListView listView;

	private BookListAdapter3 adapter;

	private AppContext appContext;

	private int listType;
	
	private int extraId;
	
	/**
	 * Stays true unless the intent supplies a value for one of the two known types, and is sent
	 * with every request.
	 */
	private boolean isExcept = true;
	
	/**
	 * Cursor for the next pull-up, taken from the index reported by the last page that returned
	 * books.
	 */
	private int pageCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("MoreBookListActivity");
		setContentView(R.layout.rank_list_more);
		appContext = AppUtils.getAppContext(this);

		findViewById(R.id.back_layout).setOnClickListener(AppUtils.createBackListener(this));

		Intent intent = getIntent();

		// A missing type defaults to 0, which is TYPE_OTHER_WORKS, so the id and isExcept extras
		// are still read; for any other type extraId stays 0 and loadBooks requests nothing.
		listType = intent.getIntExtra(EXTRA_TYPE, 0);
		if(listType == TYPE_OTHER_WORKS || listType == TYPE_TA_CARTOONS) {
			extraId = intent.getIntExtra(EXTRA_ID, 0);
			isExcept = intent.getBooleanExtra(EXTRA_IS_EXCEPT, true);
		}
		TextView titleText = (TextView) findViewById(R.id.title_txt);

		// Null for a type other than the two known ones.
		String title = getTitleForType(listType);
		setTitle("他的漫画");
		titleText.setText(title);

		LinearLayout parent = (LinearLayout) findViewById(R.id.place_layout_id);

		listView = new PullToRefreshListView(this);
		listView.setLastUpdateTime();
		parent.addView(listView);
		
		// Turns on loading at the end of the list, which calls onPullUpToRefresh below.
		listView.setScrollLoadEnabled(true);

		adapter = new BookListAdapter3(this, bookList, listType);

		ListView view = listView.getRefreshableView();
		view.setAdapter(adapter);
		view.setCacheColorHint(getResources().getColor(R.color.full_transparent));
		view.setSelector(R.drawable.sel_background);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position is used as a direct index into bookList, the same list the adapter
				// was built with.
				CartoonBookDetailInfo detail = bookList.get(position);
				// Only in the other-works list does opening an entry whose view_type is not 0
				// first finish any TiaomanNewDetailActivity held by ActivityStack.
				if (listType == TYPE_OTHER_WORKS) {
					if (detail.getView_type() != 0) {
						ActivityStack.getInstance().finishActivity(TiaomanNewDetailActivity.class);
					}
				}
				// view_type 0 opens the book detail entry, and any other value opens the tiaoman
				// detail screen.
				if (detail.getView_type() == 0) {
					CartoonHelper.openBookDetailEntry(MoreBookListActivity.this, detail.getId(), true, detail);
				} else {
					CartoonHelper.startTiaomanDetail(MoreBookListActivity.this, detail.getId(), true, detail);
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				// Always restarts at cursor 0 as a first page, so onBooksLoaded clears the old
				// rows before adding new ones.
				loadBooks(listType, 0, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				loadBooks(listType, pageCursor, false);
			}

		});
		loadBooks(listType, 0, true);
	}

	/**
	 * Maps the type to a string resource; resId stays 0 for other types, so the result is null.
	 */
	protected String getTitleForType(int type) {
		String title = null;
		int resId = 0;
		switch (type) {
			case TYPE_OTHER_WORKS:
				resId = R.string.other_works;
				break;
			case TYPE_TA_CARTOONS:
				resId = R.string.ta_cartoons;
				break;
			default:
				break;
		}
		if (resId != 0) {
			title = getResources().getString(resId);
		}
		return title;
	}

	protected void loadBooks(int type, int cursor, boolean isFirstPage) {
		switch (type) {
			case TYPE_OTHER_WORKS:
			case TYPE_TA_CARTOONS:
				if(extraId > 0) {
					requestBooks(extraId, cursor, isFirstPage);
				}
				break;
			default:
				break;
		}
	}

	protected void requestBooks(int id, int cursor, boolean isFirstPage) {
		// Each callback passes its isFirstPage flag through, so the result handlers know which
		// indicator to close; onComplete does nothing.
		BookListTask task = new BookListTask(this, appContext.getUserId(), id, isExcept, 1, cursor,
			new BookListTask.Listener() {
				@Override
				public void onSuccess(List<CartoonBookDetailInfo> bookList, int size, boolean hasMore, int pageCursor,
					int index, boolean unUsed, boolean isFirstPage) {
					onBooksLoaded(bookList, pageCursor, index, isFirstPage);
				}

				@Override
				public void onError(Message msg, int code, boolean isFirstPage) {
					onRequestFailed(msg, code, isFirstPage);
				}

				@Override
				public void onComplete() {
				}
			}, isFirstPage);
		task.start();
	}

	/**
	 * unUsed records whether the adapter must redraw: it is true when the list was cleared or new
	 * books were added. For example, an empty later page changes nothing and leaves pageCursor as
	 * it was, while an empty first page still clears and redraws the list.
	 */
	protected void onBooksLoaded(List<CartoonBookDetailInfo> bookList, int pageCursor, int index, boolean isFirstPage) {
		boolean unUsed = false;
		if(isFirstPage) {
			this.bookList.clear();
			listView.onPullDownRefreshComplete();
			unUsed = true;
		} else {
			listView.onPullUpRefreshComplete();
		}
		if(bookList != null) {
			if(!bookList.isEmpty()) {
				this.bookList.addAll(bookList);
				// The next cursor comes from the index argument, not the pageCursor argument.
				this.pageCursor = index;
				unUsed = true;
			}
		}
		if(unUsed) {
			adapter.notifyDataSetChanged();
		}
		// An end cursor of 0 means no further page: a pull-up from 0 would add the first page again.
		listView.setHasMoreData(index != 0);
	}
	
	/**
	 * A failure only closes the indicator; bookList and pageCursor keep their earlier values.
	 */
	protected void onRequestFailed(Message msg, int code, boolean isFirstPage) {
		if(isFirstPage) {
			listView.onPullDownRefreshComplete();
		} else {
			listView.onPullUpRefreshComplete();
		}
	}
}
