/*
 * Shows a paged list of author comments for one book, fetched from the AUTHOR_COMMENTS endpoint.
 * Book id, thumbnail and cartoon type come from the arguments bundle that newInstance builds and
 * onCreate reads. onCreateView builds the views once and requests the first page; each load-more
 * from the list requests the next page from offset `start`. For each response, onData parses the
 * items into the `comments` buffer and stores the next offset in `end`. onSuccess then moves that
 * buffer into `displayedComments`, which the adapter shows. Tapping a comment opens its detail
 * screen, and tapping the failure image reloads from the first page.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter4;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.RefreshListView;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.netlib.http.core.HttpResponse;

public class AuthorCommentFragment extends BaseFragment {


    private AppContext appContext;
    private RefreshListView refreshListView;
    /**
     * Per-response buffer: onData empties and refills it on each reply, and onSuccess copies its
     * items into displayedComments, so the adapter never holds this list.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Next offset reported by the server under "end". It keeps its previous value when a reply
     * lacks that key, and is copied into start only after a non-empty page.
     */
    private int end;
    /**
     * Set per instance from the fragment arguments.
     */
    private int bookId;
    /**
     * Never assigned here, so it stays 0 and the click handler falls back to each comment's own
     * chapter id.
     */
    private int chapterId;
    private String thumbUrl;// 缩略图
    /**
     * 评论列表
     */
    private CommentAdapter4 commentAdapter;
    /**
     * Throttles comment taps; onCreate sets its interval to 2000 ms.
     */
    private PublishCooldown clickGuard;
    private RelativeLayout tipLayout;
    private ImageView tipImage;
    private TextView tipText;
    private LoadingDialog loadingDialog;
    private View rootView;
    /**
     * The list the adapter renders. It is cleared only when a page requested at offset 0 comes
     * back, so load-more pages are appended.
     */
    private List<Comment> displayedComments = new ArrayList<Comment>();
    /**
     * Offset sent as the "start" parameter. 0 marks the first page, and the retry tap resets it so
     * the reload replaces the list.
     */
    private int start = 0;
    private int cartoonType;


    public AuthorCommentFragment() {

        //构造函数为空
    }
    /**
     * Values go into the arguments bundle rather than fields, so onCreate can read them again when
     * the framework recreates the fragment from its arguments.
     */
    public static AuthorCommentFragment newInstance(int bookId,String thumbUrl,int cartoonType) {

        AuthorCommentFragment fragment = new AuthorCommentFragment();
        Bundle args = new Bundle();
        args.putInt("bookId", bookId);
        args.putString("thumbUrl", thumbUrl);
        args.putInt("cartoonType", cartoonType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        if (args != null) {
            bookId = args.getInt("bookId");
            thumbUrl = args.getString("thumbUrl");
            cartoonType = args.getInt("cartoonType");
        }
        // appContext must exist before loadComments runs, and onCreateView, which calls it, comes
        // after onCreate.
        appContext = AppUtils.getAppContext(getActivity());
        clickGuard = new PublishCooldown();
        clickGuard.setIntervalMillis(2000L);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so views are wired and the first
        // page is requested only once per fragment instance.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_strip_man_author_comment, container, false);
            initViews(rootView);
            loadComments();
        }
        return rootView;
    }


    public void initViews(View v) {
        tipLayout = (RelativeLayout)v.findViewById(R.id.tip_layout);
        tipImage = (ImageView)v.findViewById(R.id.tip_img);
        tipText = (TextView)v.findViewById(R.id.tip_txt);
        refreshListView = (RefreshListView)v.findViewById(R.id.refreshListview);
        commentAdapter = new CommentAdapter4(getActivity(),displayedComments,0, new CommentAdapter4.OnCommentChangeListener() {
            @Override
            public void onCommentChanged(int removedCount, int firstPosition) {
            }
        });
        refreshListView.setAdapter(commentAdapter);
        commentAdapter.setClickListener( new CommentAdapter4.OnPositionClickListener() {
            @Override
            public void onPositionClick(int position) {
                // A tap that arrives within 2 s of the last accepted one is dropped.
                if(clickGuard.tryProceed(getActivity())) {
                    if (position < displayedComments.size()) {
                        Comment comment = displayedComments.get(position);
                        Intent intent = new Intent(getActivity(),TiaomanCommentDetailActivity.class);
                        // A reply carries its parent's id, and the detail screen is opened on that
                        // parent; a top-level comment (parent id 0) opens on its own id.
                        if (comment.getParentId() != 0) {
                            intent.putExtra("commentid", comment.getParentId());
                        } else {
                            intent.putExtra("commentid", comment.getCommentId());
                        }
                        intent.putExtra("bookid", comment.getBookId());

                        intent.putExtra("chapterid",chapterId!=0?chapterId:comment.getChapterId());
                        intent.putExtra("chapter_name",comment.getChapterName());
                        intent.putExtra("pagetype",0);
                        intent.putExtra("chapter_comment_num", 0);
                        intent.putExtra("thumb",thumbUrl);
                        intent.putExtra("cdn","");
                        intent.putExtra("cartoontype",cartoonType);
                        startActivityForResult(intent, 12);
                    }
                }
            }
        });
        refreshListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
                loadComments();
            }
        });
        tipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tip image acts as a retry button only while the failure text is shown; the
                // same image under the empty-content text does nothing.
                if(tipText.getText().equals("请点击图片重新进行加载")){
                    tipLayout.setVisibility(View.GONE);
                    if(loadingDialog!=null){
                        loadingDialog.show();
                    }
                    start=0;
                    loadComments();
                }
            }
        });
    }

    public void loadComments(){
        // Offline: hide the list and show the failure tip, which turns the tip image into the
        // retry button above.
        if (!appContext.isNetworkConnected()) {
            refreshListView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
            tipImage.setImageResource(R.drawable.fail_img);
            tipText.setText("请点击图片重新进行加载");

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            AppUtils.showToast(getActivity(),"网络连接失败，请检查网络设置", 2000);
        }else {
        	int userId = appContext.getUserId();
            final HttpRequest2 httpRequest = new HttpRequest2(getActivity(),null, new HttpRequest2.SuccessCallback() {
				@Override
				public void onSuccess(Object data) {
					// A non-empty page replaces the list when start is 0 and is appended
					// otherwise. Example: start 0, reply with 20 items and end 20 gives 20 rows
					// and start 20, so the next load-more sends start=20.
					if (!comments.isEmpty()) {
						refreshListView.setVisibility(View.VISIBLE);
						tipLayout.setVisibility(View.GONE);
                        if(start == 0){
                        	displayedComments.clear();
                        }
                        displayedComments.addAll(comments);
                        start = end;
					}else {
                        // An empty first page shows the empty tip. An empty later page leaves the
                        // list as it is, since it only means nothing more came back.
                        if(start == 0){
                            tipLayout.setVisibility(View.VISIBLE);
                            tipImage.setImageResource(R.drawable.no_content_tip_img);
                            tipText.setText("这里空空的~");
                            displayedComments.clear();
                        }
                    }
                    commentAdapter.notifyDataSetChanged();
				}
            });
            httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
                @Override
                public void onData(String result) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // Without "end" in the reply, `end` keeps its old value, so start does not
                        // move and the next load-more asks for the same offset.
                        if(jsonObject.has("end")){
                            end = jsonObject.getInt("end");
                        }
                        // The buffer is emptied before parsing so that onSuccess sees only this
                        // reply's comments.
                        comments.clear();
                        Comment.parseAuthorComments(comments, jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
				@Override
				public void onError(HttpResponse e) {
					// Shows the retry tip but leaves the list visibility unchanged.
					tipLayout.setVisibility(View.VISIBLE);
					tipImage.setImageResource(R.drawable.fail_img);
					tipText.setText("请点击图片重新进行加载");
				}
            });
            httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
                @Override
                public void onFinish() {
                    // Runs after any outcome and ends both the list's load-more footer and the
                    // full-screen loading dialog.
                    refreshListView.hideFooterView();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
            httpRequest.setUrl(ApiUrls.AUTHOR_COMMENTS);
            httpRequest.addParam("bid", bookId);
            httpRequest.addParam("start", start);
            httpRequest.addParam("userid", userId);
            httpRequest.execute();
        }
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
	public void onDestroy() {
		super.onDestroy();
        // Destroys every GIF view the adapter collected, then clears and drops the adapter's list.
        if(commentAdapter!=null){ if(commentAdapter.gifViews!=null){for(GifTextView view:commentAdapter.gifViews){
            if(view!=null)view.destroy();}commentAdapter.gifViews.clear();commentAdapter.gifViews=null;}
            }
        }
	}
