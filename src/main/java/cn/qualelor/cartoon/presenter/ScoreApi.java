/*
 * Fetches a book's score summary, its score detail and a paged score list, and toggles praise on a
 * score comment, passing the parsed beans to a ScoreView. Every request sends AppContext's current
 * user id, and only the praise request is signed. Request errors are ignored in all four calls.
 * Only the summary is delivered without checking the response code.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonScoreBean;
import cn.qualelor.cartoon.bean.ScoreDetailBean;
import cn.qualelor.cartoon.bean.ScoreListBean;
import cn.qualelor.cartoon.bean.ScorePraiseBean;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.view.ScoreView;

import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.RequestBuilder;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;

import okhttp3.Call;

public class ScoreApi {
	
	private Context context;
	private ScoreView listener;
	
	public ScoreApi(Context context, ScoreView scoreView){
		this.context = context;
		listener = scoreView;
	}
	
	public void loadScore(int id){
		final AppContext appContext = AppContext.getInstance();
		RequestBuilder builder = HttpClient.post().url(ApiUrls.CARTOON_SCORE);
        builder.addParam("book_id", String.valueOf(id)).addParam("userid", String.valueOf(appContext.getUserId()))
        .build().execute(new ResultCallback2() {
			
			@Override
			public void onError(Call call, Exception e, int id) {
			}
			
			@Override
			public void onResponse(String response, int id) {
				// GsonUtils wraps the parsed CartoonScoreBean in a BaseBean whose getData result
				// is cast back and passed on.
				CartoonScoreBean data = (CartoonScoreBean) GsonUtils.fromJsonToBean(response, CartoonScoreBean.class).getData();
				listener.onCartoonScore(data);
			}
		});
    }
	
	public void loadScoreDetail(int id){
		AppContext appContext = AppContext.getInstance();
		RequestBuilder builder = HttpClient.post().url(ApiUrls.SCORE_DETAIL);
        // The current user id is sent both as userid and as login_userid.
        builder.addParam("userid", appContext.getUserId()+"").addParam("book_id", id+"").addParam("login_userid", appContext.getUserId()+"")
        .build().execute(new ResultCallback2() {
			
			@Override
			public void onError(Call call, Exception e, int id) {
			}
			
			@Override
			public void onResponse(String response, int id) {
				// On code 0 the data is cast to ScoreDetailBean; other codes produce no callback.
				BaseBean fromJsonToBean = GsonUtils.fromJsonToBean(response, ScoreDetailBean.class);
				if(fromJsonToBean.getCode()==0){
					ScoreDetailBean scorelistBean  = (ScoreDetailBean) fromJsonToBean.getData();
					listener.onScoreDetail(scorelistBean);
				}
			}
		});
    }
	
	/**
	 * start is final so that onScoreList receives the same start that was requested, together with
	 * the end reported by the server.
	 */
	public void loadScoreList(int bookId ,final int start, int sort, int type){
		AppContext appContext = AppContext.getInstance();
		RequestBuilder builder = HttpClient.post().url(ApiUrls.SCORE_LIST);
        builder.addParam("userid", appContext.getUserId()+"").addParam("book_id", bookId+"").addParam("start", start+"").addParam("sort", sort+"").addParam("type", type+"")
        .build().execute(new ResultCallback2() {
			
			@Override
			public void onError(Call call, Exception e, int id) {
			}
			
			@Override
			public void onResponse(String response, int id) {
				// Nonzero codes are dropped; on code 0 the items list and end both come from the
				// same ScoreListBean.
				BaseBean fromJsonToBean = GsonUtils.fromJsonToBean(response, ScoreListBean.class);
				if(fromJsonToBean.getCode()==0){
					ScoreListBean scorelistBean  = (ScoreListBean) fromJsonToBean.getData();
					final int end = scorelistBean.getEnd();
					final ArrayList<ScoreListBean.ScoreItemDetailBean> items = scorelistBean.getData();
					listener.onScoreList(items, start, end);
				}
			}
		});
    }

	/**
	 * State 0 maps to type 1, and any other state maps to type 0; for example, state 1 gives
	 * isPraise 1, so type 0 is sent. The result reaches onScorePraised only when the code is 0.
	 */
	public void praiseScore(int state, int commentid){
		final AppContext appContext = AppContext.getInstance();
		int type = 0;
        final int isPraise = 0 == state ? 0 : 1;
        type = 0 == isPraise ? 1 : 0;
        GetRequestBuilder httpReqBuilder = HttpClient.get().url(ApiUrls.SCORE_PRAISE);
        httpReqBuilder.addParam("userid", String.valueOf(appContext.getUserId())).addParam("commentid", String.valueOf(commentid))
                .addParam("type", String.valueOf(type)).sign(true, null).build().execute(new ResultCallback2() {
					
					@Override
					public void onError(Call call, Exception e, int id) {
					}
					
					@Override
					public void onResponse(String response, int id) {
						BaseBean fromJsonToBean = GsonUtils.fromJsonToBean(response, ScorePraiseBean.class);
						if(fromJsonToBean.getCode()==0){
							ScorePraiseBean	scoreBean  = (ScorePraiseBean) fromJsonToBean.getData();
							listener.onScorePraised(scoreBean);
						}
					}
				});
    }
}
