/*
 * Action sheet for managing one comment, offering pin or unpin, report and delete. The comment
 * comes either from a Comment (setComment or setCommentWithLayout) or from a
 * ZpComicCommentsRequerBead (setRequestBean). Each setter labels the pin button from the current
 * top index and hides the report row when the comment belongs to the logged-in user. Pinning is
 * done here with a signed request whose result is written back to the held object. Report and
 * delete are only forwarded to the CommentActionListener as type codes. Every button, and a click
 * on the root layout, dismisses the sheet.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.AuthorManagerCommentInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.ZpComicCommentsRequerBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.util2.GsonUtils;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * 评论弹窗管理
 */
public class CommentManageDialog extends BaseDialog implements View.OnClickListener{
    private Button btnTop, btnReport,deleteButton,cancelButton;
    private Comment comment;
    private CommentActionListener listener;
    private LinearLayout topLayout,reportLayout;
    private RelativeLayout rootLayout;
    private Context context;
    private ZpComicCommentsRequerBead requestBean;
    /**
     * Top index values compared against the pin response: 0 is treated as unpinned and 1 as
     * pinned.
     */
    private int noTopIndex = 0;
    private int topIndex = 1;
    private int placeholderIndex =2;
    /**
     * Codes passed to onActionSelected: 0 for report, 1 for delete.
     */
    private int reportType = 0;
    private int deleteType = 1;
    /**
     * The host carries out the report or delete itself; this dialog sends no request for either.
     */
    public interface CommentActionListener {
        void onActionSelected(int type);
    }
    public void setActionListener(CommentActionListener listener) {
        this.listener = listener;
    }
    public CommentManageDialog(Context context) {
        super(context, R.style.Dialog_props);
        this.context = context;
        initViews(context);
    }
    public CommentManageDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initViews(context);
    }
    protected CommentManageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        initViews(context);
    }
    private void initViews(Context context) {
        setContentView(R.layout.author_manager_dialog);
        rootLayout = (RelativeLayout)findViewById(R.id.parent);
        topLayout = (LinearLayout)findViewById(R.id.ll_top);
        reportLayout = (LinearLayout)findViewById(R.id.ll_report);
        btnTop = (Button)findViewById(R.id.btn_top);
        btnReport = (Button)findViewById(R.id.btn_report);
        deleteButton = (Button)findViewById(R.id.item_delete);
        cancelButton = (Button)findViewById(R.id.item_dialog_cancel);
        bindClicks();
    }
    private void bindClicks() {
        btnTop.setOnClickListener(this);
        btnReport.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
    }
    /**
     * A comment set here takes precedence over any request bean in toggleTop, because the comment
     * is checked first; a null comment leaves the labels unchanged.
     */
    public void setComment(Comment comment) {
        this.comment = comment;
        updateButtons(comment);
    }
    /**
     * A type of 1 also hides the pin row; any other value shows it.
     */
    public void setCommentWithLayout(Comment comment, int type) {
        this.comment = comment;
        updateButtonsWithLayout(comment, type);
    }
    private void updateButtons(Comment comment) {
        if (comment == null) return;
        if (comment.getTopIndex() == 0) {
            btnTop.setText(R.string.set_top);
        } else {
            btnTop.setText(R.string.cancel_top);
        }
        // Compared with the user id AppContext holds at the time of this call, not when the sheet
        // is shown.
        if (AppContext.getInstance().getUserId() == comment.getUserId()){
            reportLayout.setVisibility(View.GONE);
        }else{
            reportLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null bean is ignored and the previous labels stay.
     */
    public void setRequestBean(ZpComicCommentsRequerBead bean) {
        if(bean != null){
            requestBean = bean;
            if (requestBean.getTop_index() == 0) {
                btnTop.setText(R.string.set_top);
            } else {
                btnTop.setText(R.string.cancel_top);
            }
            if (AppContext.getInstance().getUserId() == requestBean.getUserid()){
                reportLayout.setVisibility(View.GONE);
            }else{
                reportLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    private void updateButtonsWithLayout(Comment comment, int type) {
        if (comment == null) return;
        if (comment.getTopIndex() == 0) {
            btnTop.setText(R.string.set_top);
        } else {
            btnTop.setText(R.string.cancel_top);
        }
        if (type == 1) {
            topLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
        }
        if (AppContext.getInstance().getUserId() == comment.getUserId()){
            reportLayout.setVisibility(View.GONE);
        }else{
            reportLayout.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parent:
                dismiss();
                break;
            case R.id.btn_top:
                // The pin request starts before the dismiss; its callback still runs after the
                // sheet closes and reports back through toasts.
                toggleTop();
                dismiss();
                break;
            case R.id.btn_report:
                if (listener != null) {
                    listener.onActionSelected(reportType);
                }
                dismiss();
                break;
            case R.id.item_delete:
                if (listener != null) {
                    listener.onActionSelected(deleteType);
                }
                dismiss();
                break;
            case R.id.item_dialog_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
    private void toggleTop() {
        // These zeros are never sent: if neither source is set, the method returns before building
        // a request.
        int commentId = 0;
        int topIndexFrom = 0;
        int bookId = 0;
        if(comment != null){
            commentId =comment.getCommentId();
            topIndexFrom = comment.getTopIndex();
            bookId = comment.getBookId();
        } else if(requestBean != null){
            commentId = requestBean.getId();
            topIndexFrom = requestBean.getTop_index();
            bookId = requestBean.getBookid();
        } else {
            return;
        }
        // Any positive top index becomes 0 (unpin), and 0 or a negative value becomes 1; for
        // example, 2 gives 0 and 0 gives 1.
        int topIndexTo = topIndexFrom > 0 ? 0 : 1;
        int userId = AppContext.getInstance().getUserId();
        HttpClient.post().url(ApiUrls.SET_COMMENT_TOP)
                .addParam("userid", String.valueOf(userId))
                .addParam("commentid", String.valueOf(commentId))
                .addParam("top_index", String.valueOf(topIndexTo))
                .addParam("bookid", String.valueOf(bookId))
                .sign(true, null).tag(this).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((String) response, id);
            }
            // Network failures produce no feedback, and the local top index stays unchanged.
            @Override
            public void onError(Call request, Exception e, int id) {
            }
            // The response string is parsed into a BaseBean wrapping AuthorManagerCommentInfo; a
            // null parse result is ignored silently.
            public void handleResponse(String json, int requestId) {
                BaseBean<AuthorManagerCommentInfo> baseBean = GsonUtils.fromJsonToBean(json, AuthorManagerCommentInfo.class);
                if (baseBean != null) {
                    if (baseBean.getCode() == 0) {
                        AuthorManagerCommentInfo commentInfo = baseBean.getData();
                        // The local state follows the top index returned by the server, not
                        // topIndexTo; a returned value other than 0 or 1 changes nothing and shows
                        // no toast.
                        if (commentInfo.getTop_index() == noTopIndex) {
                            AppUtils.showToast(context, context.getString(R.string.cancel_top_success),Toast.LENGTH_SHORT);
                            // Only the object toggleTop read from is updated, again preferring the
                            // comment over the request bean.
                            if(comment != null){
                                comment.setTopIndex(noTopIndex);
                            }else if(requestBean != null){
                                requestBean.setTop_index(noTopIndex);
                            }
                        } else if(commentInfo.getTop_index() == topIndex) {
                            AppUtils.showToast(context, context.getString(R.string.top_success),Toast.LENGTH_SHORT);
                            if(comment != null){
                                comment.setTopIndex(topIndex);
                            }else if(requestBean != null){
                                requestBean.setTop_index(topIndex);
                            }
                        }
                    } else {
                        // A non-zero code shows the server's message as it is.
                        AppUtils.showToast(context, baseBean.getMsg(), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }
}
