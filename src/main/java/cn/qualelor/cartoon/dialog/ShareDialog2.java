/*
 * A BuyDialog subclass that adds nothing; UnlockGiftListener adds no members to BuyDialogListener.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;

/**
 * 阅读器章节解锁对话框的第二种样式(阅读页 dialogStyle 不为 1 时用); 解锁、看评论、关闭同 BuyDialog。
 */
public class ShareDialog2 extends BuyDialog {

	public static abstract class UnlockGiftListener extends BuyDialogListener {
	}

	public ShareDialog2(Context context) {
		super(context);
	}
}
