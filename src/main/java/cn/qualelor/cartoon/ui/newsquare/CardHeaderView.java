/*
 * Builds and fills the header shown above a card: the constructor inflates one header layout into
 * the given container, and each call to bind fills it from a CardInfo and attaches fresh click
 * handlers. The author of the card sees a view count, while other users see a follow button unless
 * they already follow the author. Taps on the avatar, the author name and the circle entry go to
 * the optional CardActionListener. Tapping follow starts a ScoreTask, and only its result callback
 * changes the button to followed and fades it out. Long pressing the content opens a copy popup.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.CardInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.presenter.FadeOutHelper;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.util2.MedalClickListener;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.Map;

public class CardHeaderView {
    private final Context context;
    private final FrameLayout container;
    /**
     * Compared with the card's user id in bind to choose between the view count and the follow
     * button.
     */
    private final int currentUserId;
    /**
     * When false, the circle entry row stays hidden whatever the card holds.
     */
    private final boolean showCircleEntry;
    /**
     * May be null; every click handler checks it before forwarding, so taps before setListener are
     * dropped.
     */
    private CardActionListener listener;

    private View concernButton;
    private TextView concernText;

    private SimpleDraweeView authorAvatar;
    private TextView authorNameText;
    private TextView timeText;
    private TextView contentText;
    private TextView floorText;
    private TextView commentNumText;
    private SimpleDraweeView authorImage;
    private ImageView activeFlag;
    private ImageView levelImage;
    private TextView levelTitleText;

    private View commentLine;
    private View dividerLine;
    private View freeSpace;
    private RelativeLayout circleEntryLayout;
    private SimpleDraweeView circleHeaderImage;
    private TextView circleNameText;
    private LinearLayout medalLayout;
    private TextView medalNameText;
    private TextView medalTitleText;

    private RelativeLayout seeNumLayout;
    private TextView seeNumText;

    private ImageView levelBadge;

    private TextView extraText;

    /**
     * Replaced on every bind and used by the follow callback to fade the button out after a
     * successful follow.
     */
    private FadeOutHelper followHelper;
    /**
     * Created on the first long press of the content and reused by later long presses, including
     * those after a rebind.
     */
    private CopyPopup commentDialog;

    private boolean pending;

    public CardHeaderView(Context context, FrameLayout container, int currentUserId, boolean showCircleEntry) {
        this.container = container;
        this.currentUserId = currentUserId;
        this.context = context;
        this.showCircleEntry = showCircleEntry;
        initViews();
    }

    /**
     * Inflating with a null parent ignores the layout root's own layout params, so addView gives
     * the header the container's default params.
     */
    private void initViews() {
        View headerView = LayoutInflater.from(context).inflate(R.layout.holder_card_img_header, null);

        levelBadge = (ImageView) headerView.findViewById(R.id.iv_level);
        commentLine = headerView.findViewById(R.id.comment_line);
        freeSpace = headerView.findViewById(R.id.comment_free_space);
        circleEntryLayout = (RelativeLayout) headerView.findViewById(R.id.rl_circle_entry);
        circleHeaderImage = (SimpleDraweeView) headerView.findViewById(R.id.circle_header);
        circleNameText = (TextView) headerView.findViewById(R.id.circle_name);
        authorAvatar = (SimpleDraweeView) headerView.findViewById(R.id.square_hot_item_headerimg);
        levelImage = (ImageView) headerView.findViewById(R.id.level_img);
        authorNameText = (TextView) headerView.findViewById(R.id.square_hot_item_author);
        timeText = (TextView) headerView.findViewById(R.id.square_comment_time);
        contentText = (TextView) headerView.findViewById(R.id.tv_comment);
        floorText = (TextView) headerView.findViewById(R.id.tv_floor);
        commentNumText = (TextView) headerView.findViewById(R.id.tv_commentNum);
        authorImage = (SimpleDraweeView) headerView.findViewById(R.id.author_img);
        dividerLine = headerView.findViewById(R.id.newLine);
        activeFlag = (ImageView) headerView.findViewById(R.id.img_active);
        concernButton = headerView.findViewById(R.id.rl_concern);
        concernText = (TextView) headerView.findViewById(R.id.tv_concern);
        medalLayout = (LinearLayout) headerView.findViewById(R.id.l_xunzhang);
        medalNameText = (TextView) headerView.findViewById(R.id.t_circle);
        medalTitleText = (TextView) headerView.findViewById(R.id.t_love);
        seeNumLayout = (RelativeLayout) headerView.findViewById(R.id.rl_see_num);
        seeNumText = (TextView) headerView.findViewById(R.id.tv_see_num);

        showCommentLine();
        container.addView(headerView);
    }

    private void showCommentLine() {
        commentLine.setVisibility(View.VISIBLE);
    }

    /**
     * Every call replaces the click handlers with ones that capture the new info. When info is
     * null the method returns right after recreating the follow helper, so all text, images and
     * handlers from an earlier bind stay in place.
     */
    public void bind(final CardInfo info) {
        followHelper = new FadeOutHelper(context);

        if (info == null) {
            return;
        }

        // The author sees the view count, and other viewers see the follow button only while not
        // yet following. On the author's own card the follow button is hidden.
        if (currentUserId == info.getUserid()) {
            seeNumLayout.setVisibility(View.VISIBLE);
            concernButton.setVisibility(View.GONE);
            seeNumText.setText(String.valueOf(info.getLook_count()));
        } else {
            seeNumLayout.setVisibility(View.GONE);
            if (info.isConcern()) {
                // Visibility is only changed when it differs from the wanted state.
                if (concernButton.getVisibility() == View.VISIBLE) {
                    concernButton.setVisibility(View.GONE);
                }
            } else {
                if (concernButton.getVisibility() == View.GONE) {
                    concernButton.setVisibility(View.VISIBLE);
                }
                // Resets the selected state and label, because an earlier follow in this view
                // leaves it selected and showing the followed text.
                concernButton.setSelected(false);
                concernText.setText("关注");
            }
        }

        concernButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followUser(info.getUserid());
            }
        });

        // Any exception, for example from a missing level title, is printed and the badge keeps
        // whatever image it had before.
        try {
            int vips = info.getVIP(info.getUser_lv_title().getExp_lv_id());
            levelBadge.setImageResource(vips);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int authorId = info.getUserid();
        final boolean isCurrentAuthor = (authorId == currentUserId);
        dividerLine.setVisibility(View.GONE);

        // A non-empty auth url marks a certified author. Otherwise a null Uri clears the image so
        // the previous card's badge does not linger.
        if (info != null && !TextUtils.isEmpty(info.getUser_auth_url())) {
            authorImage.setImageURI(Uri.parse(info.getUser_auth_url()));
        } else {
            authorImage.setImageURI((Uri) null);
        }

        if (showCircleEntry) {
            circleEntryLayout.setVisibility(View.VISIBLE);
            // A thid of 0 hides the row, but the circle image below is still loaded.
            if (info.getThid() == 0) {
                circleEntryLayout.setVisibility(View.GONE);
            } else {
                circleEntryLayout.setVisibility(View.VISIBLE);
                circleNameText.setText(StringUtils.isEmpty(info.getCircle_name()) ? "圈子入口" : info.getCircle_name());
            }
            // The image Uri is the concatenation of the works picture prefix and the circle head
            // path.
            circleHeaderImage.setImageURI(Uri.parse(info.getWorks_pic_head() + info.getCircle_head()));
        } else {
            circleEntryLayout.setVisibility(View.GONE);
        }

        // Attached even when the row is hidden, and it passes the card's thid as the circle id.
        circleEntryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCircleClick(info.getThid());
                }
            }
        });

        authorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClick(authorId);
                }
            }
        });

        authorNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClick(authorId);
                }
            }
        });

        freeSpace.setVisibility(View.VISIBLE);
        authorAvatar.setImageURI(Uri.parse(info.getHead()));
        authorNameText.setText(StringUtils.formatDisplayText(StringUtils.isEmpty(info.getAuthor()) ? "" : info.getAuthor()));

        // Length is measured on the formatted, trimmed text shown in the view, not on the raw
        // author field.
        String authorName = authorNameText.getText().toString().trim();
        int nicknameLength = 0;
        if (!TextUtils.isEmpty(authorName)) {
            nicknameLength = authorName.length();
        }

        if (info != null && !TextUtils.isEmpty(info.getUser_auth_url())) {
            authorNameText.setTextColor(context.getResources().getColor(R.color.certification_color));
        } else {
            authorNameText.setTextColor(context.getResources().getColor(R.color.update_txt_color));
        }

        // Long author names are cut shorter when a medal badge takes up room
        if (info.getCur_medal_data() != null
                && !TextUtils.isEmpty(info.getCur_medal_data().getFans_name())) {
            medalLayout.setVisibility(View.VISIBLE);
            medalNameText.setText(info.getCur_medal_data().getFans_name());
            // The empty-string concatenation turns the title into text whatever its type.
            medalTitleText.setText("" + info.getCur_medal_data().getCur_title());
            // With a medal the name is cut to 6 characters, without one to 8. For example, a
            // 10-character name "ABCDEFGHIJ" becomes "ABCDEF..." here or "ABCDEFGH..." below,
            // while a name of exactly 6 characters stays whole here.
            if (nicknameLength > 6) {
                String shortName = authorName.substring(0, 6);
                authorNameText.setText(shortName + "...");
            }
            // The medal click handler is built from the medal url of this card.
            medalLayout.setOnClickListener(new MedalClickListener(context, info.getCur_medal_data().getMedal_url()));
        } else {
            medalLayout.setVisibility(View.GONE);
            if (nicknameLength > 8) {
                String shortName = authorName.substring(0, 8);
                authorNameText.setText(shortName + "...");
            }
        }

        if (info.isActive()) {
            activeFlag.setVisibility(View.VISIBLE);
            activeFlag.setImageResource(R.mipmap.icon_active_flag);
        } else {
            activeFlag.setVisibility(View.GONE);
        }

        // When empty, the view is hidden, but handlers attached by an earlier bind stay on it.
        if (TextUtils.isEmpty(info.getContent())) {
            contentText.setVisibility(View.GONE);
        } else {
            String contentString = TextUtils.isEmpty(info.getContent()) ? "" : info.getContent();
            // Carriage returns become newlines, so a "\r\n" line end turns into two newlines,
            // "\n\n".
            contentString = contentString.replace("\r", "\n");
            setRichText(StringUtils.formatDisplayText(contentString), contentText);
            contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("--------------------onClick");
                    // The movement method is only set inside this handler, so links in the rich
                    // text respond only after the view has been tapped once.
                    contentText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
            contentText.setVisibility(View.VISIBLE);
            // The clipboard receives the text after the carriage-return replacement but before
            // formatDisplayText.
            final String finalContentString = contentString;
            contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    System.out.println("--------------------onLongClick");
                    if (null == commentDialog) {
                        commentDialog = new CopyPopup(context);
                    }
                    if (null != commentDialog) {
                        commentDialog.showAtAnchor(v, context);
                        // The copy listener is set again on each long press, so it copies the
                        // content of the bind whose handler fired.
                        commentDialog.setCopyListener(new CopyPopup.CopyListener() {
                            @Override
                            public void copyClick() {
                                AppUtils.copyToClipboard(context, finalContentString);
                            }
                        });
                    }
                    // Returning true consumes the long press so the normal click handler does not
                    // also run.
                    return true;
                }
            });
        }

        timeText.setText(DateUtils.formatRelativeSeconds(info.getTime()));
    }

    private void setRichText(String text, TextView view) {
        StringUtils.showRichText(context, text, view, true);
    }

    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    /**
     * Follows as the user held by AppContext, not as currentUserId. If there is no AppContext,
     * nothing happens.
     */
    private void followUser(int followingId) {
        AppContext appContext = AppUtils.getAppContext(context);
        if (null != appContext) {
            int userId = appContext.getUserId();
            ScoreTask task = new ScoreTask(context, userId, followingId, 1);
            task.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> object, Map<String, File> map) {
                    // Only a result changes the button. Error and response callbacks leave it
                    // unselected and visible, so the user can tap again.
                    concernButton.setSelected(true);
                    concernText.setText("已关注");
                    followHelper.fadeOut(concernButton);
                    if (listener != null) {
                        // Only true is ever reported from this class.
                        listener.onFollowChanged(true);
                    }
                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> object, Map<String, File> map) {
                }

                @Override
                public void onError(ApiException e, Map<String, Object> object, Map<String, File> map) {
                }

                @Override
                public void onFinished() {
                }
            });
            task.start();
        }
    }

    /**
     * onUserClick receives the card author's id and onCircleClick the card's thid.
     */
    public interface CardActionListener {
        void onUserClick(int userId);

        void onCircleClick(int circleId);

        void onFollowChanged(boolean followed);
    }
}
