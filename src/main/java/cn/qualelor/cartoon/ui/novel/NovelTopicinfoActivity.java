/*
 * Shows a topic page: an optional banner image and description above a list of its books, fetched
 * in pages from the topic info endpoint as the enclosing scroll view reaches its bottom. loadPage
 * sends a request for one offset; its callback fills the header from a first page, appends books,
 * and stores the returned end in nextStart, where 0 halts further loading. isLoading is raised
 * after each request is sent and cleared by each callback, so the scroll listener sends at most
 * one request at a time.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.TopicInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.ScrollViewSlide;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelTopicinfoActivity extends BaseActivity {
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TOPIC_TITLE = "topic_title_name";

	protected ScrollViewSlide scrollView;
	protected View imageLayout;
	protected SimpleDraweeView topicImage;
	protected TextView topicText;
	protected ListView bookList;
	protected NovelDetailAdapter bookAdapter;
	protected int topicType;
	protected String topicTitleName;
	/**
	 * Offset for the next page, taken from each reply's end; it is 0 before the first reply and
	 * once no pages remain.
	 */
	protected int nextStart;
	protected String pageName = "NovelTopicinfoActivity";
	boolean isLoading;
	protected List<NovelDetailInfo> books = new ArrayList<NovelDetailInfo>();
	private RequestQueue requestManager;

	private String thumbUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(pageName);
		setContentView(R.layout.activity_novel_topicinfo);
		requestManager = new RequestQueue(this);
		Intent intent = getIntent();
		// Falls back to topic type 2 without the extra; the type is sent with every page request.
		topicType = intent.getIntExtra(EXTRA_TYPE, 2);
		topicTitleName = intent.getStringExtra(EXTRA_TOPIC_TITLE);

		findViewById(R.id.back_layout).setOnClickListener(
				AppUtils.getBackClickListener(this));
		((TextView) findViewById(R.id.title_txt))
				.setText(topicTitleName == null ? "专题" : topicTitleName);

		imageLayout = findViewById(R.id.img_layout);
		topicImage = (SimpleDraweeView) findViewById(R.id.topic_img);
		topicText = (TextView) findViewById(R.id.topic_text);
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// The banner spans the display width at a 2.4:1 ratio, e.g. 1080 px wide gives 450 px
		// high.
		ViewGroup.LayoutParams layoutParams = topicImage.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = (int) (width / 2.4);
		topicImage.setLayoutParams(layoutParams);
		bookList = (ListView) findViewById(R.id.book_list);
		bookAdapter = new NovelDetailAdapter(this, books);
		bookList.setAdapter(bookAdapter);

		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
									View view, int position, long id) {

				// books backs the adapter, so the position maps straight to the tapped book.
				NovelDetailInfo info = books.get(position);
				CartoonHelper.openNovelDetail(NovelTopicinfoActivity.this,"" + books.get(position).getBookid(), false, info);

			}
		});

		scrollView = (ScrollViewSlide) findViewById(R.id.scroll_view);
		scrollView
				.setOnScrollViewSlideListener(new ScrollViewSlide.ScrollViewSlideListener() {

					@Override
					public void scrollStop(int y) {

					}

					@Override
					public void scrollBottom() {
						// Also false before the first reply arrives, since nextStart starts at 0.
						if (nextStart != 0 && !isLoading) {
							loadPage(nextStart);
						}
					}
				});

		loadPage(0);
	}

	/**
	 * Maps topic types 3 to 8 onto topic_1 through topic_6, e.g. type 5 gives topic_3; any other
	 * type keeps hot_topic.
	 */
	protected int getTitleResId() {
		int titleResId = R.string.hot_topic;
		switch (topicType) {
		case 3:
			titleResId = R.string.topic_1;
			break;
		case 4:
			titleResId = R.string.topic_2;
			break;
		case 5:
			titleResId = R.string.topic_3;
			break;
		case 6:
			titleResId = R.string.topic_4;
			break;
		case 7:
			titleResId = R.string.topic_5;
			break;
		case 8:
			titleResId = R.string.topic_6;
			break;
		default:
			break;
		}
		return titleResId;
	}

	private void loadPage(final int start) {
		if (requestManager == null) {
			requestManager = new RequestQueue(this);
		}

		AppContext ctx = AppUtils.getAppContext(this);
		// Without an app context nothing is sent and isLoading stays as it was.
		if (ctx != null) {

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ui", pageName);
			params.put("ui_id", 0);
			// A user who is not logged in is sent user id 0.
			params.put("userid", ctx.isUserLogged() ? ctx.getUserId() : 0);
			params.put("type", topicType);
			params.put("start", start);
			HttpRequest3 req = new HttpRequest3(requestManager, this,
					ApiEndpoints.topicInfoUrl, 1, params,
					new TypeToken<BaseBean<TopicInfo>>() {
					}.getType(), true, new HttpRequest3.ApiCallback() {
						
						
						@Override
						public void onSuccess(Object result, String uuid,
								int requestType, int responseType,
								int requestId) {
							List<NovelDetailInfo> data = ((TopicInfo) result)
									.getData();
							int newStart = ((TopicInfo) result).getStart();
							int newEnd = ((TopicInfo) result)
									.getEnd();
							thumbUrl = ((TopicInfo) result).getThumb();
							String desc = ((TopicInfo) result).getDescription();
							// The header is filled only from a first page; a missing or empty
							// description or thumb hides its view.
							if (newStart == 0) {
								if (desc != null && !desc.isEmpty()) {
									topicText.setVisibility(View.VISIBLE);
									topicText.setText(desc);
								} else {
									topicText.setVisibility(View.GONE);
								}
								if (thumbUrl != null && !thumbUrl.isEmpty()) {
									imageLayout.setVisibility(View.VISIBLE);
									Uri uri = Uri.parse(thumbUrl);
									topicImage.setImageURI(uri);
								} else {
									imageLayout.setVisibility(View.GONE);
								}
							}


							// A null or empty page leaves the list as it is, even when it is a
							// first page.
							if (data != null && data.size() != 0) {

								if (newStart == 0) {
									books.clear();
								}
								books.addAll(data);
								bookAdapter.notifyDataSetChanged();

							}
							// Stored whether or not the page had rows, so a reply with end 0 ends
							// scroll loading.
							nextStart = newEnd;
							isLoading = false;

						}

						
						@Override
						public void onHttpError(HttpResponse error) {
							isLoading = false;
							
						}

						
						@Override
						public void onRequestError(RequestError error) {
							isLoading = false;
							
						}
					});
			req.setMaxRetries(1);
			req.execute();
			isLoading = true;
		}

	}
}
