/*
 * Shows the comments about one author as a paged list and opens a comment's detail screen when one
 * is tapped. The author id is kept in the fragment arguments under "bid", and onCreateView reads
 * it back, builds the list and adapter, and asks for the first page. loadComments is the single
 * fetch path: offset 0 replaces the list, while the offset saved in nextStart from the previous
 * response appends the next page when the list asks for more. A deleted comment triggers a reload
 * from offset 0, and the GIF views held by the adapter are destroyed with the fragment.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter7;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpManager;
import cn.qualelor.cartoon.http.HttpRequest;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.comment.BookCommentDetailsActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.widget.RefreshListView;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelAuthorFragment extends BaseFragment{
    
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Offset for the next page. It holds the last nonzero "next" value the server returned and
     * stays 0 until a page reports that more follow.
     */
    int nextStart;
    protected CommentAdapter7 commentAdapter;
    private int authorId;
    private PublishCooldown loginChecker;
    private AppContext appContext;
    
    private RefreshListView commentList;
    
    public NovelAuthorFragment(){
    }

    /**
     * The id goes into the arguments as well as the field because a fragment re-created by the
     * system goes through the empty constructor and keeps only its arguments.
     */
    public NovelAuthorFragment(int authorId){
        this.authorId = authorId;
        Bundle args = new Bundle();
        args.putInt("bid", authorId);
        setArguments(args);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel_author, container, false);
        // Arguments must be present here; getArguments() returns null unless they were set, so
        // callers are expected to use the int constructor.
        authorId = getArguments().getInt("bid");
        appContext = AppUtils.getAppContext(getActivity());
        initView(view);
        return view;
    }
    
    private void initView(View view){
        this.loginChecker = new PublishCooldown();
        
        this.commentList = (RefreshListView)view.findViewById(R.id.comments_list);
        this.commentAdapter = new CommentAdapter7(getActivity(), comments, 1, new CommentAdapter7.DeleteListener() {
            
            @Override
            public void onDeleted(int tag1, int tag2) {
                // After a delete the whole list is fetched again from offset 0, so the rows and
                // nextStart are rebuilt from the server's current data.
                loadComments(String.valueOf(authorId), 0);
            }
        });
        commentList.setAdapter(commentAdapter);
        this.commentAdapter.setItemClickListener(new CommentAdapter7.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tap goes on only when tryProceed allows it for this activity; when it
                // doesn't, nothing else happens.
                if (loginChecker.tryProceed(getActivity())) {
                    if (!appContext.isNetworkConnected()) {
                        appContext.checkNetworkAndTip();
                    } else {
                        Comment commentObj=comments.get(position);
                        Intent intent = new Intent(getActivity(),BookCommentDetailsActivity.class);
                        // A reply (parent id above 0) opens its thread at the root comment and
                        // passes its own id as the target. For example, parent 5, root 3 and id 9
                        // give id=3 and targetid=9. A top-level comment passes only its own id.
                        if(commentObj.getParentId()>0)
                        {
                            intent.putExtra("id", commentObj.getRootId());
                            intent.putExtra("targetid", commentObj.getCommentId());
                        }
                        else
                        {
                            intent.putExtra("id", commentObj.getCommentId());
                        }
                        intent.putExtra("pagetype", 1);
                        intent.putExtra("bookid", commentObj.getBookId());
                        startActivityForResult(intent, BookCommentDetailsActivity.REQUEST_CODE_REPLY);
                    }
                }
            }
        });
        loadComments(String.valueOf(authorId), 0);
        commentList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
                // Load-more sends the saved nextStart, so it requests the page after the last one
                // that reported more.
                loadComments(String.valueOf(authorId), nextStart);
            }
            
        });
    }
    public void loadComments(String bid,final int start) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ui", "NovelDetailActivity");
        params.put("ui_id", "NovelDetailActivity");
        params.put("bid", bid);
        // Users who are not logged in send user id 0.
        params.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
        params.put("start", start);
        HttpRequest httpRequest = new HttpRequest(HttpManager.getManager(getActivity()).getClient(),
                getActivity(),
                ApiEndpoints.authorCommentUrl,
                params,
                null,
                false,
                new HttpRequest.ResponseListener() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object result, int pageStart, int next,int count,int total){
                        // The listener hands back an untyped result, and for this request it is
                        // cast to a list of Comment.
                        ArrayList<Comment> data = (ArrayList<Comment>) result;
                        // A first page (start 0) replaces the list, even when it is empty. An
                        // empty later page leaves the list untouched.
                        if (start == 0 || !data.isEmpty()) {
                            if (start == 0) {
                                comments.clear();
                            }
                            comments.addAll(data);
                        }
                        // A nonzero next becomes the next offset. The adapter is notified of
                        // every page, the last one (next 0) included.
                        if (next != 0) {
                            nextStart = next;
                        }
                        // The last page (next 0) turns loading more off, so the same page is not
                        // fetched again; a first page with more after it turns it on again.
                        commentList.setIsPullEnable(next != 0);
                        commentList.hideFooterView();
                        commentAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onHttpError(HttpResponse response) {
                        // On a failed request only the loading footer is hidden. The list,
                        // nextStart and pull state are left unchanged, so the next load-more asks
                        // for the same offset again.
                        commentList.hideFooterView();
                    }

                    @Override
                    public void onRequestError(RequestError requestError) {
                        commentList.hideFooterView();
                    }
                });
        httpRequest.execute();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each GIF view the adapter collected is destroyed, and null entries are skipped.
        if (commentAdapter != null && commentAdapter.gifTexts != null) {
            for (GifTextView gifTextView : commentAdapter.gifTexts) {
                if (gifTextView != null) {
                    gifTextView.destroy();
                }
            }
        }
    }

}
