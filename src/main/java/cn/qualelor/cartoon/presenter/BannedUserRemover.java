/*
 * Removes a mute from one user of a plaza after the user confirms a dialog. confirmRemove stores
 * the target user and list position in fields and shows the dialog. Its positive button calls
 * removeBanned, which sends the target's id, the current user id and the plaza id. The private
 * result handler shows a success toast and calls onPositionClick with the stored position when the
 * code is 0. Otherwise it shows the server msg if there is one. removeBanned reads the stored
 * user, so confirmRemove must run first.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpBannedListBean;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.ui.newsquare.ZpApplyListActivity;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 移除被禁言的用户
 *
 */
public class BannedUserRemover {
    private PositionCallback listener = null;
    private Context context;
    private ZpBannedListBean.DataList bannedUser;
    /**
     * Stays -1 until confirmRemove stores the row position.
     */
    private int position = -1;
    private int plazaId = 0;

    public BannedUserRemover(PositionCallback holder, Context context, int id) {
        this.listener = holder;
        this.context = context;
        this.plazaId = id;
    }

    /**
     * 弹出确认移除被禁言的用户
     */
    public void confirmRemove(int position, ZpBannedListBean.DataList bannedUser) {
        // These are kept in fields because the dialog callback and the later result handler read
        // them. A second confirmRemove before a reply arrives overwrites them.
        this.bannedUser = bannedUser;
        this.position = position;
        StringBuffer nickname = new StringBuffer();
        // Names longer than 8 characters show their first 7 characters plus "...", so a
        // 9-character name is shortened while an 8-character one is not.
        if (bannedUser.getNickname().length() > 8) {
            nickname.append(bannedUser.getNickname().substring(0, 7));
            nickname.append("...");
        } else {
            nickname.append(bannedUser.getNickname());
        }
        String title = context.getString(R.string.square_remove_banned);
        String text = String.format(context.getString(R.string.square_removal_silence), nickname.toString());
        ConfirmDialog dialog = new ConfirmDialog(context, title, text, new ConfirmDialog.Callback() {

            @Override
            public void onPositive() {
                removeBanned();
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    /**
     * 移除解禁用户
     */
    public void removeBanned() {
        HashMap<String, String> params = new HashMap<String, String>();
        AppContext appContext = (AppContext) context.getApplicationContext();
        // The target's id comes from the field set by confirmRemove. The current user's id comes
        // from the application object.
        params.put("to_userid", "" + bannedUser.getUserid());
        params.put("userid", "" + appContext.getUserId());
        params.put("plazaid", "" + plazaId);
        Logger.log(BannedUserRemover.class.getSimpleName(),"userid:" + bannedUser.getUserid() + ":plazaid:" + plazaId);

        HttpClient.get().params(params).url(ApiUrls.SQUARE_REMOVE_BANNED)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object result, int statusCode) {
                        handleRemoveResult((String) result, statusCode);
                    }

                    @Override
                    public void onError(Call call, Exception e, int statusCode) {
                        // A request error only shows a toast; the listener gets no call and the
                        // row stays.
                        AppUtils.showTextToast(context, context.getString(R.string.square_remove_failure));

                    }

                    public void handleRemoveResult(String result, int statusCode) {
                        // The log line uses ZpApplyListActivity's simple name as its tag.
                        Logger.log(ZpApplyListActivity.class.getSimpleName(),result);
                        // The outer class is named explicitly because this inner method has the
                        // same name as the private handler it calls.
                        BannedUserRemover.this.handleRemoveResult(result);
                    }
                });
    }

    /**
     * 处理移除解禁结果
     */
    private void handleRemoveResult(String result) {
        // On a non-zero code with an empty msg nothing is shown, and the listener is not called.
        int code = JsonUtils.getJsonInt(result, "code");
        if (code == 0) {
            AppUtils.showTextToast(context, context.getString(R.string.square_remove_success));
            listener.onPositionClick(position);
        } else {
            if (!TextUtils.isEmpty(JsonUtils.getJsonString(result, "msg"))) {
                AppUtils.showTextToast(context, JsonUtils.getJsonString(result, "msg"));
            }
        }
    }
}
