/*
 * Shows a chapter's hot comments with pull-up paging, optionally under a chapter header with
 * cover, title and comment count that slides in and out as the list's bottom bar hides and shows.
 * newInstance writes fields directly instead of using an arguments bundle. Several of those fields
 * are static, so later calls overwrite what earlier instances read. onCreateView builds the views
 * once and calls loadComments. For each reply, onData parses into newComments and records the next
 * offset in totalCount, and onSuccess moves those comments into the adapter's `comments` list and
 * advances startOffset. loadCommentCount separately fetches a "hot_num" count into the header,
 * using formatCount. onDestroy closes both dialogs and releases the adapter.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentListAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HotCommentFragment extends Fragment {

    private AppContext appContext;
    /**
     * 评论列表
     */
    private CommentListAdapter2 hotCommentAdapter;
    double slideOffset;

    private PayReadDialog commentDialog;
    private BuyChapterDialog reportDialog;
    private CartoonBookChapterInfo currentChapter;
    private PayDialogBean payDialogBean;
    private int state;
    private RequestQueue netRequest;

    private View rootView;
    private TextView commentCountView;
    private LoadingDialog loadingDialog;

    RelativeLayout headerLayout;
    /**
     * Static and written by both newInstance overloads, so the latest call decides whether every
     * instance builds and animates the header.
     */
    private static boolean hasHeader = false;

    private PullToRefreshListView refreshListView;
    private ListView listView;

    private ImageView tipImage;
    private TextView tipText;
    private RelativeLayout tipLayout;
    /**
     * Per-response buffer filled by onData; onSuccess copies its contents into `comments`, which
     * the adapter renders.
     */
    private List<Comment> newComments = new ArrayList<Comment>();
    private List<Comment> comments = new ArrayList<Comment>();
    private int pageIndex;
    /**
     * bookId and chapterId belong to each instance. The other fields here are static, so every
     * instance shares one value. The most recent newInstance call sets it for all of them,
     * including fragments that already exist.
     */
    private int bookId;
    private int chapterId;
    private static String bookTitle;// 书名
    private static String thumbUrl;// 缩略图

    private static int commentCount;
    private static String chapterName;
    /**
     * Next offset from the reply's "end" key; copied into startOffset after a non-empty page.
     */
    private int totalCount;

    /**
     * True from the start to the end of a header animation; animateHeader checks it so a new slide
     * cannot begin while one is running.
     */
    private Boolean animating =false;
    /**
     * Set on each scroll callback. The header only animates while the list has more rows than fit
     * on screen.
     */
    private static boolean listScrollable = false;


    private PublishCooldown clickGuard;

    /**
     * Header variant. Because the fields are set on the object and not in an arguments bundle, an
     * instance created through the empty constructor keeps bookId and chapterId at 0. This
     * overload always sets the shared cartoon type to 1.
     */
    public static  HotCommentFragment newInstance(int bookId,String bookTitle,int chapterId,String thumbUrl,int commentCount,String chapterName,String url,boolean header,int luytoutid) {
        HotCommentFragment fragment = new HotCommentFragment();
        fragment.bookId = bookId;
        fragment.chapterId = chapterId;
        fragment.bookTitle = bookTitle;
        fragment.thumbUrl = thumbUrl;
        fragment.commentCount = commentCount;
        fragment.chapterName = chapterName;
        fragment.cdnUrli = url;
        fragment.hasHeader = header;
        fragment.layoutid = luytoutid;
        HotCommentFragment.cartoonType=1;
        return fragment;
    }


    /**
     * No-header variant. It does not touch commentCount, chapterName, cdnUrli or layoutid, so
     * those static fields keep whatever an earlier header-variant call set.
     */
    public static  HotCommentFragment newInstance(int bookId,String bookTitle,int chapterId,String thumbUrl,int cartoonType) {
        HotCommentFragment fragment = new HotCommentFragment();
        fragment.bookId = bookId;
        fragment.bookTitle = bookTitle;
        fragment.chapterId = chapterId;
        fragment.thumbUrl = thumbUrl;
        fragment.hasHeader = false;
        HotCommentFragment.cartoonType=cartoonType;
        return fragment;
    }

    public HotCommentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

    }

    private ArrayList<CartoonBookChapterInfo> chapterInfos = new ArrayList<CartoonBookChapterInfo>();
    /**
     * Offset sent as "start". 0 means the first page, and the retry tap resets it so the reload
     * replaces the list.
     */
    private int startOffset = 0;

    /**
     * Layout mode from the header overload; value 1 hides the chapter selector in initViews.
     */
    private static int layoutid;

    /**
     * Prefix for relative thumbnail paths, also passed on as "cdn" to the detail and reading
     * screens.
     */
    private static String cdnUrli;

    private static int cartoonType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so setup and the first request
        // happen only once per instance.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_hot_comment, container, false);
            appContext = AppContext.getInstance();
            clickGuard = new PublishCooldown();
            clickGuard.setIntervalMillis(2000L);
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(getActivity());
            }
            initViews(rootView);
            loadComments();
        }
        return rootView;
    }

    private void initViews(View v) {
        headerLayout = (RelativeLayout)v.findViewById(R.id.header_layout);
        tipLayout = (RelativeLayout)v.findViewById(R.id.tip_layout);
        tipImage = (ImageView)v.findViewById(R.id.tip_img);
        tipText = (TextView)v.findViewById(R.id.tip_txt);
        refreshListView = (PullToRefreshListView)v.findViewById(R.id.refreshListview);
        if(layoutid==1){
            v.findViewById(R.id.chapter_selecter).setVisibility(View.GONE);
        }
        listView = refreshListView.getRefreshableView();
        // The list reports its bottom bar showing or hiding; the header follows it only in the
        // header variant.
        refreshListView.setmShowHiddenBottomBarListerner(new PullToRefreshListView.OnShowHiddenBottomBarListerner() {
            @Override
            public void onShowHidden(Boolean isBottomHiden) {
                if (hasHeader) {
                    animateHeader(isBottomHiden);
                }
            }
        });
        // Pull-down refresh is off. Loading is driven only by pulling up or scrolling to the end,
        // both of which reach onPullUpToRefresh.
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setPullRefreshEnabled(false);
        listView.setSelector(R.drawable.sel_background);
        refreshListView.setPullLoadEnabled(true);
        listView.setCacheColorHint(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);
        if (hasHeader) {
            headerLayout.setVisibility(View.VISIBLE);
            // Adds the inflated item as a non-selectable first list row. The cover, title and
            // count are then looked up in the fragment root passed in, not in that row.
            addChapterHeader(v);
        } else {
            headerLayout.setVisibility(View.GONE);
        }
        hotCommentAdapter = new CommentListAdapter2(getActivity(),comments,0,
                new CommentListAdapter2.OnCommentRemovedListener() {
                    @Override
                    public void onDeleted(int removedCount, int firstPosition) {

                    }
                });
        listView.setAdapter(hotCommentAdapter);
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list is scrollable exactly when fewer rows are visible than it holds;
                // animateHeader reads this.
                if(visibleItemCount<totalItemCount){
                    listScrollable =true;
                }else {
                    listScrollable =false;
                }
            }
        });
        hotCommentAdapter.setOnCommentClickListener(new CommentListAdapter2.OnCommentClickListener() {
            @Override
            public void onCommentClick(int position) {
                if(clickGuard.tryProceed(getActivity())) {
                    // The bound check drops taps on positions beyond the current list; replies
                    // open on their parent comment, as the id choice below shows.
                    if (position < comments.size()) {
                        Comment comment = comments.get(position);
                        Intent intent = new Intent(getActivity(), TiaomanCommentDetailActivity.class);
                        if (comment.getParentId() != 0) {
                            intent.putExtra("commentid", comment.getParentId());
                        } else {
                            intent.putExtra("commentid", comment.getCommentId());
                        }
                        intent.putExtra("bookid", comment.getBookId());

                        intent.putExtra("chapterid", chapterId != 0 ? chapterId : comment.getChapterId());
                        intent.putExtra("pagetype", 0);
                        intent.putExtra("chapter_name", comment.getChapterName());
                        intent.putExtra("chapter_comment_num", 0);
                        intent.putExtra("thumb", thumbUrl);
                        intent.putExtra("cdn", cdnUrli);
                        intent.putExtra("cartoontype",cartoonType);
                        startActivityForResult(intent, 12);
                    }
                }
            }
        });

        refreshListView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // Pull-up or scroll-to-end requests the next page from startOffset.
                loadComments();
            }
        });
        tipImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (tipText.getText().equals("请点击图片重新进行加载")) {
                    tipLayout.setVisibility(View.GONE);
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    // Resetting the offset makes the next successful page replace the list instead
                    // of appending to it.
                    startOffset = 0;

                    loadComments();
                }
            }
        });
    }

    public void addChapterHeader(View view){

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.chapter_des_header_item, null, false);
        listView.addHeaderView(headerView, null, false);

        LinearLayout chapterProfileLayout = (LinearLayout) view.findViewById(R.id.chapter_ll);
        SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.chapter_img);
        TextView title = (TextView) view.findViewById(R.id.chapter_name);
        commentCountView = (TextView) view.findViewById(R.id.chapter_comment_num);

        GenericDraweeHierarchy hierarchy = img.getHierarchy();
        hierarchy.setPlaceholderImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        hierarchy.setFailureImage(getResources().getDrawable(R.drawable.icon_cover_home01));
        // Rounds the cover corners by 5 dp converted to pixels, e.g. 15 px at density 3.
        hierarchy.setRoundingParams(RoundingParams.fromCornersRadius((float) dpToPx(getActivity(), 5)));

        if (!StringUtils.isEmpty(thumbUrl)) {
            try {
                // relative paths are resolved against the CDN address
                if (!thumbUrl.contains("http") || !thumbUrl.startsWith("http")) {
                    // thumbUrl is static, so this prefixed value replaces the shared field and is
                    // what both click handlers below pass on.
                    thumbUrl = cdnUrli + thumbUrl;
                }
                img.setImageURI(Uri.parse(thumbUrl));

            } catch (Exception e) {
                try {
                    img.setImageURI(Uri.parse(thumbUrl));
                } catch (Exception e1) {
                }
            }
        }
        title.setText(chapterName);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only this tap goes through clickGuard; the layout click below opens the same
                // chapter without throttling.
                if(clickGuard.tryProceed(getActivity())) {
                    TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, getActivity(), bookTitle, thumbUrl, chapterName, null, true, 1, cdnUrli);
                }

            }
        });
        chapterProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TiaomanReadActivity.openChapter(bookId, chapterId, 0, true, getActivity(), bookTitle, thumbUrl, chapterName, null, true, 1, cdnUrli);
            }
        });
        // Starts with the count given to newInstance; loadCommentCount can overwrite it with the
        // server's value.
        commentCountView.setText(commentCount+"条评论");
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 5 dp at density 2.625
     * gives 13.125 + 0.5 = 13.625, then 13.
     */
    private int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)((float)dp*density + 0.5F);
    }
    /**
     * Requests the hot comment count for this book and chapter and writes it to commentCountView,
     * which addChapterHeader sets, so it needs the header variant.
     */
    public void loadCommentCount(){
        int userId = AppUtils.getAppContext(getActivity()).getUserId();
        HttpRequest2 httpRequest = new HttpRequest2(getActivity(), null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {

            }
        });
        httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
            @Override
            public void onData(String result) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    if(jsonObject.has("hot_num")){
                        String hotNum = jsonObject.getString("hot_num");
                        // A missing, empty or zero count shows "0条评论". A value that is not an
                        // integer throws NumberFormatException, which the JSONException catch does
                        // not handle.
                        if(!StringUtils.isEmpty(hotNum) && Integer.parseInt(hotNum)!=0){
                            commentCountView.setText(formatCount(Integer.parseInt(hotNum))+"条评论");
                        }else {
                            commentCountView.setText("0条评论");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
            @Override
            public void onFinish() {
            }
        });
        httpRequest.setUrl(ApiUrls.CHAPTER_COMMENT_COUNT);
        httpRequest.addParam("bookid", bookId);
        httpRequest.addParam("userid", userId);
        httpRequest.addParam("chapterid", chapterId);
        httpRequest.execute();
    }

    /**
     * Scales by 亿 above 99,999,999 and by 万 above 9,999, keeping one decimal rounded half-up. The
     * decimal string of the float is rounded, not its binary value. Examples: 12345 → "1.2345" →
     * "1.2万"; 10000 → "1.0万"; 150000000 → "1.5亿"; 9999 → "9999".
     */
    private String formatCount(int count){
        if(count>99999999){
            String s = String.valueOf(count / 100000000f);
            return String.valueOf(new BigDecimal(s).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "亿";
        }else if(count>9999) {
            String s = String.valueOf(count / 10000f);
            return String.valueOf(new BigDecimal(s).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
        }else {
            return String.valueOf(count);
        }
    }
    public void loadComments() {
        // Offline: hide the list and show the failure tip, which makes the tip image a retry
        // button.
        if (!appContext.isNetworkConnected()) {
            refreshListView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
            tipImage.setImageResource(R.drawable.fail_img);
            tipText.setText("请点击图片重新进行加载");
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            AppUtils.showToast(getActivity(),
                    "网络连接失败，请检查网络设置", 2000);
        } else {
        	int userId = appContext.getUserId();
            final HttpRequest2 httpRequest = new HttpRequest2(getActivity(),null, new HttpRequest2.SuccessCallback() {
				@Override
				public void onSuccess(Object data) {
                    // A non-empty page replaces the list when startOffset is 0 and is appended
                    // otherwise. Example: offset 0 and a reply with 10 comments and end 10 gives
                    // 10 rows, and the next pull-up sends start=10.
                    if (!newComments.isEmpty()) {
                        refreshListView.setVisibility(View.VISIBLE);
                        tipLayout.setVisibility(View.GONE);
                        if(startOffset == 0) {
                            comments.clear();
                        }
                        comments.addAll(newComments);
                        startOffset =totalCount;
                    }else {
                        // An empty first page clears the list and shows the empty tip. An empty
                        // later page changes nothing, leaving the rows already loaded.
                        if(startOffset == 0) {
                            comments.clear();
                            tipImage.setImageResource(R.drawable.no_content_tip_img);
                            tipText.setText("这里空空的~");
                            tipLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    hotCommentAdapter.notifyDataSetChanged();
				}
            });
            httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
                @Override
                public void onData(String result) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // Without "end", totalCount keeps its earlier value, so the next request
                        // repeats the same offset.
                        if(jsonObject.has("end")){
                            totalCount = jsonObject.getInt("end");
                        }
                        // Emptied before parsing so onSuccess sees only this reply's comments.
                        newComments.clear();
                        Comment.parseHotComments(newComments, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
				@Override
				public void onError(HttpResponse e) {
					// Shows the retry tip without hiding the list, so existing rows stay behind
					// it.
					tipLayout.setVisibility(View.VISIBLE);
					tipImage.setImageResource(R.drawable.fail_img);
					tipText.setText("请点击图片重新进行加载");
				}
            });
            httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
                @Override
                public void onFinish() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Ends the pull-up loading state after any outcome, so the next pull-up can
                    // trigger another load.
                    refreshListView.onPullUpRefreshComplete();
                }
            });
            httpRequest.setUrl(ApiUrls.CHAPTER_HOT_COMMENTS);
            httpRequest.addParam("bid", bookId);
            httpRequest.addParam("start", startOffset);
            httpRequest.addParam("chapterid", chapterId);
            httpRequest.addParam("userid", userId);
            httpRequest.execute();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void animateHeader(boolean isBottomHiden){
        // Animates only when the requested state differs from the header's current visibility, no
        // slide is running, and the list can scroll. A hidden bottom bar slides the header in; a
        // shown one slides it out.
        if(isBottomHiden!=(headerLayout.getVisibility()==View.VISIBLE?true:false) && !animating && listScrollable){
            Animation animation;
            if(isBottomHiden){
                // Moves from one full header height above its place (-1 relative to itself) down
                // to its place.
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f,
                        Animation.RELATIVE_TO_SELF,-1f,Animation.RELATIVE_TO_SELF,0f);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Made visible as the slide-in starts so the motion can be seen.
                        headerLayout.setVisibility(View.VISIBLE);

                        animating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating =false;
                    }
                });

            }else {
                // Moves from its place up by its own full height.
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f,
                        Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,-1f
                );
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating =true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden only after the slide-out finishes, so the motion stays visible.
                        headerLayout.setVisibility(View.GONE);
                        animating =false;
                    }
                });
            }

            animation.setDuration(500);
            // Keeps the end position of the translation after the animation finishes.
            animation.setFillAfter(true);
            headerLayout.startAnimation(animation);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Null is ignored. dismiss runs only while the dialog is showing and any exception from it is
     * swallowed; cancel is then called in every non-null case.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
        dialog.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismissDialog ignores null, so dialogs that were never created are skipped.
        dismissDialog(reportDialog);
        dismissDialog(commentDialog);

        if(hotCommentAdapter!=null){
            // Lets the adapter free what it holds before the fragment is gone.
            hotCommentAdapter.release();
        }
    }
}
