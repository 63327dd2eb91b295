/*
 * Loads a user's reply list page by page and turns each JSON item into a Comment for a
 * CommentListener. loadReplies picks the endpoint by mode (1 uses replyMessageUrl, anything else
 * commentReplyUserUrl), sends the userid and nextOffset as start, and parseReplies stores the
 * server's end value as the next start. The listener hears the paging state before the items:
 * onLoadMoreDone when end is 0 or null, onLoadFinished otherwise, then onDataLoaded with the
 * parsed list and the append flag.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.CommentListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class ReplyListLoader {

	private Context context;
	private CommentListener listener;
	private int nextOffset;
	private int mode;

	public ReplyListLoader(Context context, CommentListener listener, int mode) {
		this.context = context;
		this.listener = listener;
		this.mode = mode;
	}

	public void loadReplies(final boolean append) {
		String url = ApiEndpoints.commentReplyUserUrl;
		if (mode == 1) {
			url = ApiUrls.replyMessageUrl;
		}
		AppContext appContext = AppUtils.getAppContext(context);

		// A fresh load starts from 0; append keeps the offset the last response left, so after a
		// page whose end was 20 the next append sends start=20.
		nextOffset = append ? nextOffset : 0;

		int userid = appContext.getUserId();
		HttpClient.get().url(url).addParam("userid", "" + userid).addParam("start", "" + nextOffset).build()
				.execute(new ResultCallback2() {
					public void handleResponse(String response, int id) {
						parseReplies(response, append);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// A network error reaches the listener only as onLoadFailed.
						listener.onLoadFailed();
					}

					@Override
					public void onResponse(Object response, int id) {
						handleResponse((String) response, id);
					}
				});
	}

	private void parseReplies(String response, boolean append) {
		int code = JsonUtils.getJsonInt(response, "code");
		if (code == 0) {
			String data = JsonUtils.getJsonString(response, "data");
			// A JSONException anywhere below abandons the whole page and reports a load failure.
			try {
				JSONObject object = ApiResponse2.parse(data).getJson();
				// A null end and an end of 0 are both treated as no further page, and the offset
				// becomes 0.
				nextOffset = object.isNull("end") ? 0 : object
						.getInt("end");
				if (nextOffset == 0) {
					listener.onLoadMoreDone();
				} else {
					listener.onLoadFinished();
				}
				List<Comment> comments = new ArrayList<Comment>();
				// If the page has no data key, only the paging call above reaches the listener;
				// neither onDataLoaded nor onLoadFailed follows.
				if (object.has("data")) {
					JSONArray array = object.getJSONArray("data");
					int count = array.length();
					// An empty array is reported as a failure even though the paging call has
					// already been made, and onDataLoaded is skipped.
					if (count <= 0) {
						listener.onLoadFailed();
						return;
					}
					for (int i = 0; i < count; i++) {
						JSONObject item = array.getJSONObject(i);
						Comment comment = new Comment();

						int id = item.isNull("id") ? 0 : item.getInt("id");
						// Items without a positive id are dropped, so the delivered list can be
						// shorter than the array.
						if (id >= 1) {
							comment.setId(id);
							comment.setUserId(item.isNull("userid") ? 0 : item.getInt("userid"));
							comment.setFloorId(item.isNull("floor_id") ? 0 : item.getInt("floor_id"));
							comment.setUserType(item.isNull("user_type") ? 0 : item.getInt("user_type"));
							comment.setUsername(item.isNull("username") ? "" : item.getString("username"));
							// The key is creat_at as the server spells it; as elsewhere here, a
							// missing number becomes 0 and a missing string becomes empty.
							comment.setCreateAt(item.isNull("creat_at") ? 0 : item.getLong("creat_at"));
							comment.setContent(StringUtils.formatContent(item.isNull("content") ? "" : item.getString("content")));
							comment.setReplyCount(item.isNull("reply_count") ? 0 : item.getInt("reply_count"));
							comment.setHead(item.isNull("head") ? "" : item.getString("head"));
							comment.setUserAuthUrl(item.isNull("user_auth_url") ? "" : item.getString("user_auth_url"));
							// setExpLvId is called only when user_lv_title is present, with 0 if
							// it has no exp_lv_id.
							if(item.has("user_lv_title")){
								JSONObject user_lv_title=item.getJSONObject("user_lv_title");
								int lv_id = user_lv_title.isNull("exp_lv_id") ? 0 : user_lv_title.getInt("exp_lv_id");
								comment.setExpLvId(lv_id);
							}
							comment.setBookId(item.isNull("bookid") ? 0 : item.getInt("bookid"));
							comment.setMesId(item.isNull("mes_id") ? 0 : item.getInt("mes_id"));
							comment.setIsReplyDel(item.isNull("is_reply_del") ? 0 : item.getInt("is_reply_del"));
							comment.setReply(item.isNull("reply") ? 0 : item.getInt("reply"));
							comment.setTitle(item.isNull("title") ? "" : item.getString("title"));
							comment.setReadState(item.isNull("read_state") ? 0 : item.getInt("read_state"));

							// The nested reply_data object fills the reply-side fields; when it is
							// null none of those setters are called.
							JSONObject reply_data = item.isNull("reply_data") ? null
									: item.getJSONObject("reply_data");
							if (reply_data != null) {

								comment.setReplyId(reply_data.isNull("id") ? 0 : reply_data.getInt("id"));
								comment.setReplyUserId(reply_data.isNull("userid") ? 0 : reply_data
										.getInt("userid"));
								comment.setReplyFloorId(reply_data.isNull("floor_id") ? 0 : reply_data
										.getInt("floor_id"));
								comment.setReplyUserType(reply_data.isNull("user_type") ? 0 : reply_data
										.getInt("user_type"));
								comment.setReplyUsername(reply_data.isNull("username") ? "" : reply_data
										.getString("username"));
								comment.setReplyCreateAt(reply_data.isNull("creat_at") ? 0 : reply_data
										.getLong("creat_at"));
								comment.setReplyContent(StringUtils.formatContent(reply_data.isNull("content") ? "" : reply_data
										.getString("content")));
								comment.setReplyReplyCount(reply_data.isNull("reply_count") ? 0 : reply_data
										.getInt("reply_count"));
								comment.setReplyHead(reply_data.isNull("head") ? "" : reply_data
										.getString("head"));
								comment.setReplyVip(reply_data.isNull("vip") ? 0 : reply_data.getInt("vip"));
								comment.setReplyBookId(reply_data.isNull("bookid") ? 0 : reply_data
										.getInt("bookid"));
							}

							comments.add(comment);
						}
					}
					listener.onDataLoaded(comments, append);
				}
			} catch (ApiException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				listener.onLoadFailed();
			}
		} else {
			listener.onLoadFailed();
		}
	}

}
