/*
 * Shows a topic page with an optional banner image, an optional description and a list of books
 * that grows page by page. The topic type and title come from the intent. The first page is
 * requested in onCreate when the network is connected, and more pages are requested each time the
 * scroll view reports reaching the bottom. The loading flag allows only one request at a time, and
 * each reply's page value becomes nextPage for the next request. Tapping a book opens one of two
 * detail screens, chosen by its view type.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter3;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BookDetailRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.ScrollViewSlide;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class TopicInfoActivity extends BaseActivity {

	public final static String EXTRA_TOPIC_TITLE = "topic_title";
	public final static String EXTRA_TOPIC_TITLE_NAME = "topic_title_name";

	protected int topicType;
	protected String titleName;

	protected View imgLayout;
	protected SimpleDraweeView topicImage;
	protected View txtLayout;
	protected TextView topicText;
	protected ListView bookList;
	protected BookListAdapter3 adapter;

	protected int nextPage;
	boolean loading;

	/**
	 * Shared with the adapter. Pages are only ever appended and nothing clears it, so list
	 * positions map directly to entries here.
	 */
	protected List<CartoonBookDetailInfo> books = new ArrayList<CartoonBookDetailInfo>();

	protected ScrollViewSlide scrollView;

	AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.topic_info);

		Intent intent = getIntent();
		// When the extra is missing the type defaults to 2, which getTitleResId maps to the
		// hot-topic string.
		topicType = intent.getIntExtra(EXTRA_TOPIC_TITLE, 2);
		titleName = intent.getStringExtra(EXTRA_TOPIC_TITLE_NAME);

		findViewById(R.id.back_layout).setOnClickListener(
				AppUtils.createBackListener(this));

		((TextView) findViewById(R.id.title_txt))
				.setText(titleName == null ? "专题" : titleName);

		imgLayout = findViewById(R.id.img_layout);
		topicImage = (SimpleDraweeView) findViewById(R.id.topic_img);
		txtLayout = findViewById(R.id.txt_layout);
		topicText = (TextView) findViewById(R.id.topic_txt);

		bookList = (ListView) findViewById(R.id.book_list);
		adapter = new BookListAdapter3(this, books, 0);
		bookList.setAdapter(adapter);

		// A view type of 0 opens openBookDetail, and any other value opens openTiaomanDetail. Both
		// get the book's id and the book itself.
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final CartoonBookDetailInfo info = books.get(position);
				if (info.getView_type() == 0) {
					CartoonHelper.openBookDetail(TopicInfoActivity.this,
							books.get(position).getId(), info);
				} else {
					CartoonHelper.openTiaomanDetail(TopicInfoActivity.this,
							books.get(position).getId(), info);
				}
			}
		});

		scrollView = (ScrollViewSlide) findViewById(R.id.scroll_view);

		scrollView.setOnScrollViewSlideListener(new ScrollViewSlide.ScrollViewSlideListener() {

			@Override
			public void scrollStop(int index) {
			}

			@Override
			public void scrollBottom() {
				// Bottom-of-scroll events that arrive while a request is running are dropped.
				if (!loading) {
					loadPage(nextPage);
				}
			}

		});

		appContext = (AppContext) getApplicationContext();
		if (appContext.isNetworkConnected()) {
			loadPage(0);
		} else {
			appContext.checkNetworkAndTip();
		}
	}

	/**
	 * Types 3 to 8 map to topic_1 through topic_6 in order. Type 2 and any other value map to
	 * hot_topic.
	 */
	protected int getTitleResId() {
		switch (topicType) {
		case 3:
			return R.string.topic_1;
		case 4:
			return R.string.topic_2;
		case 5:
			return R.string.topic_3;
		case 6:
			return R.string.topic_4;
		case 7:
			return R.string.topic_5;
		case 8:
			return R.string.topic_6;
		case 2:
		default:
			return R.string.hot_topic;
		}
	}

	/**
	 * The request is built with the current nextPage field. loading is set right after start() and
	 * cleared in onError or onDetailLoaded, and the repeated check here lets callers skip their
	 * own guard.
	 */
	protected void loadPage(int page) {
		if (!loading) {
			final AppContext appContext = AppUtils.getAppContext(this);
			new BookDetailRequest(this,
					appContext.getUserId(),
					topicType,
					nextPage,
					new BookDetailRequest.BookDetailCallback() {

						@Override
						public void onStart() {

						}

						@Override
						public void onError() {
							loading = false;
						}

						@Override
						public void onDetailLoaded(String topicAdsUrl,
								String topicDescription,
								List<CartoonBookDetailInfo> pageBooks,
								int resultCode, int page) {
							// The banner and description are updated only for result code 0. Books
							// from the reply are appended whatever the code is.
							if (resultCode == 0) {
								if (topicAdsUrl != null
										&& !topicAdsUrl.isEmpty()) {
									imgLayout.setVisibility(View.VISIBLE);
									Uri uri = Uri.parse(topicAdsUrl);
									topicImage.setImageURI(uri);
								} else {
									imgLayout.setVisibility(View.GONE);
								}

								if (topicDescription != null
										&& !topicDescription.isEmpty()) {
									txtLayout.setVisibility(View.VISIBLE);
									topicText.setText(topicDescription);
								} else {
									txtLayout.setVisibility(View.GONE);
								}
							}

							if (pageBooks != null) {
								books.addAll(pageBooks);
								adapter.notifyDataSetChanged();
							}
							// The page reported by the callback is stored as it is and used by the
							// next bottom-of-scroll load.
							nextPage = page;
							loading = false;
						}

					}).start();
			loading = true;
		}
	}

}
