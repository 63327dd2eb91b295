/*
 * Shows a short preview of a book's comments in a tab of TiaomanNewDetailActivity, with a footer
 * button leading to the full comment list. onCreateView creates the two lists and calls bindViews,
 * which builds the adapter and footer, wires the three click paths, caches the host activity and
 * finally calls loadComments. The request's data listener parses the JSON into authorData and
 * stores the formatted counts. The success callback copies at most three of those entries into
 * commentData, picks the adapter mode and refreshes. onDestroy nulls the lists and adapter so that
 * network callbacks arriving later return early.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CommentAdapter3;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.netlib.http.core.HttpResponse;

/**
 * 评论TAB
 **/

public class TiaomanCommentFragment extends BaseFragment {

    private ListView commentList;
    //适配器
    private CommentAdapter3 commentAdapter;
    //view相关
    private View footerView;
    private RelativeLayout enterLayout;
    private TextView commentButton;
    private FragmentInteractionListener listener;
    private AppContext appContext;
    private TiaomanNewDetailActivity activity;
    private int bookId;
    //数据
    private CartoonBookDetailInfo bookDetail;
    /**
     * Entries handed to the adapter; each successful load appends up to three items, and only
     * onDestroy clears it.
     */
    private List<Comment> commentData = null;
    /**
     * Every parsed comment, from both author_data and comment_data; item clicks index into this
     * list directly.
     */
    private List<Comment> authorData = null;
    /**
     * Formatted author comment count passed to the adapter through setAuthorName; stays empty when
     * the response has no author_comment_num.
     */
    private String authorCommentCount = "";

    public TiaomanCommentFragment() {

    }

    /**
     * Stores the id and detail used for the request and launch extras; the no-arg constructor
     * leaves bookId 0 and bookDetail null, which every launch below guards against.
     */
    public TiaomanCommentFragment(int bookId, CartoonBookDetailInfo bookDetail) {
        this.bookId = bookId;
        this.bookDetail = bookDetail;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tiaoman_content_fragment, null);
        commentData = new ArrayList<>();
        authorData = new ArrayList<>();
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View view) {
        appContext = AppUtils.getAppContext(getContext());
        commentList = (ListView) view.findViewById(R.id.chapter_listview);
        commentAdapter = new CommentAdapter3(getActivity());
        commentList.setAdapter(commentAdapter);
        // The footer carries the button to the full comment list and is added as a non-selectable
        // row with no data object.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.strip_man_comment_btn_layout, null);
        enterLayout = (RelativeLayout) footerView.findViewById(R.id.enter_layout);
        addFooter();
        commentButton = (TextView) footerView
                .findViewById(R.id.commnet_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent commentIndent = new Intent(getActivity(),
                        TiaomanCommentListActivity.class);
                // Opens the full list; thumb and bookname are added only when bookDetail is
                // present.
                commentIndent.putExtra("bookid", bookId);
                if (bookDetail != null) {
                    commentIndent.putExtra("thumb", bookDetail.getThumb());
                    commentIndent.putExtra("bookname", bookDetail.getTitle());
                }
                AppUtils.launchActivity(getActivity(),
                        TiaomanCommentListActivity.class, commentIndent);
            }
        });
        commentAdapter.setItemClickListener(new CommentAdapter3.ItemClickListener() {
                              @Override
                              public void onItemClick(int position) {
                                  // Clicks act only when the adapter mode is not 0; onSuccess sets
                                  // it to 2 or 3.
                                  if(commentAdapter.getMode()!=0){
                                      Comment comment=authorData.get(position);
                                      Intent commentDetail = new Intent(getActivity(),
                                              TiaomanCommentDetailActivity.class);
                                      // A positive reply flag opens the thread by its root comment
                                      // id rather than the reply's own id.
                                      if (comment.getReplyFlag() > 0)//楼主评论作者回复
                                          commentDetail.putExtra("commentid",
                                                  comment.getRootCommentId());
                                      else
                                          commentDetail.putExtra("commentid",
                                                  comment.getCommentId());
                                      commentDetail.putExtra("bookid", comment.getBookId());
                                      commentDetail.putExtra("chapterid", comment.getChapterId());
                                      commentDetail.putExtra("pagetype", 0);
                                      commentDetail.putExtra("chapter_name", comment.getChapterName());
                                      commentDetail.putExtra("chapter_comment_num", comment.getChapterCommentNum());
                                      if (bookDetail != null) {
                                          commentDetail.putExtra("thumb", bookDetail.getThumb());
                                          commentDetail.putExtra("cdn", bookDetail.getCdn());
                                      }
                                      commentDetail.putExtra("cartoontype",1);
                                      startActivityForResult(commentDetail, 12);
                                  }

                              }
                          }
        );
        commentAdapter.setAuthorZoneListener(new CommentAdapter3.AuthorZoneListener() {
            @Override
            public void onAuthorZoneClick() {
                Intent intent=new Intent(getActivity(),TiaomanCommentListActivity.class);
                intent.putExtra("bookid",bookId);
                if (bookDetail != null) {
                    intent.putExtra("bookname",bookDetail.getTitle());
                    intent.putExtra("thumb",bookDetail.getThumb());
                }
                // Differs from the footer launch only by adding pagetype 2.
                intent.putExtra("pagetype",2);
                AppUtils.launchActivity(getActivity(),
                        TiaomanCommentListActivity.class, intent);
            }
        });
        // Cached before loadComments runs so onData can set the tab badge; a host that is not
        // TiaomanNewDetailActivity throws here.
        activity=(TiaomanNewDetailActivity)getActivity();
        //加载评论数据
        loadComments();
    }

    /**
     * Requests BOOK_COMMENTS with bid and userid. Errors and the finish event are ignored, so a
     * failed request leaves the adapter untouched. The success callback works from authorData and
     * authorCommentCount as filled by the data listener.
     */
    public void loadComments(){
        int uId = appContext.getUserId();
        HttpRequest2 httpRequest = new HttpRequest2(appContext, null,
                new HttpRequest2.SuccessCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        // Returns when onDestroy has already nulled the list or adapter.
                        if (authorData == null || commentAdapter == null)
                            return;
                        if (commentData == null)
                            commentData = new ArrayList<>();
                        // Example: five parsed comments add indices 0, 1 and 2; two parsed
                        // comments add both.
                        if (authorData.size() > 2) {
                            commentData.add(authorData.get(0));
                            commentData.add(authorData.get(1));
                            commentData.add(authorData.get(2));
                        } else {
                            commentData.addAll(authorData);
                        }
                        //设置模式
                        if (authorData.size() == 0) {
                            commentAdapter.setMode(3);
                        } else {
                            commentAdapter.setMode(2);
                            commentAdapter.setComments(commentData);
                        }
                        //更新评论
                        refreshAdapter();
                        //设置 更多
                        commentAdapter.setAuthorName(authorCommentCount);
                    }
                });
        httpRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
            @Override
            public void onData(String response) {
                // Returns when onDestroy has already run.
                if (authorData == null)
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String cmt_num = "";
                    // The badge changes only for a non-empty, non-zero count, so "0" leaves the
                    // previous badge text; 25000 would show as "2.5万".
                    if (jsonObject.has("comment_num")) {
                        cmt_num = jsonObject.getString("comment_num");
                        if (!StringUtils.isEmpty(cmt_num)
                                && Integer.parseInt(cmt_num) != 0) {
                            cmt_num =formatCount(Integer.parseInt(cmt_num));
                            activity.setTabBadgeText(cmt_num);
                        }
                    }
                    if (jsonObject.has("author_comment_num")) {
                        String autCmt = jsonObject
                                .getString("author_comment_num");
                        if (!StringUtils.isEmpty(autCmt)) {
                            authorCommentCount =formatCount(Integer.parseInt(autCmt));
                        }
                    }
                    // Cleared before parsing so a reload replaces the list; author_data is parsed
                    // first and comment_data is appended to the same list.
                    authorData.clear();
                    if (jsonObject.has("author_data")) {
                        Comment.parseList(authorData, jsonObject,
                                "author_data");
                    }
                    if (jsonObject.has("comment_data")) {
                        Comment.parseList(authorData, jsonObject,
                                "comment_data");
                    }
                } catch (JSONException e) {
                    // A JSON error is printed and keeps what was parsed before it, which may be an
                    // already cleared authorData.
                    e.printStackTrace();
                }
                System.out.println(response);
            }
        });
        httpRequest.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
            }
        });
        httpRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
            @Override
            public void onFinish() {

            }
        });
        httpRequest.setUrl(ApiUrls.BOOK_COMMENTS);
        httpRequest.addParam("bid", bookId);
        httpRequest.addParam("userid", uId);
        httpRequest.execute();

    }

    /**
     * Formats a count with one decimal rounded half up: 123456 becomes 12.3456, then 12.3, then
     * "12.3万"; 150000000 gives "1.5亿"; 10000 gives "1.0万" because the float keeps its trailing
     * zero; 9999 and below stay as plain digits.
     */
    private String formatCount(int count){
        String countStr="";
        if (count>99999999){
            float countNum= (count / 100000000f);
            String countd=String.valueOf(countNum);
            // Building the BigDecimal from the float's String form makes rounding act on the
            // printed digits, not on the float's binary expansion.
            BigDecimal countB=new BigDecimal(countd);
            countStr=String.valueOf(countB.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue())+"亿";
        }else if(count>9999){
            float countNum= (count / 10000f);
            String countd=String.valueOf(countNum);
            BigDecimal countB=new BigDecimal(countd);
            countStr=String.valueOf(countB.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue())+"万";
        }else{
            countStr = String.valueOf(count);
        }
        return countStr;
    }



    public void refreshAdapter() {
        if (commentAdapter != null)
            commentAdapter.notifyDataSetChanged();
    }

    /**
     * Guarded against a null list; bindViews calls it once the list and footer exist.
     */
    public void addFooter() {
        if (commentList != null)
            commentList.addFooterView(footerView, null, false);
    }

    public void removeFooter() {
        if (commentList.getFooterViewsCount() > 0) {
            if (commentList != null)
                commentList.removeFooterView(footerView);
        }
    }



    /**
     * Drops the lists and adapter so that late network callbacks hit their null checks and return.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentData != null) {
            for (int i = 0; i < commentData.size(); i++) {
            }
            commentData.clear();
            commentData = null;
        }
        if (authorData != null) {
            authorData.clear();
            authorData = null;
        }
        if (commentAdapter != null) {
            commentAdapter = null;
        }
    }

}
