/*
 * Loads another user's works list in pages, as seen by the logged-in user, and passes the posts to
 * a JoinedCircleListener. A flag of 0 restarts from offset 0, and any other flag continues from
 * the end value the previous response stored. That same end value goes to the listener with each
 * result.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.TieziListBean;
import cn.qualelor.cartoon.listener.JoinedCircleListener;

import java.util.ArrayList;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

public class UserWorksLoader {

	private JoinedCircleListener listener;
	private Context context;
	private int offset = 0;
	private int loginUserId = 0;

	public UserWorksLoader(Context context, JoinedCircleListener listener,
			int loginUserId) {
		this.context = context;
		this.listener = listener;
		this.loginUserId = loginUserId;
	}

	public void loadUserWorks(final int flag, int userId) {
			if (flag == 0) {
				offset = 0;
			}
			HttpClient.get().url(ApiUrls.userWorksUrl).addParam("userid", String.valueOf(userId)).addParam("login_userid", loginUserId + "").addParam("start", String.valueOf(offset))
					.addParam("thid", "0").addParam("type","other_user_works_list").tag(this).build().execute(new JsonResponseCallback(context, TieziListBean.class) {
						@Override
						public void onResponse(Object response, int id){
							TieziListBean tlData = (TieziListBean) response;
							handleWorks(tlData,id);
						}
						// Errors go only to the base callback; the listener is not called.
						@Override
						public void onError(Call call, Exception e, int id) {
							super.onError(call, e, id);
						}
						// super.onResponse runs first, then a non-empty list goes to onLoaded and
						// a null or empty one to onFailed with an empty message; both carry the
						// new offset.
						public void handleWorks(TieziListBean tlData, int id) {
							super.onResponse(tlData, id);
							ArrayList<CircleDetailPostInfo> posts = tlData.getData();
							offset = tlData.getEnd();
							if(posts != null && posts.size() > 0) {
								if (listener != null) {
									listener.onLoaded(posts, offset);
								}
							} else {
								if (listener != null) {
									listener.onFailed("", offset);
								}
							}
						}
					});
	}
}
