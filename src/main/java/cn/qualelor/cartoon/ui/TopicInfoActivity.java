/*
 * Shows a topic page: a header image and description above a list of books, filled page by page
 * from TopicLoader. onCreate reads the topic type and title from the Intent, sends taps on a book
 * to BookNavigator, and asks for more books when the scroll view reaches its bottom. The loading
 * flag and the page field are shared by the scroll listener and the loader callbacks: loading
 * blocks overlapping requests, and page holds the page number the loader last reported. The first
 * load starts only if the user is already logged in.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.loader.TopicLoader;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.ScrollViewSlide;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class TopicInfoActivity extends BaseActivity {
	public static final String TOPIC_TITLE_KEY = "topic_title";
	public static final String TOPIC_TITLE_NAME_KEY = "topic_title_name";
	boolean loading;
	AppContext appContext;
	protected int topicType;
	protected ScrollViewSlide scrollView;
	protected View imgLayout;
	protected SimpleDraweeView topicImg;
	protected View txtLayout;
	protected TextView topicTxt;
	protected ListView bookList;
	protected List<BookInfo> topics = new ArrayList<BookInfo>();
	protected BookListAdapter adapter;
	protected int page;
	protected String topicTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_info);
		Intent intent = getIntent();
		// Without the extra the topic type is 2, which getTopicTitleRes maps to the default
		// hot_topic string.
		topicType = intent.getIntExtra(TOPIC_TITLE_KEY, 2);
		topicTitle = intent.getStringExtra(TOPIC_TITLE_NAME_KEY);
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
		((TextView) findViewById(R.id.title_txt)).setText(topicTitle == null ? "专题" : topicTitle);
		imgLayout = findViewById(R.id.img_layout);
		topicImg = (SimpleDraweeView) findViewById(R.id.topic_img);
		txtLayout = findViewById(R.id.txt_layout);
		topicTxt = (TextView) findViewById(R.id.topic_txt);
		bookList = (ListView) findViewById(R.id.book_list);
		adapter = new BookListAdapter(this, topics, 0);
		bookList.setAdapter(adapter);
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookInfo book = topics.get(position);
				// A view_type of 0 opens the book through BookNavigator.open; any other value goes
				// to openDetail.
				if (book.getView_type() == 0) {
					BookNavigator.open(TopicInfoActivity.this, topics.get(position).getId(), book);
				} else {
					BookNavigator.openDetail(TopicInfoActivity.this, topics.get(position).getId(), book);
				}
			}
		});

		scrollView = (ScrollViewSlide) findViewById(R.id.scroll_view);
		scrollView.setOnScrollViewSlideListener(new ScrollViewSlide.OnScrollViewSlideListener() {

			@Override
			public void onScrollChanged(int scrollY) {

			}

			@Override
			public void onScrollBottom() {
				// Bottom events that arrive while a request is in flight are ignored, so fast
				// scrolling sends only one request.
				if (!loading) {
					loadTopics(page);
				}
			}
		});
		appContext = (AppContext) getApplicationContext();
		// When the user is not logged in, nothing is loaded here and login is requested instead.
		if (appContext.isLoggedIn()) {
			loadTopics(0);
		} else {
			appContext.login();
		}
	}

	/**
	 * Maps topic types 3 to 8 onto topic_1 to topic_6, so 5 gives topic_3; every other value,
	 * including the default 2, keeps hot_topic.
	 */
	protected int getTopicTitleRes() {
		int res = R.string.hot_topic;
		switch (topicType) {
		case 3:
			res = R.string.topic_1;
			break;
		case 4:
			res = R.string.topic_2;
			break;
		case 5:
			res = R.string.topic_3;
			break;
		case 6:
			res = R.string.topic_4;
			break;
		case 7:
			res = R.string.topic_5;
			break;
		case 8:
			res = R.string.topic_6;
			break;
		default:
			break;
		}
		return res;
	}

	// the next page to load is taken from the page field, not from the argument
	protected void loadTopics(int p) {
		if (!loading) {
			AppContext app = AppUtils.getAppContext((Context) this);
			TopicLoader loader = new TopicLoader(this, app.getUserId(), topicType, page,
					new TopicLoader.LoadListener() {

						@Override
						public void onLoaded(String url, String desc, List<BookInfo> topics, int total, int page) {
							// The header image and description are updated only when the loader
							// reports a total of 0; a null or empty url or desc hides its layout
							// instead.
							if (total == 0) {
								if (url == null || url.isEmpty()) {
									imgLayout.setVisibility(View.GONE);
								} else {
									imgLayout.setVisibility(View.VISIBLE);
									Uri uri = Uri.parse(url);
									topicImg.setImageURI(uri);
								}
								if (desc == null || desc.isEmpty()) {
									txtLayout.setVisibility(View.GONE);
								} else {
									txtLayout.setVisibility(View.VISIBLE);
									topicTxt.setText(desc);
								}
							}
							// The callback's topics parameter shadows the field, hence the
							// qualified name; new books are appended, so earlier pages stay on
							// screen.
							if (topics != null) {
								TopicInfoActivity.this.topics.addAll(topics);
								adapter.notifyDataSetChanged();
							}
							// The page stored here is the one the next scroll-bottom call passes
							// to the loader.
							TopicInfoActivity.this.page = page;
						}

						// Only shows a no-more-data toast; the list and the page field are left as
						// they are.
						@Override
						public void onEmpty() {
							AppUtils.showToast(activity, R.string.no_more_data);
						}

						@Override
						public void onFinish() {
							// This is the only place the flag is cleared, so further pages are
							// requested only after onFinish arrives.
							loading = false;
						}

					});
			loader.load();
			// The flag is raised once the request has been started.
			loading = true;
		}
	}

}
