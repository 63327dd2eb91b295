/*
 * Sends circle requests through the shared HttpClient and reports their results to a
 * CircleDetailCallback. loadCircleDetail fetches by the cid it is given and stores the parsed
 * detail in a field, which loadSignIn later reads for its plazaid. loadCircleInfo and joinCircle
 * instead use the circle id fixed at construction. Every request is tagged with this instance.
 * Results reach the view through listener callbacks, except joinCircle's outcomes, which go to
 * ResponseParser or a toast.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailInfo;
import cn.qualelor.cartoon.bean.CircleSignBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.contract.CircleDetailCallback;

import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.RequestBuilder;
import com.http.callback.ResultCallback2;

import java.util.Map;

import okhttp3.Call;

public class CircleApi {

	private int circleId;
	private CircleDetailCallback listener;
	private CircleDetailInfo detail;
	
	public CircleApi(CircleDetailCallback view, int id){
		listener = view;
		circleId = id;
	}
	
	/**
	 * Null or empty responses are dropped with no callback, while transport errors become onError;
	 * refresh is passed through unchanged to onCircleDetailLoaded.
	 */
	public void loadCircleDetail(int cid, int userId, final boolean refresh){
		RequestBuilder builder = HttpClient.post().url(ApiUrls.CIRCLE_DETAIL);
		builder.addParam("userid", String.valueOf(userId)).addParam("cid", String.valueOf(cid)).tag(this).build().execute(new ResultCallback2() {
			
			@Override
			public void onResponse(String response, int id) {
				if(response == null || response.equals("")){
					return;
				}
				handleCircleDetail(response, refresh);
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				listener.onError("获取数据失败");
			}
		});
	}
	
	/**
	 * Both keys must be present for either value to be read. A missing cdn alone gives onError
	 * followed by onCircleDetailLoaded with a null cdn, so the view gets two callbacks; a missing
	 * detail stops after onError.
	 */
	private void handleCircleDetail(final String result, boolean refresh) {
		Map<String, Object> circleDetail = CircleDetailInfo.prase(result);
		if (circleDetail == null){
			return;
		}

		String cdn = null;
		if (circleDetail.containsKey("cdn") && circleDetail.containsKey("detail")) {
			cdn = (String) circleDetail.get("cdn");
			detail = (CircleDetailInfo) circleDetail.get("detail");
		}
		if (cdn == null) {
			listener.onError("获取头像cdn失败");
		}
		if (detail == null) {
			listener.onError("获取数据失败");
			return;
		}
		listener.onCircleDetailLoaded(cdn, detail, refresh);
	}
	
	/**
	 * Uses a signed GET and hands the raw response, with the caller's value, to onJoinResult
	 * without parsing it; request failures produce no callback.
	 */
	public void loadCircleInfo(final int value, int userId) {
		GetRequestBuilder builder = HttpClient.get().url(ApiUrls.CIRCLE_INFO);
		builder.addParam("userid", String.valueOf(userId)).addParam("cid", String.valueOf(circleId)).sign(true, null).tag(this).build().execute(new ResultCallback2() {
			
			@Override
			public void onResponse(String response, int id) {
				listener.onJoinResult(response, value);
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	
	public void joinCircle(int userId, final Context context) {
		GetRequestBuilder builder = HttpClient.get().url(ApiUrls.CIRCLE_JOIN);
		builder.addParam("userid", String.valueOf(userId)).addParam("cid", String.valueOf(circleId)).sign(true, null).tag(this).build().execute(new ResultCallback2() {
			
			@Override
			public void onResponse(String response, int id) {
				int responseCode = ResponseParser.parseCode(response, context);
				// Only code 0 reports the quit (circle_join leaves the circle). Other codes go only to ResponseParser.
				if(responseCode == 0){
					listener.onQuitResult();
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				if (NetworkUtils.checkNetwork(context)) {
					AppUtils.showToast(context, "获取数据失败");
				}
			}
		});
	}
	
	/**
	 * Precondition: loadCircleDetail must already have delivered a detail, since its id is read
	 * here as plazaid. A response that CircleSignBean.parse turns into null produces no callback.
	 */
	public void loadSignIn(int userId){
		GetRequestBuilder builder = HttpClient.get().url(ApiUrls.CIRCLE_SIGN);
		builder.addParam("userid", String.valueOf(userId)).addParam("plazaid", String.valueOf(detail.getId())).sign(true, null).tag(this).build().execute(new ResultCallback2() {
			
			@Override
			public void onResponse(String response, int id) {
				Map<String, Object> signResult = CircleSignBean.parse(response);
				if(signResult != null){
					listener.onSignResult(response, signResult);
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				listener.onError("获取数据失败");
			}
		});
	}
}
