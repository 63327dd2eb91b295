/*
 * Shows one feedback thread, given by the "adviceid" intent extra, as a chat-like list that loads
 * older messages upward and lets the user post replies. loadDetails fetches a page from the shared
 * cursor and prepends it, while a progress-bar header marks a load in flight. The scroll listener
 * re-adds that header and calls loadDetails again when the list rests at the top. Replies are
 * appended at the bottom once the server returns the posted item.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AdviceAdapter;
import cn.qualelor.cartoon.api2.AdviceItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.AdviceDetailRequest;
import cn.qualelor.cartoon.request.PostReplyRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdviceDetailActivity extends BaseActivity {

	private View reportBack;

	private ListView reportList;

	private EditText adviceContent;

	private Button reportButton;

	/**
	 * Index of the first visible row as last reported by onScroll; -1 until the first scroll
	 * callback.
	 */
	private int firstVisibleItem = -1;

	private AppContext appContext;

	/**
	 * Paging cursor sent with each detail request; it is set to adviceId once a page comes back
	 * empty, which the scroll listener reads as no older messages.
	 */
	private int cursor = 0;

	private int adviceId;

	private List<AdviceItem> adviceItems = new ArrayList<AdviceItem>();

	private AdviceAdapter adapter = null;

	private LinearLayout headerLayout;

	ProgressBar loadingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_advice_detail);
		adviceId = getIntent().getIntExtra("adviceid", 0);
		reportBack = findViewById(R.id.report_back);
		reportList = (ListView) findViewById(R.id.report_list);

		headerLayout = new LinearLayout(this);
		headerLayout.setGravity(Gravity.CENTER);
		loadingBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmallTitle);
		headerLayout.addView(loadingBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		reportList.addHeaderView(headerLayout);

		reportList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when paging has not ended, the top row is visible and scrolling
				// has stopped; a shown progress bar means a load is already running.
				if (cursor != adviceId && firstVisibleItem == 0
						&& scrollState == SCROLL_STATE_IDLE) {
					if (!loadingBar.isShown()) {
						reportList.addHeaderView(headerLayout);
						loadDetails();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				AdviceDetailActivity.this.firstVisibleItem = firstVisibleItem;
			}
		});

		adviceContent = (EditText) findViewById(R.id.write_advice_content);

		reportButton = (Button) findViewById(R.id.report_btn);
		initListeners();
		appContext = AppUtils.getAppContext(this);
		adapter = new AdviceAdapter(this, adviceItems);
		reportList.setAdapter(adapter);

		loadDetails();
	}

	public void loadDetails() {
		if (appContext.isUserLogged()) {
			int userid = appContext.getUserId();
			// Nothing is requested for a signed-out user, so the header with the progress bar
			// added in onCreate stays in place.
			new AdviceDetailRequest(appContext, userid, adviceId, cursor, 1,
					new AdviceDetailRequest.Callback() {

						@Override
						public void onSuccess(int cursor, List<AdviceItem> items) {
							reportList.removeHeaderView(headerLayout);
							if (items.size() != 0) {
								// Example: a page [c, b, a] is reversed to [a, b, c] and inserted
								// before the current items, and the selection moves to c, just
								// above the messages already shown.
								Collections.reverse(items);
								adviceItems.addAll(0, items);
								adapter.notifyDataSetChanged();
								reportList.setSelection(items.size() - 1);
								// The cursor field is updated only for a non-empty page; the
								// callback's own parameter shadows it, hence the qualified name.
								AdviceDetailActivity.this.cursor = cursor;
							} else {
								AdviceDetailActivity.this.cursor = adviceId;
							}
						}

						@Override
						public void onFailure() {
							reportList.removeHeaderView(headerLayout);
						}
					}).start();
		}
	}

	public void initListeners() {
		reportBack.setOnClickListener(AppUtils.getBackListener(this));
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appContext.isUserLogged()) {
					String content = adviceContent.getText().toString();
					// Blank or whitespace-only text only shows a toast; the text that is posted is
					// not trimmed.
					if (TextUtils.isEmpty(content.trim())) {
						AppUtils.showToast(appContext,
								getString(R.string.CONTENT_IS_NULL));
					} else {
						if (content.isEmpty()) {
							AppUtils.showToast(appContext,
									getString(R.string.CONTENT_IS_NULL));
						} else {
							int userId = appContext.getUserId();
							new PostReplyRequest(appContext, userId, content,
									adviceId, new PostReplyRequest.PostReplyCallback() {

										@Override
										public void onSuccess(AdviceItem item) {
											// The list moves to the last row even when no item
											// came back, and the input is cleared either way.
											if (item != null) {
												adviceItems.add(item);
												adapter.notifyDataSetChanged();
											}
											if (adviceItems.size() != 0) {
												reportList
														.setSelection(adviceItems
																.size() - 1);
											}
											adviceContent.setText("");
											AppUtils.hideKeyboard(AdviceDetailActivity.this);
										}

										@Override
										public void onFailure() {
										}
									}).start();
						}
					}
				} else {
					AppUtils.showToast(appContext, R.string.nologintxt);
				}
			}
		});
	}

}
