/*
 * Shows one book's comments in a pull-to-refresh list that loads page by page, and opens a detail
 * screen when a comment is tapped. Pulling down, the initial refresh and tapping the failure image
 * all reset the offset to 0 and reload; pulling up asks for the next page from the saved offset.
 * Each request parses its JSON in onData into newComments and endIndex, merges them into comments
 * in onSuccess, and closes the pull indicator in onFinish. Results from the detail screen then
 * delete or patch the matching entry in comments.
 */
package cn.qualelor.cartoon.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentListAdapter3;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activity must be a BookAllCommentActivity, because onAttach casts to it and the refresh
 * paths call its comment-count loaders.
 */
public class BookCommentListFragment2 extends BaseFragment {

    /**
     * Sent as the "bid" parameter by both loaders; stays 0 if the fragment was built without
     * arguments.
     */
    protected int bookId; 

    private AppContext appContext;
    /**
     * Mode switch: 0 selects loadHotComments and loadCommentNum; any other value selects
     * loadAllComments and loadNovelCommentNum. It is also handed to the adapter and the detail
     * screen.
     */
    private int pageType = 0;
    /**
     * Sent only by loadHotComments, as "chapterid".
     */
    private int chapterId;
    
    /**
     * Offset sent as "start". 0 means the first page and makes a successful response replace the
     * list; after a non-empty page it becomes endIndex.
     */
    protected int pageStart;
    /**
     * Last "end" value read from a response. If a response has no "end" key it keeps the previous
     * value, so pageStart can be set from an older page.
     */
    private int endIndex = 0;
    
    private RelativeLayout tipLayout;
    private ImageView tipImage;
    private TextView tipText;

    protected LoadingDialog loadingDialog;
    /**
     * Records whether the pending load came from a pull-down (true) or a pull-up (false), so the
     * matching completion method is called on the list afterwards.
     */
    private boolean refreshing;
    private PullToRefreshListView listView;
    protected CommentListAdapter3 commentAdapter;
    /**
     * Gates comment taps: a tap opens details only when tryProceed returns true.
     */
    private PublishCooldown networkChecker;
    private BookAllCommentActivity parentActivity; 

    /**
     * Backing list shared with the adapter; it is changed only here, followed by
     * notifyDataSetChanged.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Scratch list for the latest parsed page. onData fills it and onSuccess copies it into
     * comments.
     */
    private List<Comment> newComments = new ArrayList<Comment>();
    
    /**
     * @param bid 漫画或者小说的id
     */
    public static BookCommentListFragment2 newInstance(int bid, int type, int chapterid) {
        
        // Puts the ids in the argument Bundle rather than in fields, so onCreate can read them
        // back from getArguments when the system recreates the fragment.
        BookCommentListFragment2 fragment = new BookCommentListFragment2();
        
        Bundle args = new Bundle();
        args.putInt("bid", bid);
        args.putInt("type", type);
        args.putInt("chapterid", chapterid);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, bookId, pageType and chapterId keep their default of 0.
        if (args != null) {
            bookId = args.getInt("bid");
            pageType = args.getInt("type");
            chapterId = args.getInt("chapterid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_hot_comment, container, false);
        // The loaders use appContext and loadingDialog, so they can only run once onCreateView has
        // set these.
        appContext = AppUtils.getAppContext(getActivity());
        networkChecker = new PublishCooldown();
        loadingDialog = new LoadingDialog(this.getActivity());
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        tipLayout = (RelativeLayout) view.findViewById(R.id.tip_layout);
        tipImage = (ImageView) view.findViewById(R.id.tip_img);
        tipText = (TextView) view.findViewById(R.id.tip_txt);

        listView = (PullToRefreshListView) view.findViewById(R.id.comments_list);
        // Enables scroll loading and pull-up loading, so reaching the end of the list also
        // triggers onPullUpToRefresh and the next page.
        listView.setScrollLoadEnabled(true);
        final ListView refreshableView = listView.getRefreshableView();
        // Asks for an immediate pull-down refresh. The listener that performs the first load is
        // registered further down in this method.
        listView.doPullRefreshing(true, 0);
        listView.setPullLoadEnabled(true);
        refreshableView.setSelector(R.drawable.sel_background);
        // A transparent cache color hint lets the list keep its own background while scrolling.
        refreshableView.setCacheColorHint(Color.TRANSPARENT);

        // The adapter reads the same comments list that the loaders and removeComment change. Its
        // deletion callback is left empty, so deletions reach this list only through
        // onActivityResult.
        commentAdapter = new CommentListAdapter3(getActivity(), true, comments, pageType, 
                new CommentListAdapter3.OnCommentDeletedListener() {
                    @Override
                    public void onCommentDeleted(int commentId, int position) {
                    }
                });
        
        listView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // A full reload: the offset returns to 0, so the next successful response clears
                // the list before adding to it. The parent's comment count is refreshed as well.
                refreshing = true;
                pageStart = 0;
                if (pageType == 0){
                    if (parentActivity != null){
                        parentActivity.loadCommentNum();
                    }
                    loadHotComments();
                } else {
                    if (parentActivity != null){
                        parentActivity.loadNovelCommentNum();
                    }
                    loadAllComments();
                }
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // pageStart is left as is, so the request continues from the end of the last page.
                // With refreshing false, onFinish calls onPullUpRefreshComplete.
                refreshing = false;
                if (pageType == 0){
                    loadHotComments();
                } else {
                    loadAllComments();
                }
            }
        });

        refreshableView.setAdapter(commentAdapter);
        commentAdapter.setItemClickListener(new CommentListAdapter3.OnCommentItemClickListener() {
            @Override
            public void onCommentItemClick(int position) {
                
                // Checks the network before opening details. The position check below skips taps
                // on indexes the list no longer holds, for example after a removal.
                if (networkChecker.tryProceed(getActivity())) {
                    
                    if (!appContext.isNetworkConnected()) {
                        AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
                        
                    } else if (position < comments.size()){
                        
                        Comment comment = comments.get(position);
                        
                        Intent intent = new Intent(getActivity(), BookCommentDetailsActivity.class);
                        intent.putExtra("id", comment.getId());
                        intent.putExtra("bookid", comment.getBookId());
                        intent.putExtra("pagetype", pageType);
                        // The request code brings the detail screen's result back to
                        // onActivityResult, which applies a deletion or new counts.
                        startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_DETAIL);
                    }
                }
            }
        });

        tipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the failure prompt set by the loaders allows a reload. The empty-list tip
                // uses other text, so tapping its image does nothing.
                if (tipText.getText().equals("请点击图片重新进行加载")){
                    tipLayout.setVisibility(View.GONE);
                    if (loadingDialog != null){
                        loadingDialog.show();
                    }
                    refreshing = true;
                    // Same reset as a pull-down, with the loading dialog shown because no pull
                    // indicator is visible.
                    pageStart = 0;
                    if (pageType == 0){
                        if (parentActivity != null){
                            parentActivity.loadCommentNum();
                        }
                        loadHotComments();
                    } else {
                        if (parentActivity != null){
                            parentActivity.loadNovelCommentNum();
                        }
                        loadAllComments();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is of any other type.
        parentActivity = (BookAllCommentActivity)activity;
    }
    
    /**
     * 加载热门评论
     */
    public void loadHotComments() {

        // Without a network, sends no request: it shows the failure tip, ends whichever pull
        // animation is active and hides the dialog.
        if (!appContext.isNetworkConnected()) {
            tipLayout.setVisibility(View.VISIBLE);
            if (refreshing) {
                listView.onPullDownRefreshComplete();
            } else {
                listView.onPullUpRefreshComplete();
            }
            tipImage.setImageResource(R.drawable.fail_img);
            tipText.setText("请点击图片重新进行加载");
    
            if (loadingDialog != null){
                loadingDialog.dismiss();
            }

            AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
        } else {
            
            // The request carries the book, offset, user and chapter ids. Its callbacks share the
            // fields above.
            int userId = appContext.getUserId();
            HttpRequest2 httpRequest = new HttpRequest2(getActivity(), null, 
                    new HttpRequest2.SuccessCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            
                            // Example: a pull-down sends start=0, and the server returns 20
                            // comments with end=20. The list is cleared and refilled, and
                            // pageStart becomes 20. A pull-up then sends start=20; 20 more with
                            // end=40 are appended and pageStart becomes 40. An empty page at
                            // start=20 leaves the list and offset unchanged.
                            if (!newComments.isEmpty()) {
                                
                                tipLayout.setVisibility(View.GONE);
                                if (pageStart == 0) {
                                    comments.clear();
                                }
                                comments.addAll(newComments);
                                pageStart = endIndex;
                                
                            } else if (pageStart == 0) {
                                
                                // An empty first page clears stale entries and shows the
                                // empty-content tip instead of the list.
                                comments.clear();
                                tipImage.setImageResource(R.drawable.no_content_tip_img);
                                tipText.setText("这里空空的~");
                                tipLayout.setVisibility(View.VISIBLE);
                            }

                            commentAdapter.notifyDataSetChanged();
                        }
            });
            
            httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
                        @Override
                        public void onData(String jsonString) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
        
                                // Read before the comments are parsed, so a response whose list
                                // fails to parse can still update endIndex.
                                if (jsonObject.has("end")) {
                                    endIndex = jsonObject.getInt("end");
                                }
                                
                                // Cleared first so a failed or empty parse never lets onSuccess
                                // add the previous page a second time.
                                newComments.clear();
                                Comment.parseList(newComments, jsonObject);
                                
                            } catch (JSONException e) {
                                // On malformed JSON, the empty scratch list makes onSuccess treat
                                // the response as having no comments.
                                newComments.clear();
                                e.printStackTrace();
                            }
                        }
                    });
            
            httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
                @Override
                public void onError(HttpResponse response) {
                    // Shows the reload prompt but keeps the current comments and offset, so a
                    // retry from the image restarts at offset 0.
                    tipLayout.setVisibility(View.VISIBLE);
                    tipImage.setImageResource(R.drawable.fail_img);
                    tipText.setText("请点击图片重新进行加载");
                }
            });
            
            httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
                @Override
                public void onFinish() {
                    if (loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                    // Uses the flag set by whichever action started this request to close the
                    // matching pull indicator.
                    if (refreshing) {
                        listView.onPullDownRefreshComplete();
                    } else {
                        listView.onPullUpRefreshComplete();
                    }
                }
            });
            
            httpRequest.setUrl(ApiUrls.bookCommentUrl);
            httpRequest.addParam("bid", bookId);
            httpRequest.addParam("start", pageStart);
            httpRequest.addParam("userid", userId);
            httpRequest.addParam("chapterid", chapterId);
            
            httpRequest.execute();
        }
    }

    public void loadAllComments() {
        // Follows the same flow as loadHotComments but calls a different endpoint and sends no
        // chapter id. It shares comments, newComments, pageStart and endIndex with it.
        if (!appContext.isNetworkConnected()) {
            tipLayout.setVisibility(View.VISIBLE);
            if (refreshing) {
                listView.onPullDownRefreshComplete();
            } else {
                listView.onPullUpRefreshComplete();
            }
            tipImage.setImageResource(R.drawable.fail_img);
            tipText.setText("请点击图片重新进行加载");
    
            if (loadingDialog != null){
                loadingDialog.dismiss();
            }
            AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", 2000);
        } else {
            
            int userId = appContext.getUserId();
            
            HttpRequest2 httpRequest = new HttpRequest2(getActivity(), null, 
                    new HttpRequest2.SuccessCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            
                            // Same merge rule as the other loader: a non-empty page replaces the
                            // list at offset 0 or is appended otherwise, and then the offset moves
                            // to endIndex.
                            if (!newComments.isEmpty()) {
                                
                                tipLayout.setVisibility(View.GONE);
                                if (pageStart == 0) {
                                    comments.clear();
                                }
                                comments.addAll(newComments);
                                pageStart = endIndex;
                                
                            } else if (pageStart == 0) {
                                
                                comments.clear();
                                tipImage.setImageResource(R.drawable.no_content_tip_img);
                                tipText.setText("这里空空的~");
                                tipLayout.setVisibility(View.VISIBLE);
                            }

                            commentAdapter.notifyDataSetChanged();
                        }
            });
            
            httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
                        @Override
                        public void onData(String jsonString) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
        
                                if (jsonObject.has("end")) {
                                    endIndex = jsonObject.getInt("end");
                                }
                                
                                newComments.clear();
                                Comment.parseList(newComments, jsonObject);
                                
                            } catch (JSONException e) {
                                newComments.clear();
                                e.printStackTrace();
                            }
                        }
                    });
            
            httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
                @Override
                public void onError(HttpResponse response) {
                    tipLayout.setVisibility(View.VISIBLE);
                    tipImage.setImageResource(R.drawable.fail_img);
                    tipText.setText("请点击图片重新进行加载");
                }
            });
            
            httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
                @Override
                public void onFinish() {
                    if (loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                    if (refreshing) {
                        listView.onPullDownRefreshComplete();
                    } else {
                        listView.onPullUpRefreshComplete();
                    }
                }
            });
            
            // Only "bid", "start" and "userid" are sent for this mode.
            httpRequest.setUrl(ApiEndpoints.hotCommentUrl);
            httpRequest.addParam("bid", bookId);
            httpRequest.addParam("start", pageStart);
            httpRequest.addParam("userid", userId);
            
            httpRequest.execute();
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The detail screen reports either a deleted comment id or the updated counts of the
        // viewed comment. The defaults of 0 mean that missing extras change nothing.
        if (requestCode == BookCommentDetailsActivity.REQUEST_CODE_DETAIL) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                
                int del_id = data.getIntExtra("del_id", 0);
                
                // A positive deletion id takes precedence. Counts are applied only when no
                // deletion id is present and the returned comment id is positive.
                if (del_id > 0) {
                    removeComment(del_id);
                } else {
                    int comment_id = data.getIntExtra("id", 0);
                    if (comment_id > 0) {
                        int replyCount = data.getIntExtra("reply_count", 0);
                        int praiseCount = data.getIntExtra("praise_count", 0);
                        int isPraise = data.getIntExtra("is_praise", 0);
                        updateComment(comment_id, isPraise, praiseCount, replyCount);
                    }
                }
                
            }
        }
    }

    protected void removeComment(int id) {
        // Removes only the first comment with the given id. The break matters because length was
        // read before the removal and the loop would otherwise go past the shrunk list.
        int length = comments.size();
        for (int i = 0; i < length; i++) {
            Comment item = comments.get(i);

            if (item.getId() == id) {
                comments.remove(i);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    protected void updateComment(int id, int isPraise, int praiseCount, int replyCount) {
        // Writes the three counters into the first matching comment in place and refreshes the
        // adapter. Ids not present in the loaded pages are ignored.
        int length = comments.size();
        for (int i = 0; i < length; i++) {
            Comment item = comments.get(i);

            if (item.getId() == id) {
                item.setReplyCount(replyCount);
                item.setIsPraise(isPraise);
                item.setPraiseCount(praiseCount);
                commentAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases each GifTextView the adapter collected, skipping null entries, once the
        // fragment is destroyed.
        if (commentAdapter != null && commentAdapter.gifTexts != null){
            for (GifTextView tv: commentAdapter.gifTexts){
                if (tv != null){
                    tv.destroy();
                }
            }
        }
    }
}
