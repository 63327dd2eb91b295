/*
 * Builds a bottom-anchored share panel in code: an optional points tip, a row of five platform
 * buttons and a cancel text. A platform button dismisses the dialog. If content was set through
 * any of the three content setters, the button also wraps the content's url, title, thumb and
 * description in a UMWeb and shares it through the caller's ShareAction with the stored callback.
 * setCardShare can hide the WEIXIN_CIRCLE button.
 */
package cn.qualelor.cartoon.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.umeng.ShareContent;

/**
 * 底部分享面板: 微信、朋友圈、QQ、QQ空间、微博; 选中后用 ShareAction 分享当前内容。
 */
public class ShareDialog extends Dialog {

	/**
	 * Reused for every share; the chosen platform, media and callback are set again each time.
	 */
	private final ShareAction shareAction;
	private UMShareListener listener;
	/**
	 * Null until set; while it is null, the buttons only close the dialog.
	 */
	private ShareContent content;
	private View circleButton;

	public ShareDialog(Activity activity, ShareAction shareAction) {
		this(activity, shareAction, null);
	}

	/** rule 不为空且有奖励时显示"分享成功可获得 N 积分" */
	public ShareDialog(Activity activity, ShareAction shareAction, ShareRuleInfo rule) {
		super(activity);
		this.shareAction = shareAction;
		// Must come before setContentView below, because Android requires window features to be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = activity.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);
		// A zero or negative prize shows no tip.
		if (rule != null && rule.getPrize() > 0) {
			TextView tip = new TextView(activity);
			tip.setText("分享成功可获得" + rule.getPrize() + "积分");
			tip.setGravity(Gravity.CENTER);
			root.addView(tip);
		}
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(0, pad, 0, pad);
		row.addView(button(activity, "微信", SHARE_MEDIA.WEIXIN));
		circleButton = button(activity, "朋友圈", SHARE_MEDIA.WEIXIN_CIRCLE);
		row.addView(circleButton);
		row.addView(button(activity, "QQ", SHARE_MEDIA.QQ));
		row.addView(button(activity, "QQ空间", SHARE_MEDIA.QZONE));
		row.addView(button(activity, "微博", SHARE_MEDIA.SINA));
		root.addView(row);
		TextView cancel = new TextView(activity);
		cancel.setText("取消");
		cancel.setGravity(Gravity.CENTER);
		cancel.setPadding(0, pad / 2, 0, 0);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		root.addView(cancel);
		setContentView(root);
		Window w = getWindow();
		// Full width, wrapped height, pinned to the bottom of the screen.
		if (w != null) {
			w.setGravity(Gravity.BOTTOM);
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private View button(Activity activity, String name, final SHARE_MEDIA platform) {
		TextView b = new TextView(activity);
		b.setText(name);
		b.setGravity(Gravity.CENTER);
		// Width 0 with weight 1 splits the row evenly among the buttons.
		b.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(platform);
			}
		});
		return b;
	}

	private void share(SHARE_MEDIA platform) {
		dismiss();
		if (content == null) {
			return;
		}
		UMWeb web = new UMWeb(content.url);
		web.setTitle(content.title);
		web.setThumb(content.thumb);
		web.setDescription(content.description);
		// Writes the platform's enum name back into the caller's content object.
		content.platform = platform.name();
		shareAction.setPlatform(platform).withMedia(web).setCallback(listener).share();
	}

	public void setOnShareListener(UMShareListener l) {
		listener = l;
	}

	/**
	 * Both listener setters write the same field, so the last call wins.
	 */
	public void setShareListener(UMShareListener l) {
		listener = l;
	}

	public void setUmengContent(ShareContent c) {
		content = c;
	}

	public void setShareContent(ShareContent c) {
		content = c;
	}

	public void setContent(ShareContent c) {
		content = c;
	}

	/** 分享帖子时没有图片就不能分享到朋友圈 */
	public void setCardShare(boolean card, boolean hasPicture) {
		// Hidden only for a card without a picture; card=true with hasPicture=true, or card=false,
		// keeps it visible.
		circleButton.setVisibility(card && !hasPicture ? View.GONE : View.VISIBLE);
	}
}
