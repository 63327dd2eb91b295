/*
 * Offers a moderator three actions on one comment: delete, or delete with a 1-day or 15-day ban.
 * Any button tap dismisses this menu. The action buttons then open a ConfirmDialog, and only its
 * positive choice sends the delete request with the chosen ban length. A success response shows a
 * toast and notifies CommentDeleteListener.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.ui.base.BaseDialog;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

/**
 * 圈主/小圈主管理一条评论: 删除, 或删除并禁言 1 天、15 天(自己的评论不能禁言)。
 */
public class CommentDeleteDialog extends BaseDialog implements View.OnClickListener {

	/** 评论删除成功 */
	public interface CommentDeleteListener {
		void onDeleted();
	}

	private final Context context;
	private final SquareComment.SquareCommentInfo comment;
	private CommentDeleteListener listener;

	public CommentDeleteDialog(Context context, SquareComment.SquareCommentInfo comment) {
		super(context, R.style.Dialog_props);
		this.context = context;
		this.comment = comment;
		setContentView(R.layout.dialog_comment_delete);
		int userId = AppUtils.getAppContext(context).getUserId();
		// The ban buttons are hidden when the comment's author is the logged-in user, so nobody
		// can ban themselves.
		int banVisibility = userId == comment.userid ? View.GONE : View.VISIBLE;
		findViewById(R.id.btn_banned_one).setVisibility(banVisibility);
		findViewById(R.id.btn_banned_fifty).setVisibility(banVisibility);
		for (int id : new int[] { R.id.item_delete, R.id.btn_banned_one, R.id.btn_banned_fifty,
				R.id.item_popupwindows_cancel }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	public void setListener(CommentDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Every button dismisses the menu first, so the cancel item needs no case of its own.
		dismiss();
		switch (v.getId()) {
			case R.id.item_delete:
				// day 0 means delete without a ban; the title is reused in the success toast.
				confirmDelete(0, "删除评论", "确定要删除该评论吗？");
				break;
			case R.id.btn_banned_one:
				confirmDelete(1, "删除并禁言1天", String.format(context.getString(R.string.square_banned_delete), "1"));
				break;
			case R.id.btn_banned_fifty:
				// btn_banned_fifty sends a 15-day ban.
				confirmDelete(15, "删除并禁言15天", String.format(context.getString(R.string.square_banned_delete), "15"));
				break;
			default:
				break;
		}
	}

	private void confirmDelete(final int day, final String title, String content) {
		new ConfirmDialog(context, title, content, new ConfirmDialog.Callback() {
			@Override
			public void onPositive() {
				deleteComment(day, title);
			}

			@Override
			public void onNegative() {
			}
		}).show();
	}

	private void deleteComment(int day, final String title) {
		HttpClient.get().url(ApiUrls.DELETE_POST_URL)
				.addParam("userid", String.valueOf(AppUtils.getAppContext(context).getUserId()))
				.addParam("target_type", "1")
				.addParam("target_id", String.valueOf(comment.id))
				.addParam("day", String.valueOf(day))
				.sign(true, null).tag(context).build()
				.execute(new ResultCallback2() {
					@Override
					public void onResponse(String response, int id) {
						int code = JsonUtils.getJsonInt(response, "code");
						// Codes 0 and 50 both count as success.
						if (code == 0 || code == 50) {
							AppUtils.showToast(context, title + "成功");
							if (listener != null) {
								listener.onDeleted();
							}
						} else if (!TextUtils.isEmpty(JsonUtils.getJsonString(response, "msg"))) {
							AppUtils.showToast(context, JsonUtils.getJsonString(response, "msg"));
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// Errors show a generic failure toast, and the listener is not called.
						AppUtils.showToast(context, R.string.request_failed);
					}
				});
	}
}
