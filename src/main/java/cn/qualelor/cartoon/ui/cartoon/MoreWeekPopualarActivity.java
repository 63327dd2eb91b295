/*
 * Shows a list of cartoon books whose source is chosen by the integer extra EXTRA_MORE_TYPE, under
 * a title taken from the titleName extra. loadBooks picks a loader by that type. Both loaders'
 * callbacks write into the shared bookItems list behind the adapter, replacing it when the
 * response is for page 0 and appending otherwise. The loading flag and nextPage, both set by those
 * callbacks, gate the scroll listener that requests the next page.
 */
package cn.qualelor.cartoon.ui.cartoon;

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
import cn.qualelor.cartoon.adapter.BookListAdapter3;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BookListLoader;
import cn.qualelor.cartoon.request.WeekPopularLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多书籍列表
 */
public class MoreWeekPopualarActivity extends BaseActivity {

	public final static String EXTRA_MORE_TYPE = "more_type";
	private int moreType;
	private View backLayout;
	private TextView titleView;
	private ListView bookList;
	private BookListAdapter3 adapter;
	
	private List<CartoonBookDetailInfo> bookItems 
		= new ArrayList<CartoonBookDetailInfo>();
	
	
	/**
	 * Set before each request and cleared by the loader callbacks; it stops onScroll, which fires
	 * repeatedly while at the bottom, from starting overlapping requests.
	 */
	private boolean loading = false;
	/**
	 * Both start at 0, and nextPage stays 0 until a response supplies one, so no further page is
	 * requested before the first load returns.
	 */
	private int currentPage;
	private int nextPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rcommend_more_week_popular);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackClickListener(this));
		titleView = (TextView) findViewById(R.id.title_txt);
		Intent intent = getIntent();
		moreType = intent.getIntExtra(EXTRA_MORE_TYPE, 0);
		
		String titleName = intent.getStringExtra("titleName");
		titleView.setText(titleName);
		bookList = (ListView) findViewById(R.id.book_list);
		adapter = new BookListAdapter3(this,bookItems,moreType,moreType);
		adapter.setFromType(28);
		bookList.setAdapter(adapter);
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// A view_type of 0 opens the standard detail screen. Any other value opens
				// openTiaomanDetail.
				CartoonBookDetailInfo info = bookItems.get(position);
				
				   if(info.getView_type()==0){
					   CartoonHelper.openBookDetail(MoreWeekPopualarActivity.this,bookItems.get(position).getId(),info);
		         }else{
		        	 CartoonHelper.openTiaomanDetail(MoreWeekPopualarActivity.this,bookItems.get(position).getId(),info);
		         }
			}
		});
		
		
		bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 只有类型 1 和 9 支持滚动到底部加载下一页
				if(moreType == 1
				  ||moreType == 9){
					// True once the last visible row is the last item. Example: with rows 10 to 19
					// visible out of 20, 10 + 10 >= 20.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						Log.d("search", "on bottom");
						if (!hasNoMorePages() && !loading) {
							currentPage = nextPage;
							loadBooks(moreType, currentPage, true);
						}
					}
				}
			}
		});
		
		// Only types 1 and 9 have a branch in loadBooks; any other type leaves the list empty.
		loadBooks(moreType, currentPage, true);
	}
	
	
	
	/**
	 * Type 1 uses WeekPopularLoader, which clears loading in onComplete; type 9 uses
	 * BookListLoader, whose success, failure and error callbacks each clear it.
	 */
	public void loadBooks(int listType, int destPage, boolean refresh) {
		AppContext appContext = AppUtils.getAppContext(this);
		int userId = appContext.getUserId();
		if(listType == 1){
			WeekPopularLoader loader 
				= new WeekPopularLoader(appContext,userId, 
						destPage, Integer.MAX_VALUE, true,
						new WeekPopularLoader.WeekPopularListener() {
	
							@Override
							public void onSuccess(int listType,
									int currentPage, int nextPage,
									List<CartoonBookDetailInfo> books) {
								// A response for page 0 replaces the list; later pages append, and
								// the returned nextPage is kept for the next scroll request.
								if(currentPage == 0){
									bookItems.clear();
								}
								
								bookItems.addAll(books);
								MoreWeekPopualarActivity.this.nextPage = nextPage;
								adapter.notifyDataSetChanged();
								
							}
					

							@Override
							public void onComplete() {
								loading = false;
							}
	
						});
				loading = true;
				loader.load();
		}else if(listType == 9){
			BookListLoader  loader
            = new BookListLoader(appContext,0,0,
            		destPage, true, new BookListLoader.PopularListener() {
					
					@Override
					public void onFailure(Message msg, int accessCode, int errorCode,
							int listType, boolean hasNoData) {
						loading = false;
					}
					
					@Override
					public void onError(Message msg, int accessCode, int errorCode,
							int listType, boolean hasNoData) {
						loading = false;
					}
					
					@Override
					public void onLoaded(List<CartoonBookDetailInfo> books, int listId,
							int listType, int currentPage, int nextPage,
							boolean hasNoData) {
						
						if (currentPage == 0) {
							bookItems.clear();
						}
						bookItems.addAll(books);
						MoreWeekPopualarActivity.this.nextPage = nextPage;
						adapter.notifyDataSetChanged();
						loading = false;
					}
				}
            , false ,userId);
            loading = true;
            loader.start();
		}
	}
	
	
	/**
	 * A nextPage of 0 marks the end. For example, page 0 returning nextPage 2 lets one more
	 * request for page 2 go out, and a reply of 0 from that request stops paging.
	 */
	private boolean hasNoMorePages() {
		return nextPage==0;
	}

}
