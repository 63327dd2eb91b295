/*
 * Shows a paged list of novels tied to the book id passed in the intent. loadNovels sends the book
 * id, the current offset and the login uid to the novel-other endpoint. Its callback appends each
 * non-empty page to the list the adapter draws from and stores the response's end as the next
 * offset. Reaching the bottom of the scroll view asks for the next page, and tapping a row opens
 * the detail screen for that novel. The loading flag is set once a request is sent and cleared in
 * every callback, so requests never overlap.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.NovelOtherInfo;
import cn.qualelor.cartoon.widget.HugeListView;
import cn.qualelor.cartoon.widget.ScrollViewSlide;

import java.util.ArrayList;
import java.util.List;
import com.netlib.http.core.HttpResponse;

/**
 * 
 * @类说明 其他书籍的作品列表
 */
public class NovelMoreListActivity extends BaseActivity {

	@Bind(R.id.book_list)
	HugeListView book_list;

	private String bookId;

	// 查看的类型 0,其他作品 1,TA的小说
	private int exceptType;

	private NovelDetailAdapter adapter;

	// 当前小说数据
	protected List<NovelDetailInfo> novels;

	@Bind(R.id.scroll_view)
	ScrollViewSlide scrollView;

	// 是否正在加载
	boolean loading;

	/**
	 * Offset of the next page. It stays 0 until a page arrives, so the scroll trigger does nothing
	 * until the first response sets a non-zero end; an end of 0 later stops scroll loads again.
	 */
	private int loadOffset = 0;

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
		TextView title = (TextView) findViewById(R.id.title_txt);

		bookId = getIntent().getStringExtra("bookid");
		// This value only chooses the title text: 0 gives the first title and any other value the
		// second one. The request below sends except as 0 either way.
		exceptType = getIntent().getIntExtra("isexcept", 0);

		if (exceptType == 0) {
			title.setText("其他作品");
		} else {
			title.setText("TA的小说");
		}

		novels = new ArrayList<NovelDetailInfo>();
		adapter = new NovelDetailAdapter(this, novels);
		book_list.setAdapter(adapter);

		book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				Intent intent = new Intent(NovelMoreListActivity.this.context,
						NovelDetailActivity.class);
				intent.putExtra("bookid", novels.get(index).getBookid() + "");
				NovelMoreListActivity.this.startActivity(intent);

			}

		});

		// 滚动事件

		scrollView.setOnScrollViewSlideListener(new ScrollViewSlide.OnScrollViewSlideListener() {
			@Override
			public void onScrollToBottom() {
				if (loadOffset != 0 && !loading) {

					loadNovels();
				}

			}

			@Override
			public void onScrollChanged(int x) {

			}
		});

	}

	@OnClick(R.id.back_layout)
	void back() {
		finish();
	}

	protected void loadNovels() {
		if (loading) {
			return;
		}

		int uid = AppUtils.getAppContext(this).getLoginUid();

		JsonRequest request = new JsonRequest(this, NovelOtherInfo.class,
				new JsonRequest.AdLoadCallback() {
					@Override
					public void onLoaded(Object bean) {
						if (bean != null) {

							NovelOtherInfo infoData = (NovelOtherInfo) bean;

							// 没有数据时直接返回
							if (infoData.data == null
									|| infoData.data.size() == 0) {
								// An empty or missing page changes nothing and keeps loadOffset,
								// so the next scroll to the bottom asks for the same offset again.
								loading = false;
								return;
							}

							// A page fetched at offset 0 replaces the list instead of extending
							// it.
							if (loadOffset == 0) {
								novels.clear();
							}

							novels.addAll(infoData.data);

							adapter.notifyDataSetChanged();

							// 接下来要加载的位置
							loadOffset = infoData.end;

						}
						loading = false;

					}
				});
		request.setFailCallback(new JsonRequest.AdFailCallback() {

			@Override
			public void onFail(HttpResponse response) {
				loading = false;
			}
		});

		request.setUrl(ApiUrls.NOVEL_OTHER_URL);
		request.addParam("bid", bookId);
		request.addParam("except", 0);
		request.addParam("type", 1);
		request.addParam("start", loadOffset);
		request.addParam("userid", uid);

		request.execute();

		loading = true;
	}

}
