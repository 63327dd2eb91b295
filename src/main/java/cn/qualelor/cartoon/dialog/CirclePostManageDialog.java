/*
 * Shows a moderation menu for one circle post. The viewer can delete the post, optionally banning
 * its author for 1 or 15 days, and can pin or unpin it; when user_role is 1 they can also toggle
 * the post's hot ban. The constructor builds the views and reads the signed-in user id. updatePost
 * must then bind the post, because every request reads postinfo. Each button starts a confirm
 * dialog or a signed GET request and then dismisses this menu, so results arrive later as toasts
 * and listener calls. Successful pin and hot requests write the new flag back into postinfo, so
 * the next updatePost shows matching labels.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.SetCircleHotInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import cn.qualelor.cartoon.util2.ResponseParser;

import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.JsonResponseCallback;
import com.http.callback.ResultCallback2;

import java.util.HashMap;

import okhttp3.Call;

public class CirclePostManageDialog extends BaseDialog
		implements
			View.OnClickListener {
	private Context context;
	private RelativeLayout parent;
	private Button btn_delete;
	private Button btn_cancel;
	private Button btn_banned_fifth;
	private Button btn_banned_one;
	private int state = 0;
	private LinearLayout ll_setHot;
	private Button btn_notice;
	private Button btn_hot;
	private LinearLayout ll_banned_fifty;
	private LinearLayout ll_banned_one;
	/**
	 * Role supplied by the caller; isMaster treats only 1 as circle master, which decides whether
	 * the hot-post row is shown.
	 */
	private int user_role;
	/**
	 * Id of the signed-in user, read once at construction; it is sent as "userid" in every request
	 * and compared with the post author to hide the ban rows.
	 */
	private int user_id;

	public interface PostDeletedListener {
		void onPostDeleted();
	}

	public interface NoticeChangedListener {
		void onNoticeChanged();
	}

	/**
	 * Called only after a pin or unpin request succeeds; it is optional and checked for null
	 * before use.
	 */
	private NoticeChangedListener noticeChangedListener;
	/**
	 * Called when a delete request returns code 0 or 50.
	 */
	private PostDeletedListener postDeletedListener;
	/**
	 * Post being managed, bound by updatePost; the toggles read its flags and the success handlers
	 * write back into it.
	 */
	private CircleDetailPostInfo postinfo;

	/**
	 * Views are built here, so the role must be known at construction: it fixes once whether the
	 * hot-post row is visible.
	 */
	public CirclePostManageDialog(Context context, int user_role) {
		super(context, R.style.Dialog_props);
		this.context = context;
		this.user_role = user_role;
		user_id = AppUtils.getAppContext(context).getUserId();
		initViews();
	}

	public void setNoticeChangedListener(NoticeChangedListener listener) {
		this.noticeChangedListener = listener;
	}

	/**
	 * Binds a post and refreshes the labels. The pin button reads "pin" when getIsNotice is 0 and
	 * "unpin" for any other value.
	 */
	public void updatePost(CircleDetailPostInfo postinfo) {
		this.postinfo = postinfo;

		//对于自己发的不能禁言
		if (user_id == this.postinfo.getUserid()) {
			ll_banned_fifty.setVisibility(View.GONE);
			ll_banned_one.setVisibility(View.GONE);
		}else {
			ll_banned_fifty.setVisibility(View.VISIBLE);
			ll_banned_one.setVisibility(View.VISIBLE);
		}

		if (this.postinfo != null) {
			if (this.postinfo.getIsNotice() == 0) {
				btn_notice.setText("设为置顶");
			} else {
				btn_notice.setText("取消置顶");
			}
		}

		// 如果是圈主才可以设置
		if (isMaster(user_role) && this.postinfo != null) {
			if (this.postinfo.isCanSetHot()) {// 先判断是否可以设置热门帖子
				if (this.postinfo.getIs_circle_hot() == 1) {
					btn_hot.setText("解除禁止热门");
				} else {
					btn_hot.setText("禁止热门");
				}
			} else {
				// A post that cannot be hot-banned shows the lift-ban label, and toggleHot ignores
				// taps for such posts.
				btn_hot.setText("解除禁止热门");
			}

		}
	}

	public void setPostDeletedListener(PostDeletedListener listener) {
		this.postDeletedListener = listener;
	}

	/**
	 * Inflates the layout and routes every button and the backdrop to onClick. The hot row's
	 * visibility is set only here, by role; updatePost changes its label only.
	 */
	private void initViews() {
		this.setContentView(R.layout.item_permission_pop);
		parent = (RelativeLayout) findViewById(R.id.parent);
		ll_setHot = (LinearLayout) findViewById(R.id.ll_setHot);
		ll_banned_fifty = (LinearLayout) findViewById(R.id.ll_banned_fifty);
		ll_banned_one = (LinearLayout) findViewById(R.id.ll_banned_one);

		if (isMaster(user_role)) {
			ll_setHot.setVisibility(View.VISIBLE);
		} else {
			ll_setHot.setVisibility(View.GONE);
		}
		btn_notice = (Button) findViewById(R.id.btn_notice);
		// This field is wired to the btn_banned_fifty view, which triggers the 15-day ban.
		btn_banned_fifth = (Button) findViewById(R.id.btn_banned_fifty);
		btn_banned_one = (Button) findViewById(R.id.btn_banned_one);
		btn_delete = (Button) findViewById(R.id.item_delete);
		btn_cancel = (Button) findViewById(R.id.item_popupwindows_cancel);
		btn_hot = (Button) findViewById(R.id.btn_hot);

		btn_notice.setOnClickListener(this);
		btn_banned_fifth.setOnClickListener(this);
		btn_banned_one.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_hot.setOnClickListener(this);

		// Tapping the root layout outside the buttons closes the menu.
		parent.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every action dismisses this menu right after starting its work; the delete cases first
		// show a ConfirmDialog, a separate window that stays open after this one closes.
		switch (v.getId()) {
			case R.id.parent :
				dismiss();
				break;
			case R.id.item_delete :
				confirmDelete(0, "删除帖子", "确定要删除该帖子吗？");
				dismiss();
				break;
			case R.id.item_popupwindows_cancel :
				this.dismiss();
				break;
			case R.id.btn_banned_fifty :
				// Plain delete passes day 0. Here 15 is both the "day" value sent with the delete
				// and the figure formatted into the confirmation text.
				confirmDelete(15, "删除并禁言15天", String.format(context.getString(R.string.square_banned_delete), "15"));
				dismiss();
				break;
			case R.id.btn_banned_one :
				confirmDelete(1, "删除并禁言1天", String.format(context.getString(R.string.square_banned_delete), "1"));
				dismiss();
				break;
			case R.id.btn_notice :
				toggleNotice();
				dismiss();
				break;
			case R.id.btn_hot :
				toggleHot();
				dismiss();
				break;

		}
	}

	/**
	 * Picks the request from the cached flag: isNotice 0 sends the pin request and any other value
	 * sends the unpin request; nothing happens when no post is bound.
	 */
	public void toggleNotice() {
		if (this.postinfo != null) {
			if (this.postinfo.getIsNotice() == 0) {
				setNotice();
			} else {
				cancelNotice();
			}
		}
	}

	/**
	 * Runs only for posts with isCanSetHot. If is_circle_hot is 1, it calls setHot(false), which
	 * sends type "0"; otherwise setHot(true) sends type "1".
	 */
	public void toggleHot() {
		if (this.postinfo != null && this.postinfo.isCanSetHot()) {
			if (this.postinfo.getIs_circle_hot() == 1) {// 如果是热帖
				setHot(false);
			} else {
				// 否则
				setHot(true);
			}
		}

	}

	/**
	 * Sends userid, thid as "thid", the post id as "work_id" and type "1" or "0".
	 * JsonResponseCallback parses the reply into SetCircleHotInfo before onResponse receives it.
	 */
	private void setHot(final boolean hot) {
		GetRequestBuilder gb = HttpClient.get().url(ApiUrls.SET_CIRCLE_HOT_URL);

		gb.addParam("userid", String.valueOf(user_id));
		gb.addParam("thid", String.valueOf(postinfo.getThid()));
		gb.addParam("work_id", String.valueOf(postinfo.getId()));
		gb.addParam("type", hot ? "1" : "0");
		gb.sign(true, null);
		gb.build().execute(new JsonResponseCallback(context, SetCircleHotInfo.class) {
			@Override
			public void onResponse(Object o, int id) {
				handleHotResponse((SetCircleHotInfo) o, id);
			}

			public void handleHotResponse(SetCircleHotInfo hotinfo,
					int id) {
				// Hands the parsed object to the base callback first, then toasts and mirrors the
				// new state into postinfo as 1 or 0.
				super.onResponse(hotinfo, id);
				if (hot) {
					Toast.makeText(context, "禁止热门成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, "解除禁止热门成功", Toast.LENGTH_SHORT)
							.show();
				}
				postinfo.setIs_circle_hot(hot ? 1 : 0);

			}
		});
	}

	/**
	 * Unpin request: the post's thid goes as "cid" and its id as "tid", and the request is tagged
	 * with the context.
	 */
	private void cancelNotice() {
		GetRequestBuilder gb = HttpClient.get()
				.url(ApiUrls.CANCEL_NOTICE_URL);
		gb.addParam("userid", String.valueOf(user_id));
		gb.addParam("cid", String.valueOf(postinfo.getThid()));
		gb.addParam("tid", String.valueOf(postinfo.getId()));
		gb.sign(true, null);

		gb.tag(context);
		gb.build().execute(new ResultCallback2() {
			@Override
			public void onResponse(Object o, int id) {
				handleResponse((String) o, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				// Connectivity is checked when the error arrives, so offline failures get a
				// different toast from server failures.
				if (!NetworkUtils.isNetworkAvailable(context)) {
					AppUtils.showToast(context, "网络不可用");
				} else {
					AppUtils.showToast(context, "取消置顶失败");
				}
			}

			public void handleResponse(String response, int id) {
				// ResponseParser turns the reply into a result code. Only 0 clears the pin flag
				// and notifies the listener; any other code changes nothing here.
				int resultCode = ResponseParser.checkResult(response, context);


				if (resultCode == 0) {
					AppUtils.showToast(context, "取消置顶成功");
					postinfo.setIsNotice(0);
					if (noticeChangedListener != null) {
						noticeChangedListener.onNoticeChanged();
					}
				}
			}
		});

	}

	/**
	 * Sends the same parameters as cancelNotice but to the pin URL. The reply is read as a map so
	 * the server's msg can be shown on failure.
	 */
	private void setNotice() {
		GetRequestBuilder gb = HttpClient.get().url(ApiUrls.SET_NOTICE_URL);
		gb.addParam("userid", String.valueOf(user_id));
		gb.addParam("cid", String.valueOf(postinfo.getThid()));
		gb.addParam("tid", String.valueOf(postinfo.getId()));
		gb.sign(true, null);

		gb.tag(context);
		gb.build().execute(new ResultCallback2() {
			@Override
			public void onResponse(Object o, int id) {
				handleResponse((String) o, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				if (!NetworkUtils.isNetworkAvailable(context)) {
					AppUtils.showToast(context, "网络不可用");
				} else {
					AppUtils.showToast(context, "设置置顶失败");
				}
			}

			public void handleResponse(String response, int id) {
				HashMap<String, Object> datamap = ResponseParser.parseMap(response);
				// Code defaults to -1 when absent, so a reply without "code" counts as failure and
				// shows msg, which is empty when msg is absent too.
				int code = -1;
				if (datamap.containsKey("code")) {
					code = (Integer) datamap.get("code");
				}

				String msg = "";
				if (datamap.containsKey("msg")) {
					msg = (String) datamap.get("msg");
				}

				if (code == 0) {
					AppUtils.showToast(context, "设置置顶成功");
					postinfo.setIsNotice(1);
					if (noticeChangedListener != null) {
						noticeChangedListener.onNoticeChanged();
					}
				} else {
					AppUtils.showToast(context, msg);
				}
			}
		});

	}

	/**
	 * Deletes the post with target_type 0, sending day as chosen in onClick (0, 1 or 15). The
	 * result goes to a toast and to postDeletedListener.
	 */
	private void deletePost(final int day, final String toastMsg) {
		// While offline nothing is sent and a message is shown.
		if (NetworkUtils.isNetworkAvailable(context)) {
			GetRequestBuilder gb = HttpClient.get()
					.url(ApiUrls.DELETE_POST_URL).addParam("userid", String.valueOf(user_id));
			gb.addParam("target_type", String.valueOf(0));
			gb.addParam("target_id", String.valueOf(postinfo.getId()));
			gb.addParam("day", String.valueOf(day));
			gb.sign(true, null);
			gb.tag(context);
			gb.build().execute(new ResultCallback2() {
				@Override
				public void onResponse(Object o, int id) {
					handleResponse((String) o, id);
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					System.out.println("---------------e" + e);
					if (!NetworkUtils.isNetworkAvailable(context)) {
						AppUtils.showToast(context, "网络不可用");
					} else {
						// toastMsg is the confirmation title, so a failed plain delete shows
						// "删除帖子" followed by "失败".
						AppUtils.showToast(context, toastMsg + "失败");
					}
				}

				public void handleResponse(String response, int id) {
					int resultCode = JsonUtils.getJsonInt(response, "code");
					// Both 50 and 0 count as success. Any other code shows the server msg only
					// when it is non-empty; otherwise nothing is shown.
					if(resultCode == 50 || resultCode == 0){
						AppUtils.showToast(context, toastMsg+"成功");
						postDeletedListener.onPostDeleted();
					}else if (!TextUtils.isEmpty(JsonUtils.getJsonString(response, "msg"))) {
						AppUtils.showToast(context, JsonUtils.getJsonString(response, "msg"));
					}

				}
			});
		} else {
			AppUtils.showToast(context, "网络不可用");
		}
	}

	/**
	 * Shows a confirmation with toastMsg as its title and content as its body. Only onPositive
	 * sends the delete; the negative button does nothing.
	 */
	private void confirmDelete(final int day, final String toastMsg,
			String content) {
		new ConfirmDialog(context, toastMsg, content, new ConfirmDialog.Callback() {
			@Override
			public void onPositive() {
				deletePost(day, toastMsg);
			}

			@Override
			public void onNegative() {

			}
		}).show();
	}

	/**
	 * Only role 1 counts as master; every other value is a regular member.
	 */
	public boolean isMaster(int type) {
		if (type == 1) {
			return true;
		}
		return false;
	}
}
