/*
 * Removes a member from a group after the user confirms. confirmRemoveUser builds a shortened
 * nickname, shows a ConfirmDialog, and on the positive button calls removeCircleUser. That method
 * posts a signed form request; a response with code 0 tells the ApplyActionListener that the item
 * at the given position changed.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpInsectCircleDataBean;
import cn.qualelor.cartoon.callback.ApplyActionListener;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.dialog.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

/**
 * 群成员移除操作类
 * 处理踢出/移除群成员的逻辑
 */
public class CircleUserRemover {

    private Context context;
    /**
     * With no listener set, confirmRemoveUser shows nothing.
     */
    private ApplyActionListener removeCallback = null;

    public CircleUserRemover(Context context, ApplyActionListener callback) {
        this.context = context;
        this.removeCallback = callback;
    }

    /**
     * 确认移除群成员
     */
    public void confirmRemoveUser(int position, int cid, ZpInsectCircleDataBean.CircleUserInfo cir) {
        if (removeCallback != null) {
            StringBuffer nick = new StringBuffer();
            // Nicknames over 8 characters are cut to their first 7 plus "...". For example,
            // "abcdefghij" becomes "abcdefg...", while an 8-character name is kept whole.
            if (cir.getNickname().length() > 8) {
                nick.append(cir.getNickname().substring(0, 7));
                nick.append("...");
            } else {
                nick.append(cir.getNickname());
            }
            // The shortened name fills the format placeholder of the confirmation text; the
            // negative button does nothing.
            ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.square_no_withdraw), String.format(context.getString(R.string.whether_cancel), nick.toString()), context.getString(R.string.square_cancel_ring_main), new ConfirmDialog.Callback() {
                @Override
                public void onPositive() {
                    removeCircleUser(cir, cid, position);
                }

                @Override
                public void onNegative() {

                }
            });
            confirmDialog.show();
        }
    }

    /**
     * 移除群成员
     * 请求参数：cid群组，userid当前用户，to_userid被移除的用户
     */
    public void removeCircleUser(ZpInsectCircleDataBean.CircleUserInfo cir, int cid, int position) {
        // With no connection the call returns without a request or a callback.
        if (NetworkUtils.isNetworkAvailable(context)) {
            Map<String, String> param = new HashMap<>();
            // The group id sent comes from the member record, not from the cid argument.
            param.put("cid", cir.getCid() + "");
            // The acting user id is read from the application context, cast to AppContext.
            param.put("userid", ((AppContext) context.getApplicationContext()).getUserId() + "");
            param.put("to_userid", cir.getUserid() + "");
            PostFormBuilder postRequestBuilder = HttpClient.post()
                    .params(param)
                    .url(ApiUrls.REMOVE_CIRCLE_USER);
            postRequestBuilder.sign(true, null).build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object o, int id) {
                    handleResponse((String) o, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                }

                public void handleResponse(String s, int id) {
                    Logger.log(CircleUserRemover.class.getSimpleName(), s);
                    // Only code 0 reports the change, passing the list position captured when the
                    // dialog was built. Other codes and network errors produce no callback.
                    switch (JsonUtils.getJsonInt(s, "code")) {
                        case 0:
                            removeCallback.onItemChanged(position);
                            break;
                    }
                }
            });
        }
    }
}
