/*
 * Turns an approve or reject action on an application row into a confirmation dialog and, once the
 * user confirms, a GET request carrying the apply id, the user id and the operation type. A
 * response whose code is 0 tells the listener that the row at the given position changed. A
 * request error shows a failure message through the listener. Any other code is only logged. The
 * listener, context and user id are fixed at construction and are shared by the dialog and the
 * request steps.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpApplyListBean;
import cn.qualelor.cartoon.callback.ApplyActionListener;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.dialog.ConfirmDialog;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 处理拒绝和同意事件
 *
 */
public class ApplyActionHandler {
    /**
     * When this is null, onApplyAction does nothing, so no dialog and no request happen.
     */
    private ApplyActionListener listener = null;
    private Context context;
    private int userId;

    public ApplyActionHandler(Context context, ApplyActionListener listener, int userId) {
        this.listener = listener;
        this.context = context;
        this.userId = userId;
    }

    /**
     * Only operation types 0 and 1 open the dialog, and both open the same one; any other value is
     * dropped silently.
     */
    public void onApplyAction(final int operationType, final ZpApplyListBean.DataList item, final int position) {
        if (listener != null) {
             if (operationType == 0) {
                showConfirmDialog(operationType, item, position);
            } else if(operationType ==1){
                showConfirmDialog(operationType, item, position);
            }
        }
    }

    /**
     * 通过申请
     */
    public void showConfirmDialog(final int operationType, final ZpApplyListBean.DataList item, final int position) {
        //弹出通过申请确认框
        StringBuffer nickname = new StringBuffer();
        // Names longer than 8 characters are cut to their first 7 plus "...". A 10-character name
        // shows as 7 characters and the dots, while an 8-character name stays whole. The nickname
        // must not be null here.
        if (item.getNickname().length() > 8) {
            nickname.append(item.getNickname().substring(0, 7));
            nickname.append("...");
        } else {
            nickname.append(item.getNickname());
        }
        String title = context.getString(R.string.square_through_application);
        // The localized template is filled with the shortened nickname by String.format.
        String text = String.format(context.getString(R.string.square_whether_through_application), nickname.toString());
        // Only the positive button sends the request; cancelling leaves the row and the server
        // untouched.
        ConfirmDialog dialog = new ConfirmDialog(context, title, text, new ConfirmDialog.Callback() {

            @Override
            public void onPositive() {
                //通过申请
                submitOperation(operationType, item, position);
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    /**
     * 提交通过
     */
    public void submitOperation(final int operationType, final ZpApplyListBean.DataList item, final int position) {
        // Each value is turned into a string by concatenation, because the request takes a
        // String-to-String map.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("applyid", "" + item.getId()); //广场applyid
        params.put("userid", "" + userId); //用户id
        params.put("operation_type", "" + operationType);

        // The call is asynchronous, so this method returns before any listener callback runs.
        HttpClient.get().params(params).url(ApiUrls.SQUARE_APPLY_OPERATE)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object result, int statusCode) {
                        // The response is cast to String, so the client must deliver a text body
                        // to this callback.
                        handleOperation((String) result, statusCode);
                    }

                    // Failure is reported through the listener, and the row stays as it was.
                    @Override
                    public void onError(Call call, Exception e, int statusCode) {
                        listener.showMessage(context.getString(R.string.operation_failure));
                    }

                    // Only code 0 calls onItemChanged. Any other code produces no listener call,
                    // just the log line.
                    public void handleOperation(String result, int statusCode) {
                        Logger.log(ApplyActionHandler.class.getSimpleName(), result);
                        int code = JsonUtils.getJsonInt(result, "code");
                        if (code == 0) {
                            listener.onItemChanged(position);
                        }
                    }
                });
    }
}
