/*
 * Shows one topic: its banner image, its description and a paged list of novels, fetched from the
 * topic endpoint by the type extra. onCreate sizes the banner, wires the list and the scroll view,
 * then requests offset 0. Each response's end becomes nextStart, and reaching the bottom of the
 * scroll view requests that offset while no request is in flight. Later pages are appended to the
 * items list the adapter shares.
 */
package cn.qualelor.cartoon.ui;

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
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.TopicInfo;
import cn.qualelor.cartoon.common.AppUtils;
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

	protected String uiName = NovelTopicinfoActivity.class.getSimpleName();
	protected ScrollViewSlide scrollView;
	protected View imageLayout;
	protected SimpleDraweeView topicImage;
	protected TextView descriptionText;
	protected ListView listView;
	protected NovelDetailAdapter adapter;
	private RequestQueue httpManager;

	/**
	 * Sent as "type" in every request; defaults to 2 when the extra is missing.
	 */
	protected int topicType;
	protected String topicTitle;
	/**
	 * End offset from the last response. A value of 0 means no further page; it is also the value
	 * before the first response, when onScrollToBottom does nothing.
	 */
	protected int nextStart;

	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TITLE_NAME = "topic_title_name";

	private String thumbUrl = "";

	protected List<NovelDetailInfo> items = new ArrayList<NovelDetailInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUiName(uiName);
		setContentView(R.layout.activity_novel_topicinfo);
		httpManager = new RequestQueue(this);

		Intent intent = getIntent();
		topicType = intent.getIntExtra(EXTRA_TYPE, 2);
		topicTitle = intent.getStringExtra(EXTRA_TITLE_NAME);

		findViewById(R.id.back_layout).setOnClickListener(
				AppUtils.getBackListener(this));

		TextView titleText = (TextView) findViewById(R.id.title_txt);
		// Falls back to "专题" when no title extra is given.
		titleText.setText(topicTitle == null ? "专题" : topicTitle);

		imageLayout = findViewById(R.id.img_layout);
		topicImage = (SimpleDraweeView) findViewById(R.id.topic_img);

		descriptionText = (TextView) findViewById(R.id.topic_text);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams llp = topicImage.getLayoutParams();
		llp.width = width;
		// The banner fills the screen width at a 2.4:1 ratio, e.g. 1080 px wide gives 450 px high.
		llp.height = (int) (width / 2.4);
		topicImage.setLayoutParams(llp);

		listView = (ListView) findViewById(R.id.book_list);
		adapter = new NovelDetailAdapter(this, items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the book from items by position and opens its detail screen, with the id
				// as a string.
				NovelDetailInfo info = items.get(position);
				BookNavigator.openBookDetail(NovelTopicinfoActivity.this,
						items.get(position).getBookid() + "", false, info);
			}
		});

		scrollView = ((ScrollViewSlide) findViewById(R.id.scroll_view));
		scrollView
				.setOnScrollViewSlideListener(new ScrollViewSlide.OnScrollViewSlideListener() {

					@Override
					public void onScrollToBottom() {
						// Pages only while the server has returned a nonzero end and no request is
						// pending.
						if (nextStart != 0) {
							if (!loading) {
								loadPage(nextStart);
							}
						}
					}

					@Override
					public void onScrollChanged(int y) {
					}
				});
		loadPage(0);
	}

	/**
	 * Maps topic types 3 to 8 to their string resources; any other type, including the default 2,
	 * gets hot_topic.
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
		default:
			return R.string.hot_topic;
		}
	}

	/**
	 * True while a request is in flight; every callback clears it.
	 */
	boolean loading;

	private void loadPage(final int start) {

		// Rebuilds the queue whenever the field is null, so a request always has one.
		if (httpManager == null) {
			httpManager = new RequestQueue(this);
		}

		AppContext appContext = AppUtils.getAppContext(this);
		// Without an app context no request is sent and loading stays false.
		if (appContext != null) {
			Map<String, Object> params2 = new HashMap<String, Object>();
			params2.put("ui", uiName);
			params2.put("ui_id", 0);
			// Logged-out users are sent as user 0.
			params2.put("userid", appContext.isLogin() ? appContext.getLoginUid() : 0);
			params2.put("type", topicType);
			params2.put("start", start);

			HttpRequest2 request = new HttpRequest2(
					httpManager, this, ApiUrls.TOPIC_INFO, 1,
					params2, new TypeToken<BaseBean<TopicInfo>>() {
					}.getType(), true, new HttpRequest2.HttpCallback() {

						@Override
						public void onSuccess(Object data, String msg,
								int resultCode, int from, int endid) {
							List<NovelDetailInfo> list = ((TopicInfo) data).getData();
							int start = ((TopicInfo) data).getStart();
							int end = ((TopicInfo) data).getEnd();
							thumbUrl = ((TopicInfo) data).getThumb();
							String desc = ((TopicInfo) data).getDescription();
							if (start == 0) {
								// 专题介绍和专题图片只在加载第一页时显示
								if (desc == null || desc.isEmpty()) {
									descriptionText.setVisibility(View.GONE);
								} else {
									descriptionText.setVisibility(View.VISIBLE);
									descriptionText.setText(desc);
								}

								// A null or empty thumb hides the whole image layout; otherwise
								// the drawee view loads the URL.
								if (thumbUrl == null || thumbUrl.isEmpty()) {
									imageLayout.setVisibility(View.GONE);
								} else {
									imageLayout.setVisibility(View.VISIBLE);
									Uri uri = Uri.parse(thumbUrl);
									topicImage.setImageURI(uri);
								}
							}
							// An empty page leaves the list as it was, but its end still updates
							// nextStart below.
							if (list == null || list.size() == 0) {
							} else {
								if (start == 0) {
									items.clear();
								}
								items.addAll(list);
								adapter.notifyDataSetChanged();
							}
							// An end of 0 stops further paging.
							nextStart = end;
							loading = false;
						}

						@Override
						public void onFailure(HttpResponse errMsg) {
							// Failures keep nextStart, so the next scroll to the bottom retries
							// the same offset; a failed first page leaves nextStart at 0, and
							// paging never starts.
							loading = false;
						}

						@Override
						public void onError(RequestError errMsg) {
							loading = false;
						}
					});
			request.setMethod(1);
			request.execute();
			// Set once the request is handed to execute, and cleared by whichever callback runs.
			loading = true;
		}
	}
}
