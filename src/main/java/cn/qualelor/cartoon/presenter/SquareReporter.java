/*
 * Handles user actions on square report items. onReportClick turns a click into a delete (after a
 * confirm dialog), a handle or a restore action. submitReport sends that action and reports the
 * outcome through the ApplyActionListener, and openDetail opens the work or comment an item points
 * at. The action number chosen in onReportClick picks both the endpoint and the id parameter in
 * submitReport.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpReportListBead;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.callback.ApplyActionListener;
import cn.qualelor.cartoon.ui.newsquare.CardCommentDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class SquareReporter {

    private Context context;
    private ApplyActionListener callback;

    /**
     * @param context  the context
     * @param callback the callback
     */
    public SquareReporter(Context context, ApplyActionListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 点击举报
     *
     * @param bead       the bead
     * @param position   the position
     * @param type       the type
     * @param isSelfRelease the isSelfRelease
     */
    public void onReportClick(ZpReportListBead bead, int position, int type, boolean isSelfRelease) {
        // Maps list type and ownership to an action. Type 0 on the user's own post asks for
        // confirmation and then deletes (action 0); type 0 on another user's post handles it
        // (action 1); type 1 on another user's post restores it (action 2). Type 1 on the user's
        // own post, or any other type, does nothing. A null callback turns all of them off.
        if (callback != null) {
            if (type == 0 && isSelfRelease) {
                showConfirmDialog(0, bead.getId(), context.getString(R.string.square_delete_posts), context.getString(R.string.square_whetherdelete_posts), position);
            } else if (type == 0 && !isSelfRelease) {
                submitReport(1, bead.getId(), position);
            } else if (type == 1 && !isSelfRelease) {
                submitReport(2, bead.getId(), position);
            }
        }
    }


    /**
     * 跳转话题详情
     *
     * @param type  the type
     * @param cid   the cid
     * @param child the child
     */
    public void openDetail(int type, int cid, int child) {
        // Type 0 opens the work detail by cid; any other type opens the comment detail with
        // show_card set. Example: cid 5 and child 9 give childCommentId 9 and commentType 3, while
        // cid 5 and child 5 give commentType 1.
        Intent intent = new Intent();
        if (type == 0) {
            intent.setClass(this.context, CardDetailActivity.class);
            intent.putExtra("work_id", cid);
        } else {
            intent.setClass(this.context, CardCommentDetailActivity.class);
            if (cid != child) {
                intent.putExtra("childCommentId", child);
                intent.putExtra("commentType", 3);
            } else {
                intent.putExtra("commentType", 1);
            }
            intent.putExtra("show_card", true);
            intent.putExtra("commentId", cid);
        }
        this.context.startActivity(intent);
    }

    /**
     * @param type     the type
     * @param id       the id
     * @param title    the title
     * @param msg      the msg
     * @param position the position
     */
    public void showConfirmDialog(final int type, final int id, String title, String msg, final int position) {
        // Only the positive button sends the request; the negative button does nothing.
        new ConfirmDialog(this.context, title, msg, new ConfirmDialog.Callback() {

            @Override
            public void onPositive() {
                submitReport(type, id, position);
            }

            @Override
            public void onNegative() {

            }

        }).show();
    }

    /**
     * @param type     the type
     * @param id       the id
     * @param position the position
     */
    public void submitReport(final int type, int id, final int position) {
        // Action 0 deletes and action 1 handles, both sending report_id; action 2 restores and
        // sends delete_id. Any other action leaves url empty and sends only userid.
        Logger.log(SquareReporter.class.getSimpleName(), "" + id);
        Map<String, String> map = new HashMap<>();
        map.put("userid", "" + ((AppContext)this.context.getApplicationContext()).getUserId());
        String url = "";
        if (type == 0) {
            url = ApiUrls.REPORT_DELETE;
            map.put("report_id", "" + id);
        } else if (type == 1) {
            url = ApiUrls.REPORT_HANDLE;
            map.put("report_id", "" + id);
        } else if (type == 2) {
            url = ApiUrls.REPORT_RESTORE;
            map.put("delete_id", "" + id);
        }
        HttpClient.get().params(map)
                .url(url).sign(true, null).build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network error shows the generic failure message and leaves the item
                        // unchanged.
                        callback.showMessage(context.getString(R.string.operation_failure));
                    }

                    @Override
                    public void onResponse(Object obj, int id) {
                        String result = (String) obj;
                        handleReportResponse(result, id);
                    }

                    private void handleReportResponse(String result, int id) {
                        Logger.log(SquareReporter.class.getSimpleName(), result);
                        int code = JsonUtils.getJsonInt(result, "code");
                        // On code 0, delete and restore show their success text while handle shows
                        // none. In each case the view is asked to refresh the item at position.
                        if (code == 0) {
                            if (type == 0) {
                                callback.showMessage(context.getString(R.string.square_delete_success));
                            } else if (type == 2) {
                                callback.showMessage(context.getString(R.string.square_restore_success));
                            }

                            callback.onItemChanged(position);
                            return;
                        }
                        // Code 68 is handled like success. For a delete, the server's msg is shown
                        // in place of the local success text when it is present.
                        if (code == 68) {
                            if (type==0){
                                String msg = JsonUtils.getJsonString(result, "msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    callback.showMessage(JsonUtils.getJsonString(result, "msg"));
                                } else{
                                    callback.showMessage(context.getString(R.string.square_delete_success));
                                }

                            } else if (type==2){
                                callback.showMessage(context.getString(R.string.square_restore_success));
                            }
                            callback.onItemChanged(position);
                            return;
                        }
                        // Any other code only shows the server's msg, if there is one, and leaves
                        // the item unchanged.
                        String msg = JsonUtils.getJsonString(result, "msg");
                        if (!TextUtils.isEmpty(msg)) {
                            callback.showMessage(JsonUtils.getJsonString(result, "msg"));
                        }

                    }
                });
    }
}
