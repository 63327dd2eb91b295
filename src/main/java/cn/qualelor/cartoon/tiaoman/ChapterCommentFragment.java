/*
 * Shows a paged list of comments for one comic book, filtered by a chapter picker, with a header
 * for the current chapter or filter and entry points to write, open or share comments.
 * onCreateView starts two requests: loadComments fetches a page of comments plus total counts, and
 * loadChapterList fetches the chapter list that fills the picker. Both write shared fields
 * (chapterId, thumb, cdn, pickerOptions, the counts), and each response can arrive first, so the
 * labels are fixed up by whichever lands second. Results from the comment editor (request 10) and
 * the comment detail screen (request 12) come back through onActivityResult, which reloads or
 * patches the list and can chain shares to several platforms through shareTo.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentListAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.bean.ProvinceBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.OptionsPickerView;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterCommentFragment extends BaseFragment {

	RequestQueue newInstance;
	private View rootView;
	private RefreshListView refreshListView;
	private CommentListAdapter2 commentAdapter;

	private SimpleDraweeView chapterImage;

	private LinearLayout chapterLayout;
	private TextView chapterNameView;
	private TextView chapterCommentView;

	private String thumb;
	private int cartoonType;

	private int chapterType;

	private int commentCount;
	private int bookCount;
	private int allCount;
	private AppContext appContext;

	private LoadingDialog loadingDialog;

	private RelativeLayout headerLayout;

	private RelativeLayout tipLayout;
	private ImageView tipImage;
	private TextView tipText;

	/**
	 * Value sent as "start" for the next page; 0 means the first page, which also replaces the
	 * list and refreshes the header.
	 */
	private int pageStart = 0;
	/**
	 * Backing list owned by commentAdapter; it is cleared and refilled in place, never replaced,
	 * so the adapter keeps seeing it.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Items parsed from the latest response, copied into comments only when the response succeeds.
	 */
	private List<Comment> newComments = new ArrayList<Comment>();
	/**
	 * The "end" value from the latest response; it becomes pageStart once that page has been
	 * added.
	 */
	private int lastPage;
	private int bookId;
	private String bookName = "";

	private OptionsPickerView chapterPicker;
	private ArrayList<ProvinceBean> pickerOptions = new ArrayList<ProvinceBean>();

	private int chapterId;
	private String cdn = "";
	/**
	 * Reversed right after loading, so picker option i + 2 maps to chapters.get(i).
	 */
	private ArrayList<CartoonBookChapterInfo> chapters;

	CartoonBookChapterInfo currentChapter;
	private CartoonBookChapterInfo selectedChapter = null;

	PayDialogBean payDialogBean;
	BuyChapterDialog buyChapterDialog;
	PayReadDialog payReadDialog;

	/**
	 * Starts at 0, so choosing "all comments" again before picking anything else does not trigger
	 * a reload.
	 */
	private int selectedOption = 0;

	/**
	 * Set only by the header animation listeners; while true, slideHeader starts no new animation.
	 */
	private Boolean animating = false;
	private boolean scrollDown = false;

	private boolean isSaved;//当前章节是否收藏

	/**
	 * Shared by comment clicks and the chapter header clicks in chapter mode; onCreate sets a 2000
	 * ms interval.
	 */
	private PublishCooldown throttle;

	/**
	 * Stores the book id, thumb, name and type in the fragment's arguments; onCreate reads them
	 * back into this instance.
	 */
	public static ChapterCommentFragment newInstance(int bid, String url, String bookName, int type) {
		ChapterCommentFragment fragment = new ChapterCommentFragment();
		Bundle args = new Bundle();
		args.putInt("bid", bid);
		args.putString("thumb", url);
		args.putString("bookName", bookName);
		args.putInt("type", type);
		fragment.setArguments(args);

		return fragment;
	}

	public ChapterCommentFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			bookId = args.getInt("bid");
			thumb = args.getString("thumb");
			bookName = args.getString("bookName");
			cartoonType = args.getInt("type");
		}
		pickerOptions.clear();
		throttle = new PublishCooldown();
		throttle.setIntervalMillis(2000L);
		// The dialog needs a Context, so it is built here, where getActivity() is set.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept, so a second onCreateView call returns it without reloading
		// data or resetting the filter.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_strip_man_comment, container, false);
			appContext = AppContext.getInstance();
			initViews(rootView);
			// Start in "all comments" mode from the first page.
			chapterType = 0;
			pageStart = 0;
			loadComments();
			loadChapterList();
		}

		return rootView;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The editor may return whether the chapter is saved; isSaved is passed back when the
		// editor opens next.
		if (data != null) {
			isSaved = data.getBooleanExtra("isSave", false);
		}

		// Request 10 is the comment editor opened from commentBox; result code 10 means a comment
		// was posted.
		if (requestCode == 10) {
			if (resultCode == 10) {

				// Reload from the first page so the new comment shows up.
				pageStart = 0;
				loadComments();

				// In chapter mode (2) chapterId keeps the chosen chapter; otherwise it takes the
				// editor's "cid", falling back to the first chapter in mode 1 and the last chapter
				// in mode 0.
				if (chapterType < 2) {
					if (chapterType == 1) {
						if (chapters != null && chapters.size() > 0) {
							chapterId = data.getIntExtra("cid", chapters.get(0).getCid());
						}
					} else if (chapterType == 0) {
						if (chapters != null && chapters.size() > 0) {
							chapterId = data.getIntExtra("cid", chapters.get(chapters.size() - 1).getCid());
						}
					}

				}
				// The 1 s delay lets the fragment come back to the front before sharing begins;
				// the null check skips it if the fragment was detached meanwhile.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						String content = data.getStringExtra("content");
						qqShared = data.getBooleanExtra("qqshare", false);
						wxShared = data.getBooleanExtra("wxshare", false);
						wbShared = data.getBooleanExtra("wbshare", false);

						// Only one share starts here, chosen in the order Weibo (0), WeChat (2),
						// QQ (4); the other set flags are handled in turn by shareTo's callbacks.
						if (wbShared) {
							shareTo(content, 0);
						} else if (wxShared) {
							shareTo(content, 2);
						} else if (qqShared) {
							shareTo(content, 4);
						}
						if (wxShared || qqShared || wbShared) {
							MobclickAgent.onEvent(getContext(), "event_discuss_share_num");
							EventTracker.onEvent(getContext(), "event_discuss_share_num", 0, null);
						}
					}
				}, 1000);
			}
		} else if (requestCode == 12) {
			if (data != null) {
				Activity activity = getActivity();
				if (resultCode == Activity.RESULT_OK) {
					int delId = data.getIntExtra("del_id", 0);
					if (delId > 0) {
						removeComment(delId);
					} else {
						int id = data.getIntExtra("id", 0);
						if (id > 0) {
							int reply = data.getIntExtra("reply_count", 0);
							int praise = data.getIntExtra("praise_count", 0);
							int isPraise = data.getIntExtra("is_praise", 0);
							updateCommentItem(id, isPraise, praise, reply);
						}
					}

					// A deletion can empty the list, so the empty-state tip is checked again.
					updateTipVisibility();
				}
			}
		}

	}

	private void initViews(View rootView) {
		 this.headerLayout = (RelativeLayout) rootView.findViewById(R.id.header_layout_rl);
		 this.tipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
		 this.tipImage = (ImageView) rootView.findViewById(R.id.tip_img);
		 this.tipText = (TextView) rootView.findViewById(R.id.tip_txt);

		this.refreshListView = (RefreshListView)rootView.findViewById(R.id.comment_refreshlistview);
		View headerView = View.inflate(getActivity(), R.layout.chapter_des_header_item, null);
		// Header is not selectable (isSelectable false), and it shifts adapter positions by one in
		// the ListView.
		refreshListView.addHeaderView(headerView, null, false);
		this.chapterImage = (SimpleDraweeView) rootView.findViewById(R.id.chapter_img);
		this.chapterLayout = (LinearLayout) rootView.findViewById(R.id.chapter_ll);
		this.chapterNameView = (TextView) rootView.findViewById(R.id.chapter_name);
		this.chapterCommentView = (TextView) rootView.findViewById(R.id.chapter_comment_num);
		final TextView chapterSelecter = (TextView) rootView.findViewById(R.id.chapter_selecter);
		chapterSelecter.setVisibility(View.VISIBLE);
		 // The adapter works directly on the comments list; the callback only updates the
		 // empty-state tip after the adapter deletes an item.
		 commentAdapter = new CommentListAdapter2(getActivity(), comments, 0, new CommentListAdapter2.OnCommentRemovedListener() {
			@Override
			public void onDeleted(int i, int fid) {
				updateTipVisibility();
			}
		});
		this.refreshListView.setAdapter(commentAdapter);

		 chapterPicker = new OptionsPickerView<ProvinceBean>(getActivity());
		chapterPicker.setPicker(pickerOptions);
		chapterPicker.setTitle("请选择章节");
		chapterPicker.setCyclic(false);
		// Option 0 matches the starting mode (chapterType 0), so the picker opens on "all
		// comments".
		chapterPicker.setSelectOptions(0);

		// 选项 0：全部评论，1：章节不限，2 及以后：对应章节
		chapterPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int option3) {
				if (selectedOption != options1) {
					selectedOption = options1;

					// Options 2 and up pick a chapter; for example option 5 gives chapters.get(3).
					// The chapter thumb is used only when it is non-empty.
					if (options1 > 1) {
						if (chapters != null && chapters.size() != 0) {
							selectedChapter = chapters.get(options1 - 2);
							chapterId = selectedChapter.getCid();

							if (!TextUtils.isEmpty(selectedChapter.getThumb()))
								thumb = selectedChapter.getThumb();

							chapterType = 2;

						}
					} else {
						// Modes 0 and 1 use the first chapter's cid as chapterId, or 0 if the
						// chapter list has not loaded or is empty.
						if (chapters != null && chapters.size() != 0) {
							chapterId = chapters.get(0).getCid();
						}else{
							chapterId = 0;
						}
						if (options1 == 0) {
							chapterType = 0;
						} else {
							chapterType = 1;
						}
					}
					if (loadingDialog != null) {
						loadingDialog.show();
					}
					// Any new filter restarts paging from 0, and the first-page branch of
					// onSuccess swaps out the whole list.
					pageStart = 0;
					loadComments();
				}
			}
		});

		chapterSelecter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trackChapterPicker();
				chapterPicker.show();
			}
		});

		RelativeLayout commentBox = (RelativeLayout) rootView.findViewById(R.id.send_comment_layout);
		commentBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Writing needs a logged-in user with a bound phone number; otherwise login or
				// phone binding opens and the editor does not.
				if (!appContext.isUserLogged()) {
					AppUtils.startActivity(getActivity(), LoginUI.class);
					return;

				} else if (TextUtils.isEmpty(appContext.getMobile())) {
					AppUtils.showBindPhone(getContext());
					return;
				}

				Intent it = new Intent(getActivity(), CommentBox.class);
				it.putExtra("bookid", bookId);
				it.putExtra("chapterid", chapterId);
				it.putExtra("isshow", true);
				it.putExtra("isshowcontext", isSaved);
				it.putExtra("from", true);

				// comment_tip labels the editor: the chosen chapter's name in mode 2,
				// chapters.get(0)'s name in mode 0, and a fixed "any chapter" text in mode 1.
				if (chapterType == 2) {
					it.putExtra("comment_tip", selectedChapter.getName());
				} else if (chapterType == 0) {
					if (chapters != null && chapters.size() != 0) {
						it.putExtra("comment_tip", chapters.get(0).getName());
					}
				} else{
					it.putExtra("comment_tip", "章节不限");
				}

				// Request code 10 pairs with the first branch of onActivityResult.
				startActivityForResult(it, 10);
				getActivity().overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
			}
		});

		commentAdapter.setOnCommentClickListener(new CommentListAdapter2.OnCommentClickListener() {
			@Override
			public void onCommentClick(int position) {
				if (!throttle.tryProceed(getActivity())) {
					return;
				}
				// Guards against positions past the loaded list before reading from it.
				if (position < comments.size()) {
					Comment comment = comments.get(position);
					Intent intent = new Intent(getActivity(), TiaomanCommentDetailActivity.class);
					intent.putExtra("commentid", comment.getCommentId());
					intent.putExtra("bookid", comment.getBookId());
					intent.putExtra("bookname", bookName);
					if (comment.getChapterId() != 0) {
						intent.putExtra("chapterid", comment.getChapterId());
					}
					if (chapters != null && chapters.size() != 0) {
						intent.putExtra("name", chapters.get(chapters.size() - 1).getName());
					}

					intent.putExtra("pagetype", 0);

					// In chapter mode the detail screen gets that chapter's name and count plus
					// the cdn; otherwise it gets the filter label, commentCount and an empty cdn.
					if (chapterType == 2) {
						intent.putExtra("chapter_name", selectedChapter.getName());
						intent.putExtra("chapter_comment_num", selectedChapter.getComment_nums());
						intent.putExtra("cdn", cdn);
					}else{
						intent.putExtra("chapter_name", chapterType == 0 ? "全部评论" : "章节不限");
						intent.putExtra("chapter_comment_num", commentCount);
						intent.putExtra("cdn", "");
					}
					intent.putExtra("thumb", thumb);
					intent.putExtra("cartoontype", cartoonType);
					// Request code 12 pairs with the detail branch of onActivityResult.
					startActivityForResult(intent, 12);
				}
			}
		});

		this.refreshListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onLoadingMore() {
				// Loading more sends the current pageStart, which the last good page moved to its
				// "end" value.
				loadComments();
			}

		});
		this.tipLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the retry tip reloads; the text is how it is told apart from the "no
				// comments" tip, which reuses the same layout.
				if (tipText.getText().toString().equals("请点击图片重新进行加载")) {
					tipLayout.setVisibility(View.GONE);
					if (loadingDialog != null) {
						loadingDialog.show();
					}
					pageStart = 0;
					loadComments();
				}
			}
		});

		refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The list's own scroll handling must still run, because setting this listener
				// takes the place of any listener it set itself.
				refreshListView.onScrollStateChanged(view, scrollState);

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				refreshListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// scrollDown is true whenever the list holds more items than are on screen.
				if (visibleItemCount < totalItemCount) {
					scrollDown = true;
				} else {
					scrollDown = false;
				}
			}
		});

		this.chapterImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = chapterNameView.getText().toString();
				// In chapter mode the selected chapter opens, throttled; otherwise the last entry
				// of chapters opens, and nothing happens until chapters has loaded.
				if (chapterType == 2) {
					if (!throttle.tryProceed(getActivity())) {
						return;
					}
				} else {
					if (chapters == null || chapters.isEmpty()) {
						return;
					}
					chapterId = chapters.get(chapters.size() - 1).getCid();
					name = chapters.get(chapters.size() - 1).getName();
				}
				// The condition comes down to "thumb does not start with http". thumb
				// is overwritten, so once it is prefixed with a cdn that starts with http, it
				// is not prefixed again.
				if (!TextUtils.isEmpty(cdn) && (!thumb.contains("http") || !thumb.startsWith("http"))) {
					thumb = cdn + thumb;
				}
				TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, getActivity(), bookName,
						thumb, name, null, true, cartoonType, cdn);
			}
		});

		// Does the same as the image click, but always takes the name shown in the header.
		this.chapterLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (chapterType == 2) {
					if (!throttle.tryProceed(getActivity())) {
						return;
					}
				} else {
					if (chapters == null || chapters.isEmpty()) {
						return;
					}
					chapterId = chapters.get(chapters.size()-1).getCid();
				}
				if (!TextUtils.isEmpty(cdn) && (!thumb.contains("http") || !thumb.startsWith("http"))) {
					thumb = cdn + thumb;
				}
				String name = chapterNameView.getText().toString();
				TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, getActivity(), bookName,
						thumb, name, null, true, cartoonType, cdn);
			}
		});

	}

	private void trackChapterPicker() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("评论选章节", "评论选章节");
		// Sends the picker open as both a page-view and a unique-visitor event, with one fixed key
		// and value.
		EventTracker.trackPvUv(getContext(), map, "event_pinglun_chapter_pv", "event_pinglun_chapter_uv",518);
	}

	/**
	 * Finds the comment by id, copies in the counts from the detail screen and refreshes the
	 * adapter; nothing changes if the id is not loaded.
	 */
	protected void updateCommentItem(int id, int isPraise, int praise,
			int reply) {
		int len = comments.size();
		for (int i = 0; i < len; i++) {
			Comment comment = comments.get(i);
			if (comment.getCommentId() != id) {
				continue;
			}
			comment.setReplyCount(reply);
			comment.setIsPraise(isPraise);
			comment.setPraiseCount(praise);
			commentAdapter.notifyDataSetChanged();

			return;
		}

	}

	/**
	 * The tip shows whenever comments is empty, whatever image and text it last held.
	 */
	public void updateTipVisibility() {
		if (comments == null || comments.size() == 0) {
			tipLayout.setVisibility(View.VISIBLE);
		} else {
			tipLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新章节头部的图片、名称和评论数
	 */
	public void updateChapterHeader(CartoonBookChapterInfo chapter) {
		// Mode 2 shows the chapter's name and needs a non-null chapter with a thumb before loading
		// an image; the other modes show the filter label and load thumb if it is set.
		if (chapterType == 2) {
			if (chapter != null) {
				if (!TextUtils.isEmpty(chapter.getThumb())) {
					try {
						// thumb gets the cdn prefix in place, so later clicks and shares use the
						// full address.
						if (!TextUtils.isEmpty(cdn) && (!thumb.contains("http") || !thumb.startsWith("http"))) {
							thumb = cdn + thumb;
						}
						Uri ur = Uri.parse(thumb);
						chapterImage.setImageURI(ur);
					} catch (Exception e) {
						// The retry parses the same thumb again; any failure there is ignored, and
						// the header keeps its old image.
						try {
							Uri ur = Uri.parse(thumb);
							chapterImage.setImageURI(ur);
						} catch (Exception e1) {
						}
					}
				}
				chapterNameView.setText(chapter.getName() + "");
				// commentCount comes from the latest comment response, not from the chapter
				// object.
				chapterCommentView.setText(commentCount + "条评论");
			}
		} else {
			if (!StringUtils.isEmpty(thumb) && !TextUtils.isEmpty(thumb)) {
				try {
					if (!TextUtils.isEmpty(cdn) && (!thumb.contains("http") || !thumb.startsWith("http"))) {
						thumb = cdn + thumb;
					}
					Uri ur = Uri.parse(thumb);
					chapterImage.setImageURI(ur);
				} catch (Exception e) {
					try {
						Uri ur = Uri.parse(thumb);
						chapterImage.setImageURI(ur);
					} catch (Exception e1) {
					}
				}
			}
			chapterNameView.setText(chapterType == 0 ? "全部评论" : "章节不限");
			chapterCommentView.setText(commentCount + "条评论");
		}
	}

	/**
	 * 加载评论
	 */
	public void loadComments() {
		// With no network the list is hidden and the retry tip is shown, so tapping it calls this
		// method again.
		if (!appContext.isNetworkConnected()) {
			this.refreshListView.setVisibility(View.GONE);
			this.tipLayout.setVisibility(View.VISIBLE);
			this.tipImage.setImageResource(R.drawable.fail_img);
			this.tipText.setText("请点击图片重新进行加载");
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
			return;
		}

		// The user id goes with the request as "userid".
		int uid = appContext.getUserId();

		HttpRequest2 httpRequest =new HttpRequest2(appContext, (Class) null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object object) {
				// Only the first page refreshes the header, so paging does not reload the image.
				if (pageStart == 0) {
					updateChapterHeader(selectedChapter);
				}
				if (!newComments.isEmpty()) {
					refreshListView.setVisibility(View.VISIBLE);
					tipLayout.setVisibility(View.GONE);

					// A new first page replaces the list; later pages are appended. Example: start
					// 0 returns 20 items with end 20, so the next request sends start 20.
					if (pageStart == 0)
						comments.clear();
					comments.addAll(newComments);
					pageStart = lastPage;
				}  else if (pageStart == 0) {
					comments.clear();
					tipImage.setImageResource(R.drawable.no_comment_img);
					tipText.setText("这里空空的~快去组成评论吧");
					tipLayout.setVisibility(View.VISIBLE);
				}

				commentAdapter.notifyDataSetChanged();

			}
		});
		httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onData(String data) {
				try {
					JSONObject json = new JSONObject(data);
					// Without "end", lastPage keeps its old value, so the next page request would
					// send the same start again.
					if (json.has("end")) {
						lastPage = json.getInt("end");
					}
					commentCount = json.isNull("comment_num") ? 0 : json
							.getInt("comment_num");
					bookCount = json.isNull("book_num") ? 0 : json
							.getInt("book_num");
					allCount = json.isNull("all_num") ? 0 : json
							.getInt("all_num");
					// The first two picker entries exist only after loadChapterList succeeds;
					// until then the counts are written into them by loadChapterList itself.
					if (pickerOptions.size() >= 2) {
						if (allCount != 0) {
							pickerOptions.get(0).setName("全部评论" + "(" + allCount + ")");
						} else {
							pickerOptions.get(0).setName("全部评论");
						}
						if (bookCount != 0) {
							pickerOptions.get(1).setName("章节不限" + "(" + bookCount + ")");
						} else {
							pickerOptions.get(1).setName("章节不限");
						}
					}

					// newComments is cleared before parsing, so a failed parse cannot add the
					// previous page twice.
					newComments.clear();
					Comment.parseList(newComments, json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
		httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse error) {
				// The retry tip appears on error, but the list keeps any items it already holds.
				tipLayout.setVisibility(View.VISIBLE);
				tipImage.setImageResource(R.drawable.fail_img);
				tipText.setText("请点击图片重新进行加载");
			}
		});
		// Runs for both outcomes, so the loading dialog and the "load more" footer are always
		// closed.
		httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				refreshListView.hideFooterView();
			}
		});

		httpRequest.setUrl(ApiUrls.commentList);
		httpRequest.addParam("bid", Integer.valueOf(bookId));
		httpRequest.addParam("start", Integer.valueOf(pageStart));
		// The server gets the mode as "type" (0 all, 1 any chapter, 2 one chapter) together with
		// chapterid.
		httpRequest.addParam("type", Integer.valueOf(chapterType));
		httpRequest.addParam("author", Integer.valueOf(0));
		httpRequest.addParam("chapterid", Integer.valueOf(chapterId));
		httpRequest.addParam("userid", Integer.valueOf(uid));
		httpRequest.execute();

	}
	/**
	 * Set of platforms still waiting to be shared to; each flag is cleared when its share
	 * finishes, and the next share starts from it.
	 */
	private boolean qqShared;
	private boolean wxShared;
	private boolean wbShared;


	/**
	 * type picks the platform: 0 Weibo, 2 WeChat Moments, 4 QQ Zone. If that app is missing, a
	 * toast is shown and another pending platform is tried instead.
	 */
	public void shareTo(final String content, final int type) {
		if (type == 4 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.QQ)) {
			AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_qq), Toast.LENGTH_SHORT);
			if (wxShared) {
				shareTo(content, 2);
			} else if (wbShared) {
				shareTo(content, 0);
			}
			return;
		} else if (type == 2 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.WEIXIN)) {
			if (wbShared) {
				shareTo(content, 0);
			}
			AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_weixin), Toast.LENGTH_SHORT);

			return;
		} else if (type == 0 && !UMShareAPI.get(getContext()).isInstall((Activity) getContext(), SHARE_MEDIA.SINA)) {
			AppUtils.showToast(getContext(), getContext().getString(R.string.uninstall_sina), Toast.LENGTH_SHORT);
			wbShared = false;
			if (wxShared) {
				shareTo(content, 2);
			} else if (qqShared) {
				shareTo(content, 4);
			}
			return;
		}
		// The tip shows at once, while the share itself starts 2 s later.
		if (type == 0) {
			AppUtils.showTip(getActivity(), "正在分享到微博...");
		} else if (type == 2) {
			AppUtils.showTip(getActivity(), "正在分享到微信...");
		} else if (type == 4) {
			AppUtils.showTip(getActivity(), "正在分享到QQ空间...");
		}

		// The shared content uses thumb, the book name and chapterId as they are at call time.
		final ShareContent shareContent = ShareContentFactory.create(getActivity(), thumb, bookName, chapterId + "", bookId + "", content, type);
		final UMShareListener umShareListener = new UMShareListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {
				System.out.println("onStart:" + share_media.toString());
			}

			@Override
			public void onResult(SHARE_MEDIA share_media) {
				AppUtils.showMessage(getActivity(), "分享成功");

				// Each platform's callback clears its own flag, starts the next pending platform
				// and logs a per-platform success.
				if (share_media.name().equals("WEIXIN_CIRCLE")) {
					wxShared = false;
					if (wbShared) {
						shareTo(content, 0);
					} else if (qqShared) {
						shareTo(content, 4);
					}
					MobclickAgent.onEvent(getContext(), "event_discuss_share_success_circleoffriends_num");
					EventTracker.onEvent(getContext(), "event_discuss_share_success_circleoffriends_num", 0, null);

					// The total-success event is logged only when no other share is left pending
					// after this one, so a chain counts once.
					if (!qqShared && !wbShared) {
						MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
						EventTracker.onEvent(getContext(), "event_discuss_share_success_num", 0, null);
					}

				} else if (share_media.name().equals("QZONE")) {
					qqShared = false;
					if (wxShared) {
						shareTo(content, 2);
					} else if (wbShared) {
						shareTo(content, 0);
					}
					MobclickAgent.onEvent(getContext(), "event_discuss_share_success_qzone_num");
					EventTracker.onEvent(getContext(), "event_discuss_share_success_qzone_num", 0, null);

					// The Weibo callback below logs the total itself, so QZONE skips it only while
					// a Weibo share is still pending.
					if (!wbShared) {
						MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
						EventTracker.onEvent(getContext(), "event_discuss_share_success_num", 0, null);
					}

				} else if (share_media.name().equals("SINA")) {
					wbShared = false;
					if (wxShared) {
						shareTo(content, 2);
					} else if (qqShared) {
						shareTo(content, 4);
					}
					MobclickAgent.onEvent(getContext(), "event_discuss_share_success_weibo_num");
					EventTracker.onEvent(getContext(), "event_discuss_share_success_weibo_num", 0, null);

					MobclickAgent.onEvent(getContext(), "event_discuss_share_success_num");
					EventTracker.onEvent(getContext(), "event_discuss_share_success_num", 0, null);
				}

			}

			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable) {
				AppUtils.showMessage(getActivity(), "分享失败");
				if (share_media.name().equals("WEIXIN_CIRCLE")) {
					wxShared = false;
					if (wbShared) {
						shareTo(content, 0);
					} else if (qqShared) {
						shareTo(content, 4);
					}
				} else if (share_media.name().equals("QZONE")) {
					qqShared = false;
					if (wxShared) {
						shareTo(content, 2);
					} else if (wbShared) {
						shareTo(content, 0);
					}
				} else if (share_media.name().equals("SINA")) {
					wbShared = false;
					if (wxShared) {
						shareTo(content, 2);
					} else if (qqShared) {
						shareTo(content, 4);
					}
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media) {
				AppUtils.showMessage(getActivity(), "取消分享");
				if (share_media.name().equals("WEIXIN_CIRCLE")) {
					wxShared = false;
					if (wbShared) {
						shareTo(content, 0);
					} else if (qqShared) {
						shareTo(content, 4);
					}
				} else if (share_media.name().equals("QZONE")) {
					qqShared = false;
					if (wxShared) {
						shareTo(content, 2);
					} else if (wbShared) {
						shareTo(content, 0);
					}

				} else if (share_media.name().equals("SINA")) {
					wbShared = false;
					if (wxShared) {
						shareTo(content, 2);
					} else if (qqShared) {
						shareTo(content, 4);
					}
				}
			}
		};


		// Builds the ShareAction 2 s later on the main thread, using whatever activity is current
		// then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ShareContentFactory.share(new ShareAction(getActivity()),type, umShareListener,shareContent);
			}
		}, 2000);
	}

	/**
	 * Removes the first comment with that id and stops, since removing shifts the later items.
	 */
	protected void removeComment(int id) {
		int len = comments.size();
		for (int i = 0; i < len; i++) {
			if (comments.get(i).getCommentId() != id) {
				continue;
			}
			comments.remove(i);
			commentAdapter.notifyDataSetChanged();
			break;
		}
	}

	private void loadChapterList() {
		// A book id of -1 is refused with an error toast before any request is made.
		if (bookId == -1) {
			AppUtils.showToastRes(getActivity(), R.string.CartoonBookId_Error);
			return;
		}

		if (!appContext.isNetworkConnected()) {
			AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置",
					2000);
			return;
		}

		int uid = appContext.getUserId();

		HttpRequest2 httpRequest = new HttpRequest2(appContext,
				CartoonChapterObj.class, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object object) {

				// 请求数据成功

				CartoonChapterObj obj = (CartoonChapterObj)object;
				if (obj != null) {
					cdn = obj.getCdn();
					chapters = obj.getData();
					if (chapters != null) {
						Collections.reverse(chapters);
					}

					// Counts are added to the labels only if the comment response came first;
					// otherwise loadComments adds them later.
					if (allCount != 0) {
						pickerOptions.add(new ProvinceBean(0, "全部评论" + "(" + allCount + ")", "",""));
					} else {
						pickerOptions.add(new ProvinceBean(0, "全部评论", "",""));
					}
					if (bookCount != 0) {
						pickerOptions.add(new ProvinceBean(1, "章节不限" + "(" + bookCount + ")", "",""));
					} else {
						pickerOptions.add(new ProvinceBean(1, "章节不限", "",""));
					}
					// The chapter list can be null or empty, and then the picker holds only the
					// two filter entries.
					boolean flag = chapters != null;
					flag = flag && chapters.size() != 0;
					if (flag) {
						// Option ids run from 2 in list order, matching chapters.get(id - 2) in
						// the picker listener; the count is added only when it is non-zero.
						for (int i = 0; i < chapters.size(); i++) {
							if (chapters.get(i).getComment_nums() == 0) {
								pickerOptions.add(new ProvinceBean(i + 2, chapters.get(i).getName(), "",""));
							} else {
								pickerOptions.add(new ProvinceBean(i + 2, chapters.get(i).getName() + "(" + chapters.get(i).getComment_nums() + ")", "",""));
							}
						}

						// Until the user picks something, chapterId is the first chapter after
						// reversal.
						chapterId = chapters.get(0).getCid();
					}

				}
			}
		});

		httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onData(String data) {
			}
		});

		httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {

			}
		});

		httpRequest.setUrl(ApiUrls.chapterList);
		httpRequest.addParam("id", Integer.valueOf(bookId));
		httpRequest.addParam("userid", Integer.valueOf(uid));
		httpRequest.addParam("view_type", Integer.valueOf(1));
		// The response is cached under a fixed key with caching turned on.
		httpRequest.setCache(true, "get_chapter_list240");
		httpRequest.execute();
	}

	private int dpToPx(Context context, int dp) {
		// Adds 0.5 before the cast, which rounds to the nearest pixel; density 1.5 and 3 dp gives
		// 4.5 + 0.5 = 5.
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5F);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * isShown true slides the header down into view and false slides it up and out. The call is
	 * ignored if the header is already in that state, an animation is running, or the list fits on
	 * screen.
	 */
	public void slideHeader(final boolean isShown) {
		if (headerLayout != null) {
			boolean isHeaderShown = headerLayout.getVisibility() == View.VISIBLE;
			if (isShown != isHeaderShown && !animating && this.scrollDown) {
				TranslateAnimation animation;
				if (isShown) {
					// Starts one header height above its place and moves down to it; the header is
					// made visible when the animation starts.
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0f);

					animation.setAnimationListener(new Animation.AnimationListener() {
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
					// Moves up by its own height; the header is set to GONE only once the
					// animation ends.
					animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, -1.0f);
					animation.setAnimationListener(new Animation.AnimationListener() {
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
				animation.setDuration(500);
				// fillAfter keeps the final offset after the animation, so the header does not
				// jump back for a moment.
				animation.setFillAfter(true);
				headerLayout.startAnimation(animation);
			}

		}
	}

	/**
	 * Dismisses only if the dialog is showing, ignoring errors from dismiss, then always cancels
	 * it.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception ex) {
				;
			}
			dialog.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes every dialog this fragment may hold before it goes away; null dialogs are
		// skipped.
		dismissDialog(loadingDialog);
		dismissDialog(payReadDialog);
		dismissDialog(buyChapterDialog);
		// The adapter is released only if onCreateView created it.
		if (commentAdapter != null) {
			commentAdapter.release();
		}
	}


}
