/*
 * Builds a TextView for one reply, joining the author name, optional badge tags, a reply target
 * for sub-replies, and the formatted text into one string. The leading name links to that user's
 * profile, emoticons are parsed into the text, and a long press offers to copy the reply's
 * unformatted content.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.SquareComment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.UserLinkSpan;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.widget.emotion.utils.SimpleCommonUtils;

import java.util.HashMap;

public class UserApproveSignLoader {
	private Context mContext;
	private HashMap<String,Integer> approveIconMap;
	
	public UserApproveSignLoader(Context mContext){
		this.mContext = mContext;
	}
	
	/**
	 * Created on the first long press and then reused, so every view built by this loader shares
	 * one copy popup.
	 */
	private CopyPopup copyPopwindow;
	/**
	 * 获取动态详情回复内容
	 */
	public TextView getApproveContent(final SquareComment.SquareCommentReply replyInfo){
		final TextView tv_reply = (TextView)AppUtils.getLayoutInflater(mContext).inflate(R.layout.item_card_detail_reply_text, null);
		LinearLayout.LayoutParams lp_content = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 15dp to pixels so the gap between replies stays the same across screen
		// densities.
		lp_content.bottomMargin = (int)DensityUtils.dipToPx(mContext, 15.0F);
		tv_reply.setLayoutParams(lp_content);
		
		tv_reply.getTextSize();
		final String content = StringUtils.formatText(replyInfo.content);
		String approve = "";//用户认证标志
		String active = "";//活跃标志
		String author = "";//楼主标志
		// Only auth ids 2 and 5 add a tag; any other value leaves approve empty.
		if(replyInfo.user_auth_id == 2){//作者认证
			approve = "  [作者认证]";
		}else if(replyInfo.user_auth_id == 5){//官方认证
			approve = "  [官方认证]";
		}
		if(replyInfo.isActivte()){
			active = "  [活跃标志]";
		}
		if(replyInfo.isAuthor()){
			author = "   [楼主标识]";
		}
		
		String showContent = "";
		SpannableStringBuilder builder = null;
		// Equal ids mark a top-level reply; otherwise the text also names the user being answered.
		if(replyInfo.reply_id == replyInfo.reply_main_id){//主回复
			showContent = replyInfo.username + approve + active + author+" :   "+ content;
			builder = new SpannableStringBuilder(showContent);
			//用户点击
			builder.setSpan(new UserLinkSpan(mContext,new Intent(mContext,PersonalNewHomeActivity.class).putExtra("targetid", replyInfo.userid)), 0, replyInfo.username.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}else{//子回复
			showContent = replyInfo.username + approve + active + author +"  回复  "+ replyInfo.target_username+" :   "+ content ;
			builder = new SpannableStringBuilder(showContent);
			//用户点击
			builder.setSpan(new UserLinkSpan(mContext,new Intent(mContext,PersonalNewHomeActivity.class).putExtra("targetid", replyInfo.userid)), 0, replyInfo.username.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		//解析表情并显示
		tv_reply.setText(SimpleCommonUtils.spannableReplyEmoticonFilter(tv_reply,mContext,builder,showContent));
		// Without a link movement method, the clickable name span would not react to taps.
		tv_reply.setMovementMethod(LinkMovementMethod.getInstance());
		//长按弹出复制
		tv_reply.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
					if (copyPopwindow == null) {
						copyPopwindow = new CopyPopup(mContext);
					}
					if (copyPopwindow != null) {
						copyPopwindow.showAtAnchor( v,
								mContext );
						// The listener is set again on each long press so that the shared popup
						// copies this reply's content.
						copyPopwindow.setCopyListener(new CopyPopup.CopyListener() {
							@Override
							public void copyClick() {
								AppUtils.copyToClipboard(mContext, replyInfo.content);
							}
						});
					}
				
				// Returning true consumes the long press.
				return true;
			}
		});
		return tv_reply;
	}
	
}
