/*
 * Receives the results of post-detail requests: card data and topic, praise, upload voucher
 * success or failure, comments added or deleted by position, toasts, and a delayed close of the
 * screen.
 */
package cn.qualelor.cartoon.callback;

import cn.qualelor.cartoon.bean.CardInfo;
import cn.qualelor.cartoon.bean.OssVoucherInfo;
import cn.qualelor.cartoon.bean.SquareComment;

/**
 * 帖子详情界面: CardDetailPresenter 的各请求结果。
 */
public interface CardDetailCallback {
	void showCardInfo(CardInfo cardInfo);

	void showTopic(String topic);

	void onPraised(String praiseInfo);

	void onVoucherLoaded(OssVoucherInfo voucherInfo);

	void onVoucherFailed();

	void onCommentAdded(SquareComment.SquareCommentInfo comment);

	void onCommentDeleted(int position);

	void finishDelayed();

	void showToast(String text);
}
