/*
 * Drives a card detail screen. Each method sends one request through HttpClient and turns the
 * reply into calls on the CardDetailCallback given at construction. loadCardDetail also records
 * the loaded card in history through saveHistory. Where a JsonResponseCallback is used, the reply
 * goes to the superclass handler before this class acts on it. Most requests take the user id from
 * the AppContext resolved in the constructor; praiseWork and deleteComment take it as an argument.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CardDetailInfo;
import cn.qualelor.cartoon.bean.CardHistoryInfo;
import cn.qualelor.cartoon.bean.CardInfo;
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.callback.CardDetailCallback;
import cn.qualelor.cartoon.qcbean.BaseBean;

import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class CardDetailPresenter {

    private CardDetailCallback view;
    private Context context;
    private AppContext appContext;

    /**
     * Instantiates a new Card detail presenter.
     *
     * @param context the context
     * @param view    the view
     */
    public CardDetailPresenter(Context context, CardDetailCallback view) {
        this.view = view;
        this.context = context;
        // Looked up once here; the user id itself is read from it each time a request is built.
        this.appContext = AppUtils.getAppContext(this.context);
    }

    /**
     * Load card detail.
     *
     * @param cardId the card id
     */
    public void loadCardDetail(int cardId) {
        // Sends the user id and the card id as works_id, and tags the request with this presenter;
        // the later requests are tagged with the context.
        int userid = appContext.getUserId();

        Map<String, String> map = new HashMap<>();
        map.put("userid", String.valueOf(userid));
        map.put("works_id", String.valueOf(cardId));

        HttpClient.get().url(ApiUrls.CARD_DETAIL).params(map).tag(this)
                .build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object obj, int id) {
                String response = (String) obj;
                handleCardDetailResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {

                if (!NetworkUtils.isNetworkAvailable(context)) {
                }
                // Any request failure shows the generic failure toast and asks the view to finish
                // after a delay.
                view.showToast(context.getString(R.string.operation_failure));
                view.finishDelayed();
            }

            private void handleCardDetailResponse(String response, int id) {
                // Parses the raw string into BaseBean<CardDetailInfo> with Gson. A nonzero code
                // shows the server's msg and closes the screen in the same way as a network error.
                BaseBean data = new Gson().fromJson(response, new TypeToken<BaseBean<CardDetailInfo>>() {
                }.getType());
                if (data.getCode() != 0) {
                    view.showToast(data.getMsg());
                    view.finishDelayed();
                } else {
                    CardDetailInfo handlerData = (CardDetailInfo) data.getData();
                    CardInfo cardInfo = handlerData.getWork_info();
                    // A null work_info shows nothing and records no history.
                    if (cardInfo != null){
                        // The history entry holds the card content, the current time in
                        // milliseconds and the card id. It is written before the card is shown.
                        saveHistory(new CardHistoryInfo(cardInfo.getContent(), System.currentTimeMillis(), cardInfo.getId()));
                        view.showCardInfo(cardInfo);
                    }
                }
            }
        });
    }

    /**
     * Load topic.
     *
     * @param cardId the card id
     */
    public void loadTopic(int cardId) {
        // Passes the raw topic JSON straight to the view without parsing it. Errors are ignored.
        int userid = appContext.getUserId();
        HttpClient.get().url(ApiUrls.CARD_TOPIC).addParam("userid", String.valueOf(userid))
                .addParam("tid", String.valueOf(cardId)).sign(true, null)
                .tag(this).build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object obj, int id) {
                String response = (String) obj;
                handleTopicResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            private void handleTopicResponse(String response, int id) {
                if (view != null) {
                    view.showTopic(response);
                }
            }
        });
    }

    /**
     * Load voucher.
     *
     * @param time the time
     */
    public void loadVoucher(String time) {
        // Signed with the extra value "prepare_plaza_works", and the reply is parsed as
        // OssVoucherInfo. A null parse result calls neither onVoucherLoaded nor onVoucherFailed.
        HttpClient.get().url(ApiUrls.OSS_VOUCHER).addParam("time", time)
                .sign(true, "prepare_plaza_works").build()
                .execute(new JsonResponseCallback(context, OssVoucherInfo.class) {
                    @Override
                    public void onResponse(Object obj, int id) {
                        OssVoucherInfo info = (OssVoucherInfo) obj;
                        handlerVoucher(info, id);
                    }

                    private void handlerVoucher(OssVoucherInfo info, int id) {
                        // The superclass response handling runs first, and only then is the view
                        // told.
                        super.onResponse(info, id);
                        if (info != null) {
                            CardDetailPresenter.this.view.onVoucherLoaded(info);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                        CardDetailPresenter.this.view.onVoucherFailed();
                    }
                });
    }

    /**
     * Load comment.
     *
     * @param cid the cid
     */
    public void loadComment(int cid){
        // The reply is parsed as SquareCommentInfo and handed to onCommentAdded without a null
        // check.
        HttpClient.get().url(ApiUrls.CARD_COMMENT).addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("cid", String.valueOf(cid)).tag(context).build()
                .execute(new JsonResponseCallback(context, SquareComment.SquareCommentInfo.class){
                    @Override
                    public void onResponse(Object obj, int id) {
                        SquareComment.SquareCommentInfo squareCommentInfo = (SquareComment.SquareCommentInfo) obj;
                        handleComment(squareCommentInfo,id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                    }

                    private void handleComment(SquareComment.SquareCommentInfo bead, int id) {
                        super.onResponse(bead, id);
                        CardDetailPresenter.this.view.onCommentAdded(bead);
                    }
                });
    }

    /**
     * Report content.
     *
     * @param operaterId       the operater id
     * @param reportedIbectype the reported ibectype
     * @param reportedId       the reported id
     * @param reportType       the report type
     */
    public void reportContent(int operaterId, int reportedIbectype, int reportedId, int reportType) {
        HttpClient.get().url(ApiUrls.REPORT_CONTENT).addParam("target_type", String.valueOf(reportedIbectype))
                .addParam("target_id", String.valueOf(reportedId)).addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("cause_type", String.valueOf(reportType)).tag(context).build()
                .execute(new JsonResponseCallback(context) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call,e, id);
                    }

                    @Override
                    public void onResponse(Object obj, int id) {
                        super.onResponse(obj, id);
                        // Maps the reply code to a toast: 0 shows report_success, 50 shows
                        // report_successful_verification, and anything else shows
                        // operation_failure. Example: {"code":50} shows the verification toast.
                        int code = JsonUtils.getJsonInt(obj.toString(), "code");
                        if (code == 0) {
                            AppUtils.showToast(context,R.string.report_success);
                        } else if (code == 50) {
                            AppUtils.showToast(context,R.string.report_successful_verification);
                        } else{
                            AppUtils.showToast(context,R.string.operation_failure);
                        }
                    }
                });
    }

    /**
     * Praise work.
     *
     * @param userid the userid
     * @param cid    the cid
     * @param offset the list position, sent as the request id
     */
    public void praiseWork(int userid, int cid, int offset) {
        // offset is sent as the request id. The view gets the server's reply for the score reward.
        HttpClient.get().url(ApiUrls.PRAISE_WORK).addParam("userid", String.valueOf(userid))
                .addParam("cid", String.valueOf(cid))
                .sign(true, null).id(offset).tag(context).build()
                .execute(new JsonResponseCallback(context) {
                    @Override
                    public void onError(Call call,Exception e, int id) {
                        super.onError(call,e, id);
                    }

                    @Override
                    public void onResponse(Object obj, int id) {
                        super.onResponse(obj, id);
                        if (CardDetailPresenter.this.view != null) {
                            // The reply is cast to String and passed on unparsed, so the view does
                            // its own reading of the score reward.
                            CardDetailPresenter.this.view.onPraised((String) obj);
                        }
                    }
                });
    }

    /**
     * Delete comment.
     *
     * @param userid    the userid
     * @param commentId the comment id
     * @param position  the list position, passed back to the view
     */
    public void deleteComment(int userid, int commentId, final int position) {
        // The only POST request here. A zero code tells the view which position to remove; any
        // other code shows the server's msg.
        HttpClient.post().url(ApiUrls.DELETE_COMMENT).addParam("userid", String.valueOf(userid))
                .addParam("cid", String.valueOf(commentId))
                .sign(true, null).tag(context).build()
                .execute(new JsonResponseCallback(context) {
                    @Override
                    public void onResponse(Object obj, int id) {
                        super.onResponse(obj, id);
                        if (JsonUtils.getJsonInt(obj.toString(), "code") == 0) {
                            view.onCommentDeleted(position);
                        } else {
                            view.showToast(JsonUtils.getJsonString(obj.toString(), "msg"));
                        }
                    }
                });
    }

    /**
     * Save history.
     *
     * @param card the card history
     */
    public void saveHistory(CardHistoryInfo card) {
        // Delegates to the API client of the app context. loadCardDetail calls this for each card
        // it shows.
        appContext.getApiClient().addCardHistory(card);
    }
}
