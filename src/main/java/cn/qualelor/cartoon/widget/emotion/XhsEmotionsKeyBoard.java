/*
 * Extends the comment bar with a comment-count line above it. In the bar, before the send text, it
 * adds an image button with a count badge and a praise button with its count. The image button
 * toggles an apps grid panel supplied later through addFuncView. showImgNum and onFuncChange are
 * not called here; they update the badge and the praise controls when callers invoke them.
 */
package cn.qualelor.cartoon.widget.emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.widget.emotion.view.SimpleUserDefAppsGridView;

/**
 * 帖子详情的评论栏: 在评论输入栏上加配图按钮(带张数)、点赞按钮与点赞数, 以及已有评论数。
 */
public class XhsEmotionsKeyBoard extends CommentDetailXhsKeyBoard {

	private final ImageView imageButton;
	private final TextView imageNum;
	private final ImageView btnPraise;
	private final TextView praiseNum;
	private final TextView tvAlreadyCommentNum;
	private SimpleUserDefAppsGridView appsView;

	public XhsEmotionsKeyBoard(Context context) {
		this(context, null);
	}

	public XhsEmotionsKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		tvAlreadyCommentNum = new TextView(context);
		tvAlreadyCommentNum.setId(R.id.tv_already_comment_num);
		tvAlreadyCommentNum.setTextColor(0xFF999999);
		tvAlreadyCommentNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvAlreadyCommentNum.setPadding(dp(8), dp(4), dp(8), 0);
		// Index 0 puts the count line above the bar the parent constructor added.
		addView(tvAlreadyCommentNum, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The index of the send text, the bar's last child. Each insert shifts it right, so with
		// three children the four views land at 2, 3, 4 and 5, between the face button and send.
		int insertAt = bar.getChildCount() - 1;
		imageButton = new ImageView(context);
		imageButton.setId(R.id.btn_comment_img);
		imageButton.setImageResource(R.mipmap.icon_choose_add);
		bar.addView(imageButton, insertAt++, new LayoutParams(dp(32), dp(32)));
		imageNum = new TextView(context);
		imageNum.setTextColor(0xFFFF6600);
		imageNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		imageNum.setVisibility(GONE);
		bar.addView(imageNum, insertAt++, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		btnPraise = new ImageView(context);
		btnPraise.setId(R.id.btn_click_praise);
		btnPraise.setImageResource(R.drawable.selector_card_praise);
		bar.addView(btnPraise, insertAt++, new LayoutParams(dp(32), dp(32)));
		praiseNum = new TextView(context);
		praiseNum.setId(R.id.tv_praise_num);
		praiseNum.setTextColor(0xFF666666);
		praiseNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		praiseNum.setPadding(0, 0, dp(8), 0);
		bar.addView(praiseNum, insertAt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until addFuncView has supplied a panel.
				if (appsView != null) {
					hideSoftInput();
					funcLayout.toggle(appsView);
				}
			}
		});
	}

	public ImageView getBtnPraise() {
		return btnPraise;
	}

	public TextView getPraiseNum() {
		return praiseNum;
	}

	public TextView getTvAlreadyCommentNum() {
		return tvAlreadyCommentNum;
	}

	/** 配图面板 */
	public void addFuncView(SimpleUserDefAppsGridView view) {
		appsView = view;
		funcLayout.addFunc(view);
	}

	/** 按已选的配图张数显示角标 */
	public void showImgNum() {
		// Zero when no panel is set or the panel has no path list; the badge is hidden at zero.
		int count = appsView == null || appsView.getmImgPaths() == null ? 0 : appsView.getmImgPaths().size();
		imageNum.setText(String.valueOf(count));
		imageNum.setVisibility(count > 0 ? VISIBLE : GONE);
	}

	/** 面板弹出时收起点赞, 收起时显示 */
	public void onFuncChange(boolean pop) {
		btnPraise.setVisibility(pop ? GONE : VISIBLE);
		praiseNum.setVisibility(pop ? GONE : VISIBLE);
	}
}
