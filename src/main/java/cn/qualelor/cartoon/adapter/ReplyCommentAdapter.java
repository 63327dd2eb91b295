/*
 * Comment list adapter built on BaseCommentAdapter. It reports its size through getDataSize and
 * fills each CommentHolder in bindItem from a MyCommentItemBean. setComments supplies the list,
 * and until it is called the size is 0. bindItem sets the name, avatar, certification badge,
 * medal, active icon, time and source. It renders the reply through the reply format string with
 * emoticons and shows either the replied-to content or a deleted notice. It also wires clicks to
 * the user's page or to a detail screen chosen by reply_from_type.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.MyCommentItemBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.newsquare.CardCommentDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.emotion.utils.SimpleCommonUtils;

import java.util.ArrayList;

public class ReplyCommentAdapter extends BaseCommentAdapter {
	ArrayList<MyCommentItemBean> comments;
	Context context;
	private final String replyOtherFormat;
	public ReplyCommentAdapter(Context context) {
		this.context = context;
		// Loaded once. In bindItem it takes the target user name and the comment text as its two
		// arguments.
		replyOtherFormat = context.getResources().getString(R.string.reply_other_content);
	}

	public void setComments(ArrayList<MyCommentItemBean> comments) {
		this.comments = comments;
	}

	@Override
	protected int getDataSize() {
		// A null list and an empty list both report 0 rows.
		return comments != null&&comments.size()!=0 ? comments.size() : 0;
	}

	@Override
	protected void bindItem(CommentHolder holder, final int position) {
		// The shown name comes from getUsername, while getTarget_username feeds the reply format
		// and the original post prefix.
		String targetUserName=comments.get(position).getUsername();
		String usernamestr=comments.get(position).getTarget_username(); //被评论人
		if (targetUserName != null) {
			holder.nameText.setText(StringUtils.toDisplayText(targetUserName));
		}
		String headurl = comments.get(position).getHead();
		if (headurl != null) {
			Uri uri = Uri.parse(headurl);
			holder.userImage.setImageURI(uri);
		}
		// A non-empty auth URL shows the badge and the certification colour. Otherwise the badge
		// is made invisible, which keeps its space, and the normal colour is used.
		boolean isRz = (!TextUtils.isEmpty(comments.get(position).getUser_auth_url()));
		if (isRz) {
			holder.rezImage.setImageURI(Uri.parse(comments.get(position).getUser_auth_url()));
			holder.rezImage.setVisibility(View.VISIBLE);
			holder.nameText.setTextColor(this.context.getResources().getColor(R.color.certification_color));
		} else {
			holder.rezImage.setVisibility(View.INVISIBLE);
			holder.nameText.setTextColor(this.context.getResources().getColor(R.color.update_txt_color));
		}
		// Length is measured on the trimmed text already on the view, so leading and trailing
		// spaces do not count toward the cut below.
		int length=0;
		String nametrim = holder.nameText.getText().toString().trim();
		if (!TextUtils.isEmpty(nametrim)) {
			length = nametrim.length();
		}
		if (comments.get(position).getCur_medal_data() != null
				&& !TextUtils.isEmpty(comments.get(position).getCur_medal_data().getFans_name())) {
			holder.medalLayout.setVisibility(View.VISIBLE);
			holder.circleText.setText(comments.get(position).getCur_medal_data().getFans_name());
			holder.loveText.setText(comments.get(position).getCur_medal_data().getCur_title()+"");
			// With a medal the name is cut to 6 characters, and without one to 8. A 10-character
			// name becomes its first 6 plus "..." with a medal, or its first 8 plus "..." without.
			if (length > 6) {
				String subname = nametrim.substring(0, 6);
				holder.nameText.setText(subname + "...");
			}
			holder.medalLayout.setOnClickListener(
					new MedalClickListener(context, comments.get(position).getCur_medal_data().getMedal_url()));
		} else {
			holder.medalLayout.setVisibility(View.GONE);
			if (length > 8) {
				String subname = nametrim.substring(0, 8);
				holder.nameText.setText(subname + "...");
			}
		}
		if (comments.get(position).isActivte()) {
			holder.activeIcon.setVisibility(View.VISIBLE);
			holder.activeIcon.setImageResource(R.mipmap.icon_active_flag);
		} else {
			holder.activeIcon.setVisibility(View.GONE);
		}
		// Avatar and name both open the user's page. The user id is read from the list at click
		// time, using the position captured at bind time.
		holder.userImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalNewHomeActivity.class);
				intent.putExtra("targetid", comments.get(position).getUserid());
				AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
			}
		});
		holder.nameText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalNewHomeActivity.class);
				intent.putExtra("targetid", comments.get(position).getUserid());
				AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
			}
		});
		// Creation time is in seconds. The long literal makes the product a long, so 1,700,000,000
		// gives 1,700,000,000,000 ms instead of overflowing int. A null friendly time leaves the
		// earlier text in place.
		String creat_at = StringUtils.millisToDateString(comments.get(position).getCreat_at() * 1000L);
		String date = StringUtils.toFriendlyTime(creat_at);
		if (date != null) {
			holder.timeText.setText(date);
		}
		String fromstr = comments.get(position).getFrom();
		// thid 0 hides the source line. Otherwise it is shown, with the source or left empty.
		if (comments.get(position).getThid() == 0) {
			holder.fromText.setVisibility(View.GONE);
		} else {
			holder.fromText.setVisibility(View.VISIBLE);
			// The source is shown after a fixed prefix. A null or empty source clears the text but
			// keeps the view visible.
			if (fromstr != null && !StringUtils.isEmpty(fromstr)) {
                holder.fromText.setText("来自" + fromstr);
            } else {
                holder.fromText.setText("");
            }
		}
		String content = StringUtils.toDisplayText(comments.get(position).getContent());
		if (content != null) {
			StringBuilder sb = new StringBuilder("");
			// One image placeholder is appended per page, so page_count 2 adds two placeholders
			// after the text. The result fills the second slot of the reply format and goes
			// through the emoticon filter into praiseText.
			if (comments.get(position).getPage_count()>0) {
				for (int i = 0; i < comments.get(position).getPage_count(); i++) {
					sb = sb.append("[图片]");
				}
			}
			String contentFormat= String.format(replyOtherFormat, comments.get(position).getTarget_username(), content + sb.toString());
			SimpleCommonUtils.spannableEmoticonTextFilter(holder.praiseText, StringUtils.toDisplayText(contentFormat));
		}
		final int replyFromType=comments.get(position).getReply_from_type();//评论来源类型 1:评论原帖(或圈子帖子) 2：评论评论
		// Types 1 and 2 both show the replied-to user name followed by a colon. Other types do not
		// set this text here.
		if (replyFromType==1) {
			holder.originalPostText.setText(StringUtils.toDisplayText(usernamestr)+":");	
		}else if(replyFromType==2){
			holder.originalPostText.setText(StringUtils.toDisplayText(usernamestr)+":");	
		}
		if (comments.get(position).getIs_reply_del()==0) {//原内容是否已删除，0：否
			String contentre;
			// For replies that are not type 1, image placeholders follow the original content,
			// while type 1 shows only the text. reply_data must be present whenever the original
			// is not deleted.
			if (comments.get(position).getReply_data().getPage_count()>0&&(replyFromType!=1)) {

				StringBuilder sbre = new StringBuilder();
				for (int i = 0; i < comments.get(position).getReply_data().getPage_count(); i++) {
					sbre = sbre.append("[图片]");
				}
				contentre=StringUtils.toDisplayText(comments.get(position).getReply_data().getContent()+sbre.toString());
			} else {
				contentre=StringUtils.toDisplayText(comments.get(position).getReply_data().getContent());
			}
			if (contentre!=null) {
				SimpleCommonUtils.spannableEmoticonTextFilter(holder.titleText, contentre);
			}
		}else {
			// A deleted original shows a fixed notice chosen by type and clears the name prefix.
			if (replyFromType==1) {
				holder.titleText.setText("原帖已被删除");
			}else{
				holder.titleText.setText("原评论已被删除");
			}
			holder.originalPostText.setText("");
		}
		// The level icon comes from the base class's getItemType for the level id, so
		// user_lv_title must not be null.
		int iconsource = getItemType(comments.get(position).getUser_lv_title().getExp_lv_id());
		holder.levelIcon.setImageResource(iconsource);
		// Tapping the row opens a detail screen only while the original still exists. Type 1 opens
		// the post detail, with the reply's id as start. Type 2 opens the comment detail with the
		// main and child comment ids and the floor. Other types do nothing. The deletion flag is
		// read at click time, and the type at bind time.
		holder.commentItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (comments.get(position).getIs_reply_del()==0) {//原内容是否已删除，0：否
					if (replyFromType==1) {
						Intent intent=new Intent(context,CardDetailActivity.class);
						intent.putExtra("work_id", comments.get(position).getReply_data().getId());
						intent.putExtra("start", comments.get(position).getId());
						intent.putExtra("show_circle", true);
						intent.putExtra("type", 3);
						context.startActivity(intent);
					}else if(replyFromType==2){
						Intent intent = new Intent(context, CardCommentDetailActivity.class);
						intent.putExtra("commentId", comments.get(position).getReply_main_id());
						intent.putExtra("commentType", 3);
						intent.putExtra("childCommentId", comments.get(position).getId());
						intent.putExtra("floor", comments.get(position).getFloor_id());
						intent.putExtra("work_id", comments.get(position).getWork_id());
						intent.putExtra("show_card", true);
						context.startActivity(intent);
					}	

				}

			}
		});

	}

}
