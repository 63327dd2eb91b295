/*
 * Loads a group's detail from the server and pushes each piece into a CircleDataView.
 * loadCircleDetail checks connectivity, then sends a GET with the user id, the group id and the
 * master flag fixed at construction. On a parsed response it hands the bean to bindCircleDetail,
 * which a caller can also call directly with a bean it already holds. bindCircleDetail fills the
 * view in a fixed order: pending application count for masters, name, introduction, master info,
 * owner or member stats, the member list, and the join hint.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpInsectCircleDataBean;
import cn.qualelor.cartoon.callback.CircleDataView;
import cn.qualelor.cartoon.common.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.JsonResponseCallback;

/**
 * 群组详情加载类
 */
public class CircleDetailLoader {

    private CircleDataView detailView = null;
    /**
     * Fixed at construction. It is sent as is_master, and it also decides whether bindCircleDetail
     * passes the pending application count to the view.
     */
    private int masterFlag = 0; // 0=普通成员, 1=群主
    private Context context;

    public CircleDetailLoader(Context context, CircleDataView view, int isMaster) {
        this.detailView = view;
        this.masterFlag = isMaster;
        this.context = context;
    }

    /**
     * 加载群组详情数据
     */
    public void loadCircleDetail(int cid, int userid) {
        // Without a connection the view gets an error carrying no message text, and no request is
        // made.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            detailView.showError(""); // 网络未连接
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("userid", userid + "");
            params.put("cid", cid + "");
            params.put("is_master", masterFlag + "");
            GetRequestBuilder getRequestBuilder = HttpClient.get()
                    .params(params)
                    .url(ApiUrls.CIRCLE_DETAIL);
            // The JSON callback is built with the bean class so the response arrives already
            // parsed; onResponse casts it back.
            getRequestBuilder.build().execute(new JsonResponseCallback(context, ZpInsectCircleDataBean.class) {
                @Override
                public void onResponse(Object o, int id) {
                    handleResponse((ZpInsectCircleDataBean) o, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // The base class error handling runs first, then the view gets the failure
                    // message.
                    super.onError(call, e, id);
                    detailView.showError("获取数据失败");
                }

                public void handleResponse(ZpInsectCircleDataBean o, int id) {
                    // The base class onResponse runs before binding. A null bean is dropped
                    // without telling the view.
                    super.onResponse(o, id);

                    if (o != null) {
                        bindCircleDetail(o);
                    }
                }
            });
        }
    }

    /**
     * 绑定群组详情数据到视图
     */
    public void bindCircleDetail(ZpInsectCircleDataBean detail) {
        // Only a loader built with isMaster 1 gives the view apply_num here.
        if (masterFlag == 1) {
            detailView.setApplyNum(detail.getApply_num());
        }
        // 标题
        if (!TextUtils.isEmpty(detail.getCircle_info().getName())) {
            detailView.setCircleName(detail.getCircle_info().getName());
        }
        // 简介
        if (!TextUtils.isEmpty(detail.getCircle_info().getIntroduction())) {
            detailView.setIntroduction(detail.getCircle_info().getIntroduction());
        }
        // The default master look is shown only when both nickname and avatar are empty; if either
        // is present, the setters below fill that part instead.
        if (TextUtils.isEmpty(detail.getCircle_user_info_master().getNickname()) && TextUtils.isEmpty(detail.getCircle_user_info_master().getHeadpic())) {
            detailView.showDefaultMaster();
        }
        // 群主
        if (!TextUtils.isEmpty(detail.getCircle_user_info_master().getNickname())) {
            detailView.setMasterName(detail.getCircle_user_info_master().getNickname());
        }
        // A missing master record yields -1 as the master id.
        if (detail.getCircle_user_info_master() != null) {
            detailView.setMasterId(detail.getCircle_user_info_master().getUserid());
        } else {
            detailView.setMasterId(-1);
        }
        if (!TextUtils.isEmpty(detail.getCircle_user_info_master().getHeadpic())) {
            // The avatar and the auth badge URL are passed together.
            detailView.setMasterAvatar(detail.getCircle_user_info_master().getHeadpic(),detail.getCircle_user_info_master().getUser_auth_url());
        }

        // 被拒申请 / 群成员
        if (detail.getCircle_user_info_master().getUserid() == AppContext.getInstance().getUserId()) {
            detailView.setOwnerStats(detail.getReport_num(), 0, detail.getApply_num());
        } else {
            for (ZpInsectCircleDataBean.CircleUserInfo usr : detail.getCircle_user_info()) {
                if (usr.getUserid() == AppContext.getInstance().getUserId()) {
                    detailView.setReportNum(detail.getReport_num());
                }
            }
        }
        // 群成员
        if (detail.getCircle_user_info() != null && detail.getCircle_user_info().size() > 0) {
            detailView.setCircleUsers(detail.getCircle_user_info());
            detailView.setEmptyState(false);
        } else {
            detailView.setEmptyState(true);
        }
        // 成员提示
        if (detail.getAllow_join_display() == 0) {
            detailView.hideJoinHint();
        } else {
            if (detail.getAllow_join() == 0 && !TextUtils.isEmpty(detail.getAllow_join_info())) {
                detailView.showJoinHint(detail.getAllow_join_info());
            }
        }
    }
}
