/*
 * Requests message counts for the square screen and reports them to a MessageCountListener. The
 * two count types share requestCount, which picks the endpoint by type and tags the request with
 * it; onCountResponse then writes the counts into one reused SquareMsgNum. loadConcernState
 * separately asks whether there are new messages and reduces the answer to a boolean. The
 * activity's application context is cast to AppContext to read the user id, so it must be one.
 */
package cn.qualelor.cartoon.presenter;

import android.app.Activity;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareMsgNum;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.view.MessageCountListener;

import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.RequestBuilder;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

/**
 * 广场消息计数器
 */
public class SquareMsgCounter {

	private MessageCountListener listener = null;//消息回执监听器
	/**
	 * Created on the first successful count and reused afterwards, so both types fill and pass the
	 * same instance.
	 */
	private SquareMsgNum msgNum;
	public int typeFirst = 1;
	public int typeSecond = 2;
	private Activity activity;

	public SquareMsgCounter(Activity activity, MessageCountListener l) {
		this.activity = activity;
		listener = l;
	}

	/**
	 * 加载第一类消息数目
	 */
	public void loadTypeFirst() {
		requestCount(typeFirst);
	}

	/**
	 * 加载第二类消息数目
	 */
	public void loadTypeSecond() {
		requestCount(typeSecond);
	}

	/**
	 * 请求各类消息数目
	 */
	private void requestCount(final int msgType) {
		String url = "";
		// Any type other than typeFirst, not just typeSecond, uses the second endpoint.
		if (msgType == typeFirst) {
			url = ApiUrls.SQUARE_MSG_COUNT_FIRST;
		} else {
			url = ApiUrls.SQUARE_MSG_COUNT_SECOND;
		}

		AppContext ctx = (AppContext) activity.getApplicationContext();
		GetRequestBuilder requestBuilder = HttpClient.get().url(url);
		String idStr = ctx.getUserId() + "";
		// onCountResponse stores the callback id as the message type, which is how the listener
		// tells which type the counts belong to.
		requestBuilder.id(msgType).addParam("userid", idStr).sign(true, null).build().execute(new ResultCallback2() {

			@Override
			public void onResponse(String response, int id) {
				onCountResponse(response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				if (activity != null)
					NetworkUtils.checkNetwork(activity);
			}
		});
	}
	
	/**
	 * 加载有新消息还是没有
	 */
	public void loadConcernState(){
		AppContext ctx = (AppContext) activity.getApplicationContext();
		RequestBuilder requestBuilder = HttpClient.post().url(ApiUrls.NEW_MSG_NUM);
		requestBuilder.addParam("userid", ctx.getUserId() + "").build().execute(new ResultCallback2() {
			
			@Override
			public void onError(Call call, Exception e, int id) {
				listener.onNewMessageState(false);
			}
			
			@Override
			public void onResponse(String response, int id) {
				applyNewNum(response);
			}
		});
	}

	/**
	 * 提醒有新消息
	 */
	private void applyNewNum(String response) {
		// Reports true only when the code is 0 and new_num is above 0; every other path, including
		// a null response, reports false.
		if (response != null) {
			int jsonInt = JsonUtils.getJsonInt(response, "code");
			if (jsonInt == 0) {
				String jsonString = JsonUtils.getJsonString(response, "data");

				int newNum = JsonUtils.getJsonInt(jsonString, "new_num");

				if (newNum > 0)
					listener.onNewMessageState(true);
				else
					listener.onNewMessageState(false);
			} else
				listener.onNewMessageState(false);
		} else
			listener.onNewMessageState(false);
	}

	/**
	 * 成功时，处理响应内容
	 */
	public void onCountResponse(String response, int msgType) {
		int jsonInt = JsonUtils.getJsonInt(response, "code");
		if (jsonInt == 0) {
			String jsonString = JsonUtils.getJsonString(response, "data");

			int works = JsonUtils.getJsonInt(jsonString, "works");
			int cartoon = JsonUtils.getJsonInt(jsonString, "cartoon");
			int story = JsonUtils.getJsonInt(jsonString, "story");
			if (msgNum == null)
				msgNum = new SquareMsgNum();
			msgNum.setWorks(works);
			msgNum.setCartoon(cartoon);
			msgNum.setStory(story);
			msgNum.setMsg_type(msgType);
			// The total is the sum of the three counts; for example, works 3, cartoon 2 and story
			// 1 give 6. A nonzero code sends nothing.
			listener.onMessageCount(msgNum, cartoon + works + story);
		}
	}

}
