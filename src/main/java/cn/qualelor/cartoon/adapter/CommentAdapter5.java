/*
 * Binds Comment objects to list rows showing avatar, name, badges, content and praise and reply
 * counts, and sets up the actions for each row. getView reuses a CommentHolder kept in the row's
 * tag, fills it from the comment at that position, and adds listeners that capture that comment. A
 * tap passes the position to the CommentClickListener, a long press offers copy, and the praise
 * area posts a praise toggle and then takes the new count from the reply. Delete and report go
 * through showDeleteConfirm and showReportDialog. A successful delete removes the comment from the
 * shared list and notifies the CommentDeleteListener, and the setters only affect rows bound after
 * they are called.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CommentManageDialog;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter5 extends BaseAdapter {

    /**
     * Public list that getView fills with each GifTextView it binds; entries are never removed
     * here.
     */
    public List<GifTextView> gifTexts = new ArrayList<>();
    /**
     * Sent as the mode of delete requests and the source of report requests.
     */
    private int requestSource;
    /**
     * The caller's list, stored by reference, so a delete here also removes the comment from the
     * caller's list.
     */
    private List<Comment> comments;
    /**
     * When true, the praise area is hidden, the target comment is tinted and content is drawn as a
     * reply line.
     */
    private boolean highlightTarget;
    private CommentClickListener itemClickListener;
    private Activity activity;
    /**
     * Created on the first long press and shared by all rows.
     */
    private CopyPopup commentMenu;
    /**
     * Created the first time it is opened and shared by all rows; its action listener is replaced
     * each time it opens.
     */
    private CommentManageDialog authorMenu;
    /**
     * Compared with the logged-in user id to decide whether the author menu is shown; it stays 1
     * until setOwnerId is called.
     */
    private int ownerId = 1;
    /**
     * One confirm dialog built in the constructor and reused; showDeleteConfirm replaces its
     * listener for each comment.
     */
    private PromptDialog deleteDialog;
    /**
     * The index the user picks from these in showReportDialog is sent with the report.
     */
    private String[] reportReasons;
    private CommentDeleteListener countListener;
    /**
     * Compared with each comment id only when highlightTarget is set.
     */
    private int targetId;

    private int dialogType;

    public CommentAdapter5(Activity ctx, List<Comment> list, int reqSource,
                           CommentDeleteListener counter) {
        activity = ctx;
        comments = list;
        requestSource = reqSource;
        countListener = counter;

        deleteDialog = new PromptDialog(ctx, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_comment_confirm);

        reportReasons = activity.getResources().getStringArray(R.array.report_comment);
    }

    public void setItemClickListener(CommentClickListener l) {
        itemClickListener = l;
    }

    /**
     * set the target discuss id
     */
    public void setTargetId(int id) {
        targetId = id;
    }

    /**
     * set whether to highlight the target discuss
     */
    public void setHighlightTarget(boolean highlight) {
        highlightTarget = highlight;
    }

    /**
     * set the discuss dialog type
     */
    public void setDialogType(int type) {
        dialogType = type;
    }

    /**
     * set the owner id
     */
    public void setOwnerId(int own) {
        ownerId = own;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CommentHolder holder = null;
        // Every field below is set again on each bind, because a recycled row would otherwise
        // still show the previous comment's values.
        if (convertView == null) {
			convertView = AppUtils.getInflater(activity).inflate(
                    R.layout.strip_man_book_comment_item, null);
            holder = new CommentHolder();
            holder.medalLayout = (LinearLayout) convertView.findViewById(R.id.l_xunzhang);
			holder.circleText = (TextView) convertView.findViewById(R.id.t_circle);
			holder.loveText = (TextView) convertView.findViewById(R.id.t_love);

            holder.avatar = (SimpleDraweeView) convertView
                    .findViewById(R.id.head_comment_img);
            holder.commentLayout = convertView
                    .findViewById(R.id.comment_layout);

            holder.nameText = (TextView) convertView
                    .findViewById(R.id.name_comment_txt);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.time_comment_txt);
            holder.contentText = (GifTextView) convertView
                    .findViewById(R.id.comment_txt);

            holder.replyCountText = (TextView) convertView
                    .findViewById(R.id.comment_num_txt);
            holder.editLayout = convertView.findViewById(R.id.edit_layout);
            holder.deleteButton = convertView
                    .findViewById(R.id.delete_comment);
            holder.reportButton = convertView
                    .findViewById(R.id.report_comment);
            holder.stickyText = (TextView) convertView
                    .findViewById(R.id.sticky_txt);
            holder.chiefText = (TextView) convertView
                    .findViewById(R.id.chief_txt);
            holder.levelImage = (ImageView) convertView
                    .findViewById(R.id.user_level);

            holder.chapterText = (TextView) convertView
                    .findViewById(R.id.chapter_txt);

            holder.praiseCountText = (TextView) convertView
                    .findViewById(R.id.praise_num_txt);

            holder.praiseImage = (ImageView) convertView
                    .findViewById(R.id.praise_pic);
            holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.praise_layout);
            holder.commentPraiseLayout = (RelativeLayout) convertView.findViewById(R.id.comment_praise_layout);
            holder.rootLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout);
            holder.authorImage = (SimpleDraweeView) convertView.findViewById(R.id.author_img);
            holder.authorReportLayout = (LinearLayout) convertView.findViewById(R.id.ll_author_report);
            convertView.setTag(holder);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }

        final Comment comment = comments.get(position);
        // Read here so the delete listener checks the cooldown of this row's own comment.
        final PublishCooldown cooldown = comment.getCooldown();
        Uri avatar = Uri.parse(comment.getAvatarUrl());
        holder.avatar.setImageURI(avatar);


        // In highlight mode the praise area is hidden. Only the row whose comment id equals
        // targetId gets the tint; a transparent color clears a tint left on a recycled row.
        if(highlightTarget) {
            holder.commentPraiseLayout.setVisibility(View.GONE);
            if(targetId == comment.getCommentId())
                holder.rootLayout.setBackgroundColor(activity.getResources().getColor(R.color.target_comment_bg_color));
            else
                holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.commentPraiseLayout.setVisibility(View.VISIBLE);
        }

        // Any positive sticky value shows the badge.
        if(comment.getSticky() > 0){
            holder.stickyText.setVisibility(View.VISIBLE);
        }else{
            holder.stickyText.setVisibility(View.GONE);
        }

        if(!StringUtils.isEmpty(comment.getRemark())){

        }


        // praise
        holder.praiseCountText.setText(comment.getPraiseCount() + "");

        // Only 1 counts as praised; the praise handler sends type 1 only when the value is 0.
        if (comment.getPraised() == 1) {
            holder.praiseImage.setImageDrawable(activity.getResources().getDrawable(
                    R.mipmap.iv_circle_detail_item_praised));
        } else {
            holder.praiseImage.setImageDrawable(activity.getResources().getDrawable(
                    R.mipmap.iv_circle_detail_item_praise));
        }

        //add level here
        holder.levelImage.setImageResource(comment.getLevelIcon());
        // set user name
        holder.nameText.setText(StringUtils.format(comment
                .getUserName()));
        // set discuss date
        String createDate = CartoonHelper.formatTimestamp(comment.getCreateTime());
        holder.timeText.setText(createDate);

        // User type 2 gets the fixed pen drawable. Other users get their certification icon, and a
        // null Uri clears an icon left on a recycled row.
        if (comment.getUserType() == 2) {
            holder.authorImage.setImageResource(R.drawable.author_pen);
        }else {
            if(comment.getCertifyIcon() != null){
                holder.authorImage.setImageURI(Uri.parse(comment.getCertifyIcon()));
            } else {
                holder.authorImage.setImageURI((Uri) null);
            }
        }

        // A non-empty certification icon gives the name the certification color.
        if (!TextUtils.isEmpty(comment.getCertifyIcon())){
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.certification_color));
        }else {
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.update_txt_color));
        }


        // 限制显示文字长度
        String nameuser = holder.nameText.getText().toString().trim();
        // The length comes from the trimmed name just set. With a fans medal, names over 6
        // characters are cut to 6 plus "...", so "abcdefghij" shows as "abcdef..."; without a
        // medal the limit is 8.
        int realLong = 0;
        if(!TextUtils.isEmpty(nameuser)){
            realLong = nameuser.length();
        }
        if(comment.getFansMedal()!=null && !TextUtils.isEmpty(comment.getFansMedal().getFans_name())){
            holder.medalLayout.setVisibility(View.VISIBLE);
            holder.circleText.setText(comment.getFansMedal().getFans_name());
            holder.loveText.setText(comment.getFansMedal().getCur_title()+"");
            if(realLong > 6){
                String shortName = nameuser.substring(0, 6);
                holder.nameText.setText(shortName+"...");
            }
            // Tapping the medal badge passes the medal's URL to MedalClickListener.
            holder.medalLayout.setOnClickListener(new MedalClickListener(activity,comment.getFansMedal().getMedal_url()));
        }else{
            holder.medalLayout.setVisibility(View.GONE);
            if(realLong > 8){
                String shortName = nameuser.substring(0, 8);
                holder.nameText.setText(shortName+"...");
            }
        }

        if(highlightTarget){
            String replyMsg = StringUtils.format(comment
                    .getContent());
            String replyUser = StringUtils.format(comment.getReplyUserName());
            // For reply user "Amy" the prefix is "对 Amy 说: ", so start is 0 + 2 = 2 and end is 3 +
            // 2 = 5, and the span colored by insertGif covers exactly "Amy". An empty reply user
            // leaves start and end at 0.
            String init = "对 "+replyUser+" 说: ";
            int start = 0;
            int end = 0;
            if(!StringUtils.isEmpty(replyUser)){
                start = init.indexOf("对")+2;
                end = replyUser.length()+start;
            }
            holder.contentText.insertGif(StringUtils.format(init + replyMsg), activity.getResources().getColor(R.color.update_txt_color), start, end);
        }else{
            holder.contentText.insertGif(StringUtils.format(comment
                    .getContent()));
        }

        // Each content view is kept once; a recycled view is not added again.
        if (!gifTexts.contains(holder.contentText)) {
            gifTexts.add(holder.contentText);
        }

        // Listeners are set again on every bind, so a recycled row reports its current position
        // and comment, not the ones it was built for.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        holder.contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (commentMenu == null){
                    commentMenu = new CopyPopup(activity);
                }
                if (commentMenu != null){
                    commentMenu.showAtAnchor(v, activity);
                    // The copy listener is replaced on each long press, so copying takes the text
                    // of the comment that was pressed.
                    commentMenu.setCopyListener(new CopyPopup.CopyListener() {
                        @Override
                        public void copyClick() {
                            AppUtils.copyText(activity, comment.getContent());
                        }
                    });
                }
                // Returning true consumes the long press, so the content's tap listener does not
                // also fire.
                return true;
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, PersonalNewHomeActivity.class);
                // The profile screen receives the comment's user id under the "targetid" key.
                i.putExtra("targetid", comment.getUserId());
                AppUtils.startActivityWithIntent(activity,PersonalNewHomeActivity.class,i);
            }
        });

        if (!TextUtils.isEmpty(comment.getChapterName())) {
            holder.chapterText
                    .setText("来自" + comment.getChapterName());
            holder.chapterText.setVisibility(View.VISIBLE);
        } else {
            holder.chapterText.setVisibility(View.GONE);
        }

        // Reply counts go through formatCount, so large counts are shortened with a unit.
        holder.replyCountText.setText("" + formatCount(comment.getReplyCount()));


        holder.praiseLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // type is the action sent to the server: 1 when the comment is not yet praised, 0
                // otherwise. A logged-out user is sent to login and no request is made.
                int type = 0;
                if(!AppUtils.getAppContext(activity).isUserLogged()){//未登录
                    AppUtils.startActivity(activity, LoginUI.class);
                }else{
                    if(comment.getPraised() == 0){
                        MobclickAgent.onEvent(activity, "event_discuss_praise_button_num");
                        EventTracker.onEvent(activity, "event_discuss_praise_button_num", 0, null);
                        type = 1;
                    }
                    int userid = AppUtils.getAppContext(activity).getUserId();

                    // Without a network connection a toast is shown and no request is sent.
                    if (!AppUtils.getAppContext(activity).isNetworkConnected()) {
                        AppUtils.showToast(activity, "网络连接失败，请检查设置", 2000);
                        return;
                    }else{
                        // type is copied to a final local so the success callback can read it.
                        final int finalType = type;
                        HttpRequest2 request = new HttpRequest2(activity, null, new HttpRequest2.SuccessCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                // The local praised flag is updated to match the action that was
                                // sent.
                                if (finalType == 1){
                                    comment.setPraised(1);
                                }else{
                                    comment.setPraised(0);
                                }

                                // The new count comes from data.support in the reply. The list is
                                // redrawn only when that field is present, and a JSONException is
                                // only logged.
                                String content = (String) result;
                                try {
                                    JSONObject _json = new JSONObject(content);
                                    if (_json.has("data")){
                                        JSONObject dataContent = _json.getJSONObject("data");

                                        if (dataContent.has("support")){
                                            int supportCount = dataContent.getInt("support");
                                            comment.setPraiseCount(supportCount);
                                            notifyDataSetChanged();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        request.setErrorCallback(new HttpRequest2.ErrorCallback() {
                            @Override
                            public void onError(HttpResponse response) {
                            }
                        });
                        // The request is a POST carrying the user id, comment id and action type.
                        request.setUrl(ApiUrls.COMMENT_PRAISE_URL);
                        request.addParam("userid", userid);
                        request.addParam("commentid", comment.getCommentId());
                        request.addParam("type", type);
                        request.setPost(true);
                        request.execute();
                    }
                }
            }

        });


        // delete/report
        final AppContext appContext = AppUtils.getAppContext(activity);

            // There are three cases. If the comment's author id or ownerId matches the current
            // user, the combined menu is shown; if the current user wrote the comment, only delete
            // is shown; anyone else gets only report.
            if (comment.getAuthorId() == appContext.getUserId() || ownerId == appContext.getUserId()){
                holder.deleteButton.setVisibility(View.GONE);
                holder.reportButton.setVisibility(View.GONE);
                holder.authorReportLayout.setVisibility(View.VISIBLE);
                holder.authorReportLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (authorMenu == null){
                            authorMenu = new CommentManageDialog(activity);
                        }
                        authorMenu.setCommentWithLayout(comment,dialogType);
                        authorMenu.setActionListener(new CommentManageDialog.CommentActionListener() {
                            @Override
                            public void onActionSelected(int actionId) {
                                // Action 0 reports; any other action id deletes.
                                if (actionId == 0){
                                    showReportDialog(comment);
                                }else {
                                    showDeleteConfirm(comment);
                                }
                            }
                        });
                        authorMenu.show();
                    }
                });
            }else{
                holder.authorReportLayout.setVisibility(View.GONE);
                if(appContext.getUserId() == comment.getUserId()) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.reportButton.setVisibility(View.GONE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap does nothing unless both the cooldown check and the login
                            // check pass.
                            if (cooldown.canOperate(activity) && appContext.isUserLogged())
                                showDeleteConfirm(comment);
                        }
                    });
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.reportButton.setVisibility(View.VISIBLE);
                    holder.reportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // AppUtils.checkLogin must return true before the report choices open.
                            if(AppUtils.checkLogin(activity))
                                showReportDialog(comment);
                        }
                    });
                }
            }

        return convertView;
    }

    private void showDeleteConfirm(final Comment comment) {
        // The dialog is shared, so its listener is replaced here to bind confirm to this comment.
        // Cancel and dismiss do nothing.
        deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
            @Override
            public void createDialog(PromptDialog dialog) {
            }

            @Override
            public void confirm(PromptDialog dialog) {
                // The user id sent comes from the AppContext singleton, not from the adapter's
                // activity context.
                CommentDeleteTask task = new CommentDeleteTask(activity, AppContext
                        .getInstance().getUserId(), comment.getCommentId(),
                        new CommentDeleteTask.Callback() {

                            @Override
                            public void success(int userId, int commentId,
                                                boolean hasReply) {
                                // The comment is removed first, then the listener gets the ids
                                // returned by the task, then the list redraws.
                                comments.remove(comment);
                                if (countListener != null)
                                    countListener.onDeleted(userId, commentId);
                                notifyDataSetChanged();
                            }
                        });
                task.setMode(requestSource);
                task.start();
            }

            @Override
            public void cancel(PromptDialog dialog) {
            }

            @Override
            public void dismiss(PromptDialog dialog) {
            }
        });
        deleteDialog.show();
    }


    private void showReportDialog(final Comment comment) {
        // Choosing an entry sends its index straight away as the report reason; back does nothing.
        PromptSelectTextDialog menu = new PromptSelectTextDialog(activity, -1, reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {
            @Override
            public void back() {
            }

            @Override
            public void autoChangeSelected(int which) {
                // which is the index of the reason chosen from reportReasons.
                ReportCommentTask task = new ReportCommentTask(activity, AppContext
                        .getInstance().getUserId(), comment.getCommentId(), which);
                task.setSource(requestSource);
                task.execute();
            }
        });
        menu.setTitleTxt(R.string.report_title);
        menu.show();
    }

    /**
     * Counts up to 9999 are shown as they are. Larger counts are divided by ten thousand and get
     * 万, and counts above 99999999 are divided by one hundred million and get 亿.
     */
    private String formatCount(int cnt) {
        String str = null;
        if (cnt > 99999999) {
            // The float quotient is rounded half up to one decimal through BigDecimal. 123456
            // gives "12.3456", then 12.3 and "12.3万"; 10000 gives "1.0万"; 150000000 gives "1.5亿".
            String scaled = String.valueOf(((float) cnt) / 100000000);
            BigDecimal decimal = new BigDecimal(scaled);
            float num = decimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            str = String.valueOf(num) + "亿";
        } else if (cnt > 9999) {
            String scaled = String.valueOf(((float) cnt) / 10000);
            BigDecimal decimal = new BigDecimal(scaled);
            float num = decimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            str = String.valueOf(num) + "万";
        } else {
            str = String.valueOf(cnt);
        }
        return str;
    }

    /**
     * Called after a successful delete with the user id and comment id from CommentDeleteTask.
     */
    public static interface CommentDeleteListener {
        public void onDeleted(int userId, int commentId);
    }

    /**
     * Receives the position of a row whose background or content was tapped.
     */
    public static interface CommentClickListener {
        public void onItemClick(int position);
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    private class CommentHolder {
        public SimpleDraweeView avatar;
        public View commentLayout;

        public TextView nameText;
        public TextView timeText;
        public GifTextView contentText;

        public TextView replyCountText;
        public View editLayout;
        public View deleteButton;
        public View reportButton;
        private TextView stickyText;
        private TextView chiefText;
        private ImageView levelImage;
        private TextView chapterText;
        private TextView praiseCountText;
        private ImageView praiseImage;
        private RelativeLayout praiseLayout;
        private LinearLayout rootLayout;
        private RelativeLayout commentPraiseLayout;
        private SimpleDraweeView authorImage;
        private LinearLayout authorReportLayout;
        private LinearLayout medalLayout;
        private TextView circleText;
        private TextView loveText;
    }
}
