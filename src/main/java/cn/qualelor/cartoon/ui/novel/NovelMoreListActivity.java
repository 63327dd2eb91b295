/*
 * Shows a paged list of books from authorBooksUrl for the "bookid" passed in the intent, and opens
 * NovelNewDetailActivity for a tapped row. loadNovels sends the current start offset. Its success
 * callback appends the rows to novelList, which the adapter shares, and stores result.end as the
 * next offset. The loading flag is set after execute and cleared on every callback path, so
 * scroll-to-bottom cannot start overlapping requests.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.NovelOtherInfo;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.ScrollViewSlide;

import com.netlib.http.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class NovelMoreListActivity extends CollapsingToolbarActivity {
	@Bind(R.id.book_list)
	HugeListView book_list;
	@Bind(R.id.scroll_view)
	ScrollViewSlide scrollView;
	private String bookId ;
	private int isExcept;
	private NovelDetailAdapter adapter;
	protected List<NovelDetailInfo> novelList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("NovelMoreListActivity");
		setContentView(R.layout.activity_novel_more);
		ButterKnife.bind(this);
		initViews();
		loadNovels();
	}
	private void initViews() {
		bookId = getIntent().getStringExtra("bookid");
		isExcept = getIntent().getIntExtra("isexcept", 0);
		// isexcept only picks the title here; a missing extra reads as 0 and gives the first
		// title.
		if(isExcept == 0){
			setTitle("其他作品");
		}else {
			setTitle("他的小说");
		}
		novelList = new ArrayList();
		adapter = new NovelDetailAdapter(this, novelList);
		book_list.setAdapter(adapter);
		book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				Intent intent = new Intent(mThis, NovelNewDetailActivity.class);
				// Appending an empty string turns the id into a String extra, whatever getBookid
				// returns.
				intent.putExtra("bookid", novelList.get(pos).getBookid() + "");
				startActivity(intent);
			}
		});
		// load the next page when scrolled to the bottom
		scrollView.setOnScrollViewSlideListener(new ScrollViewSlide.ScrollViewSlideListener() {
			@Override
			public void scrollBottom() {
				// start stays 0 until a non-empty page arrives, so reaching the bottom before that
				// does nothing.
				if (start != 0 && !loading) {
					loadNovels();
				}
			}

			@Override
			public void scrollStop(int top) {

			}
		});
	}
	/**
	 * Offset sent with the next request: 0 for the first page, then replaced by result.end after
	 * each non-empty page.
	 */
	private int start = 0;
	boolean loading;
	protected void loadNovels() {
		if (loading) {
			return;
		}
		int userId = AppUtils.getAppContext(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, NovelOtherInfo.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object responseObj) {
						if (responseObj != null) {
							NovelOtherInfo result = (NovelOtherInfo) responseObj;
							// An empty page leaves novelList and start unchanged, so later bottom
							// scrolls resend the same offset.
							if (result.data == null || result.data.size() == 0) {
								loading = false;
								return;
							}
							// Only a first-page result clears the list, so loading again from 0
							// replaces rows instead of duplicating them.
							if (start == 0) {
								novelList.clear();
							}
							novelList.addAll(result.data);
							adapter.notifyDataSetChanged();
							start = result.end;

						}
						loading = false;

					}
				});
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse httpResponse) {
				loading=false;

			}
		});
		request.setUrl(ApiEndpoints.authorBooksUrl);
		request.putParam("bid",bookId);
		request.putParam("except",0);
		request.putParam("type",1);
		request.putParam("start",start);
		request.putParam("userid",userId);
		request.execute();
		// If a callback ran synchronously inside execute, this line would overwrite its reset and
		// leave loading true.
		loading = true;
	}
}
