/*
 * Shows the hot comments for one chapter inside the all-comments activity, which supplies the
 * book, chapter, thumbnail and type that every request and navigation reads. loadComments posts
 * bid, start, userid and chapterid. The data listener parses the reply into loadedComments and
 * endPosition, and the success callback merges that batch into comments, which the adapter
 * renders. page carries the server's "end" value into the next request, and 0 means the next
 * result replaces the list. Scrolling updates notAtBottom, which gates animateHeader. Results from
 * the comment detail screen come back through onCommentResult, which removes or patches rows in
 * place.
 */
package cn.qualelor.cartoon.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentDetailActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HotCommentFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Holds the "end" value from the most recent response that had one. The success callback
	 * copies it into page, so it becomes the start of the next request.
	 */
	private int endPosition = 0;
	/**
	 * Backing list shared with the adapter. Any change to it must be followed by
	 * adapter.notifyDataSetChanged().
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Set for the length of a header animation so that animateHeader ignores new requests until
	 * the running one ends.
	 */
	private Boolean animating = false;
	private RelativeLayout headerLayout;
	private LinearLayout chapterLayout;
	private SimpleDraweeView chapterImage;
	private TextView chapterName;
	private TextView chapterCommentCount;
	private RelativeLayout tipLayout;
	private RefreshListView listView;
	protected CommentAdapter adapter;
	private ImageView tipImage;
	private TextView tipText;
	protected LoadingDialog loadingDialog;
	private AppContext appContext;
	/**
	 * Start offset sent as the "start" parameter. When it is 0, a successful load clears comments
	 * before adding the new batch.
	 */
	protected int page;
	private PublishCooldown connectionChecker;
	private CartoonAllCommentActivity activity;
	private FragmentInteractionListener listener;
	private boolean reloading;

	private boolean notAtBottom = false;// 是否未滑到底部,无法全部显示完
	/**
	 * Holds only the batch from the latest response. It is cleared and refilled each time data
	 * arrives, so it never accumulates across pages.
	 */
	private List<Comment> loadedComments = new ArrayList<Comment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_cartoon_hot_comment,
				container, false);
		// Reads the host's bookId, chapterId, bookInfo, thumb, chapterName and type later, so the
		// host must be a CartoonAllCommentActivity or this cast throws.
		activity = (CartoonAllCommentActivity) getActivity();
		appContext = AppUtils.getAppContext(getActivity());
		connectionChecker = new PublishCooldown();
		loadingDialog = new LoadingDialog(getActivity());

		initViews(view);
		return view;

	}

	private void initViews(View view) {
		headerLayout = (RelativeLayout) view
				.findViewById(R.id.header_layout_hot);
		chapterLayout = (LinearLayout) view.findViewById(R.id.chapter_ll);
		chapterImage = (SimpleDraweeView) view.findViewById(R.id.chapter_img);
		chapterName = (TextView) view.findViewById(R.id.chapter_name);
		chapterCommentCount = (TextView) view
				.findViewById(R.id.chapter_comment_num);
		tipLayout = (RelativeLayout) view.findViewById(R.id.tip_layout);
		tipImage = (ImageView) view.findViewById(R.id.tip_img);
		tipText = (TextView) view.findViewById(R.id.tip_txt);
		listView = (RefreshListView) view.findViewById(R.id.comments_list);

		View headerView = View.inflate(getActivity(),
				R.layout.chapter_des_header_item, null);
		chapterLayout.setOnClickListener(this);
		chapterImage.setOnClickListener(this);
		// The header is added as not selectable, so taps on it produce no list item click.
		listView.addHeaderView(headerView, null, false);
		adapter = new CommentAdapter(getActivity(), true, comments,
				activity.type, new CommentAdapter.CommentDeletedListener() {

					@Override
					public void onCommentDeleted(int commentCount,
							int replyCount) {
					}
				});
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onLoadingMore() {
				loadComments();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
				// True only when the list holds more rows than fit on screen. animateHeader uses
				// this so the header is never hidden when every row is already visible.
				if (visibleItemCount < totalItemCount) {
					notAtBottom = true;
				} else {
					notAtBottom = false;
				}
			}

		});
		adapter.setItemClickListener(new CommentAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Nothing happens unless the cooldown helper allows it. A tap that is let through
				// still needs a network connection before the detail screen opens.
				if (connectionChecker.tryProceed(getActivity())) {
					if (!appContext.isNetworkConnected()) {
						AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
					} else {
						// Guards against a position outside the loaded comments before indexing
						// into them.
						if (position<comments.size()) {
						Comment comment = comments.get(position);
							Intent intent = new Intent(getContext(),
									TiaomanCommentDetailActivity.class);
							intent.putExtra("commentid", comment.getCommentId());
							intent.putExtra("bookid", comment.getBookId());
							intent.putExtra("bookname", activity.bookInfo.getTitle());
							intent.putExtra("chapterid", comment.getChapterId());
							intent.putExtra("pagetype", 0);
							intent.putExtra("chapter_name", activity.chapterName);
							intent.putExtra("thumb", activity.bookInfo.getThumb());
							intent.putExtra("cdn", activity.bookInfo.getCdn());
							intent.putExtra("cartoontype", 0);
							// The result comes back through onCommentResult with the same request
							// code, which the host is expected to forward.
							startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
						}
					}
				}
			}
		});
		tipImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Acts only on the failure message. With the "empty" tip showing, the tap is
				// ignored.
				if (tipText.getText().equals("请点击图片重新进行加载")) {
					tipLayout.setVisibility(View.GONE);
					if (loadingDialog != null)
						loadingDialog.show();
					reloading = true;
					// Resetting page to 0 makes the reload replace the list instead of appending
					// to it. The host's hot count is refreshed at the same time.
					page = 0;
					if (activity != null) {
						activity.loadHotNum();
					}
					loadComments();
				}
			}
		});

		if (!TextUtils.isEmpty(activity.thumb)) {
			// An unparsable thumbnail string is swallowed, which leaves the chapter image unset
			// instead of crashing the view setup.
			try {
				Uri imageUri = Uri.parse(activity.thumb);
				chapterImage.setImageURI(imageUri);
			} catch (Exception e) {
			}
		}
		chapterName.setText("" + activity.chapterName);
		adapter.setSource(activity.chapterName);
		// First load, with page still at its default of 0.
		loadComments();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host does not implement the listener. The same host is then cast to
		// CartoonAllCommentActivity, so it must be both.
		if (!(activity instanceof FragmentInteractionListener)) {
			throw new RuntimeException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		this.activity = (CartoonAllCommentActivity) activity;
		listener = (FragmentInteractionListener) activity;
	}

	public void animateHeader(boolean visible) {
		// Runs only if the header exists, the requested state differs from its current visibility,
		// no animation is running, and the list overflows the screen.
		if (!(headerLayout == null)
				&& (visible != (headerLayout.getVisibility() == View.VISIBLE))
				&& (animating == false) && notAtBottom) {
			TranslateAnimation ta;
			if (visible) {
				// Showing slides the header down from one full own-height above to its resting
				// place. It is made VISIBLE as the slide starts, so it is seen while it moves.
				ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				ta.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						headerLayout.setVisibility(View.VISIBLE);
						animating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animating = false;
					}
				});
			} else {
				// Hiding slides it up by its own height. It becomes GONE only when the slide ends,
				// so it stays visible while it moves.
				ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				ta.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						headerLayout.setVisibility(View.GONE);
						animating = false;
					}
				});
			}
			ta.setDuration(500);
			// Keeps the final transform after the animation ends, so the header does not jump back
			// before the visibility change applies.
			ta.setFillAfter(true);
			headerLayout.startAnimation(ta);

		}

	}

	/**
	 * 获取热评
	 */
	public void loadComments() {
		// Without a network, no request is made. The list is swapped for the retry tip and the
		// dialog is dismissed.
		if (!appContext.isNetworkConnected()) {
			tipLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			tipImage.setImageResource(R.drawable.fail_img);
			tipText.setText("请点击图片重新进行加载");
			if (loadingDialog != null)
				loadingDialog.dismiss();
			AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
		} else {
			int userid = appContext.getUserId();
			HttpRequest2 getComments = new HttpRequest2(getActivity(), null,
					new HttpRequest2.SuccessCallback() {

						@Override
						public void onSuccess(Object obj) {
							// Reads the batch that the data listener parsed from this response. A
							// non-empty batch is appended, or replaces the list when page is 0,
							// and the count label shows that batch's size.
							if (!loadedComments.isEmpty()) {
								listView.setVisibility(View.VISIBLE);
								tipLayout.setVisibility(View.GONE);
								if (page == 0) {
									comments.clear();
								}
								comments.addAll(loadedComments);
								if (loadedComments.size() > 0) {
									chapterCommentCount
											.setText((loadedComments.size() + "条评论"));
								}
								// Advances the offset to the server's "end". Example: a first call
								// with start 0 that returns end 20 makes the next load-more
								// request send start 20.
								page = endPosition;
							} else if (page == 0) {
								listView.setVisibility(View.GONE);
								comments.clear();
								tipImage.setImageResource(R.drawable.no_content_tip_img);
								tipText.setText("这里空空的~");
								tipLayout.setVisibility(View.VISIBLE);
								chapterCommentCount.setText(("0条评论"));
							}
							listView.hideFooterView();
							adapter.notifyDataSetChanged();
						}
					});
			getComments.setOnDataListener(new HttpRequest2.OnDataListener() {

				@Override
				public void onData(String data) {
					try {
						// Clearing first ensures a parse failure cannot leave the previous batch
						// behind to be appended again. When "end" is missing, endPosition keeps
						// its previous value.
						loadedComments.clear();
						JSONObject json = new JSONObject(data);
						if (json.has("end")) {
							endPosition = json.getInt("end");
						}
						loadedComments.clear();
						Comment.parseList(loadedComments, json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			getComments.setErrorCallback(new HttpRequest2.ErrorCallback() {

				@Override
				public void onError(HttpResponse r) {
					// On error the tip shows the retry message, which enables the tap-to-reload
					// handler. The list's visibility is left as it was.
					tipLayout.setVisibility(View.VISIBLE);
					tipImage.setImageResource(R.drawable.fail_img);
					tipText.setText("请点击图片重新进行加载");

				}
			});
			getComments.setOnFinishListener(new HttpRequest2.OnFinishListener() {

				@Override
				public void onFinish() {
					// The dialog and the load-more footer are cleared here, whatever the outcome
					// of the request.
					if (loadingDialog != null)
						loadingDialog.dismiss();

					listView.hideFooterView();
				}
			});
			getComments.setUrl(ApiUrls.CHAPTER_HOT_COMMENTS);
			getComments.addParam("bid", activity.bookId);
			getComments.addParam("start", page);
			getComments.addParam("userid", userid);
			getComments.addParam("chapterid", activity.chapterId);
			getComments.execute();

		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * A deleted id takes precedence. Missing extras read as 0 and are ignored.
	 */
	public void onCommentResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL
				&& intent != null && resultCode == Activity.RESULT_OK) {
			int delId = intent.getIntExtra("del_id", 0);

			if (delId > 0) {
				// When del_id is positive, only the removal happens and the update extras are not
				// read.
				removeComment(delId);
			} else {
				// 评论点击回复
				int id = intent.getIntExtra("id", 0);
				if (id > 0) {
					// 返回回复数量
					int replyCount = intent.getIntExtra("reply_count", 0);

					// 返回赞数量
					int praiseCount = intent.getIntExtra("praise_count", 0);

					// 返回赞状态
					int isPraiseFlag = intent.getIntExtra("is_praise", 0);

					// All three values overwrite the stored ones. Example: if reply_count is
					// absent, the comment's reply count becomes 0.
					updateComment(id, isPraiseFlag, praiseCount, replyCount);

				}
			}

		}
	}

	protected void removeComment(int id) {
		int count = comments.size();
		// Removes only the first match. The break is required because count is read before the
		// loop, and iterating past a removal would run beyond the shrunken list.
		for (int i = 0; i < count; i++) {
			Comment comment = comments.get(i);
			if (comment.getCommentId() == id) {
				comments.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * 更新评论
	 */
	protected void updateComment(int id, int isPraiseFlag, int praiseCount,
			int replyCount) {
		int count = comments.size();
		Comment comment;
		// Patches the first comment with the matching id in place, then refreshes the adapter
		// once.
		for (int i = 0; i < count; i++) {
			comment = comments.get(i);
			if (comment.getCommentId() == id) {
				comment.setReplyCount(replyCount);
				comment.setIsPraise(isPraiseFlag);
				comment.setPraiseCount(praiseCount);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The chapter image and the chapter row both open the same chapter, in reading mode, with
		// identical arguments.
		switch (v.getId()) {
		case R.id.chapter_img:

			TiaomanReadActivity.openChapter(activity.bookId, activity.chapterId, 0, true, getActivity(), "",
					activity.thumb, activity.chapterName, null, true, 0, activity.bookInfo.getCdn());
			break;
		case R.id.chapter_ll:
			TiaomanReadActivity.openChapter(activity.bookId, activity.chapterId, 0, true, getActivity(), "",
					activity.thumb, activity.chapterName, null, true, 0, activity.bookInfo.getCdn());
			break;
		}
	}

}
