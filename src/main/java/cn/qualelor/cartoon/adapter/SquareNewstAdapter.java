/*
 * Renders works as list rows with an author avatar, a time, text, either one image or a picture
 * grid, counters and per-row actions. The row's owner gets a delete icon that asks for
 * confirmation, sends a request and drops the item on success; other users get a report icon that
 * opens a list of reasons. Praising updates the row at once, and two position-keyed maps carry
 * that local state across rebinds until the request succeeds or notifyDataSetChanged clears them.
 * notifyDataSetChanged also refreshes the cached user id that the praise and ownership checks
 * read. Sharing opens a share dialog; on success it raises the count and posts the platform to the
 * server.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.PraiseRequest;
import cn.qualelor.cartoon.request.ReportRequest2;
import cn.qualelor.cartoon.request.WorksFavorTask;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.ScrollGridView;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SquareNewstAdapter extends BaseAdapter {

    private Activity activity;
    private List<SquareNewstInfo> items;
    private String sourceTag;
    private ShareDialog shareDialog;
    /**
     * Holds the entry being shared, because the share listener is built once per dialog and reads
     * this field, not a value captured per click.
     */
    private SquareNewstInfo shareInfo;

    /**
     * 0 means no logged-in user. The id is only updated in notifyDataSetChanged, so until that
     * first runs, praise clicks show the login toast.
     */
    private int currentUserId = 0;

    /**
     * Reasons loaded from resources; the index the user picks is sent with the report.
     */
    private String reportReasons[];
    private PositionListener listener;


    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * One confirmation dialog serves every delete. Its listener is replaced on each delete click,
     * so confirm acts on the row clicked last.
     */
    private PromptDialog promptDialog;

    // Positions whose praise animation has already been played
    private Map<Integer, Boolean> animatedPositions = new HashMap<>();

    // Positions praised locally, shown with the count increased by one
    private Map<Integer, Boolean> praisedPositions = new HashMap<>();

    class SquareViewHolder {
        SimpleDraweeView headerImage;
        ImageView praiseIcon;
        ImageView deleteIcon;
        LinearLayout contentContainer;
        TextView authorText, timeText, contentText;
        SimpleDraweeView contentImage;
        TextView praiseCountText;
        RelativeLayout praiseLayout;
        RelativeLayout shareLayout;
        GridView picGrid;
        RelativeLayout relayLayout;
        RelativeLayout commentLayout;
        TextView danmuCountText;
        CheckedTextView commentCheck;
        CheckedTextView shareCheck;
    }

    /**
     * The list reference is kept as given, so removals in the delete callback change the caller's
     * list too.
     */
    public SquareNewstAdapter(Activity activity, List<SquareNewstInfo> items, String sourceTag) {
        this.activity = activity;
        this.items = items;

        this.sourceTag = sourceTag;

        reportReasons = this.activity.getResources().getStringArray(R.array.report_comment);
        promptDialog = new PromptDialog(activity, true);
        promptDialog.setCancelText(R.string.no);
        promptDialog.setConfirmText(R.string.yes);
        promptDialog.setPromptText(R.string.del_square_confirm);
    }

    @Override
    public int getCount() {
        // Requires a non-null list.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SquareViewHolder holder;
        if (convertView == null) {
            holder = new SquareViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.mywork_list_item, null);
            holder.headerImage = (SimpleDraweeView) convertView.findViewById(R.id.square_newst_item_headerimg);
            holder.praiseIcon = (ImageView) convertView.findViewById(R.id.square_newst_item_praise_img);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.square_newst_item_deleteimg);
            holder.contentContainer = (LinearLayout) convertView.findViewById(R.id.square_newst_item_ll);
            holder.authorText = (TextView) convertView.findViewById(R.id.square_newst_item_author);
            holder.timeText = (TextView) convertView.findViewById(R.id.square_newst_item_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.square_newst_item_content);
            holder.contentImage = (SimpleDraweeView) convertView.findViewById(R.id.square_newst_item_contentimg);
            holder.praiseCountText = (TextView) convertView.findViewById(R.id.square_newst_item_praise_num);
            holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_praise);
            holder.shareLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_share);
            // Looked up as ScrollGridView but held as a GridView; only GridView methods are called
            // on it.
            holder.picGrid = (ScrollGridView) convertView.findViewById(R.id.square_newst_item_grid);
            holder.danmuCountText = (TextView) convertView.findViewById(R.id.danmu_num);
            holder.relayLayout = (RelativeLayout) convertView.findViewById(R.id.all_relay);
            holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.comment_layout);
            holder.commentCheck = (CheckedTextView) convertView.findViewById(R.id.comment_checktxt);
            holder.shareCheck = (CheckedTextView) convertView.findViewById(R.id.square_newst_item_share_check);
            convertView.setTag(holder);
        } else {
            holder = (SquareViewHolder) convertView.getTag();
        }

        Uri headerImgUri = Uri.parse(items.get(position).getHead());
        holder.headerImage.setImageURI(headerImgUri);
        if (items.get(position).isLocal()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(150, 180);
            lp.setMargins(0, DensityUtils.dip2px(activity, 16f), 0, 0);
            holder.contentImage.setLayoutParams(lp);
            holder.contentImage.setVisibility(View.VISIBLE);
            holder.picGrid.setVisibility(View.GONE);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + items.get(position).getThumb(), holder.contentImage);
        } else {
            // A one-page work shows a single image whose URI is the server base URL for its source
            // server plus the thumb path; the URI is set only when the picture list is non-empty.
            if (items.get(position).getPage_count() == 1) {
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.picGrid.setVisibility(View.GONE);
                if (items.get(position).getWork_pic().size() != 0) {
                    Uri contentImgUri = Uri.parse(ApiUrls.getServerUrl(items.get(position).getSrc_server_id()) + items.get(position).getThumb());
                    holder.contentImage.setImageURI(contentImgUri);
                }
            } else {
                holder.picGrid.setVisibility(View.VISIBLE);
                holder.contentImage.setVisibility(View.GONE);
                ArrayList<WorkPic> workpicList = items.get(position).getWork_pic();

                // Any other page count shows the pictures in the grid, with a new grid adapter
                // built on every bind.
                WorkPicGridAdapter workPicGridAdapter = new WorkPicGridAdapter(activity, workpicList, true);
                holder.picGrid.setAdapter(workPicGridAdapter);
            }
        }

        // Appending "" turns the counts into text.
        holder.danmuCountText.setText(items.get(position).getDanmu_count() + "");
        holder.commentCheck.setText(items.get(position).getComment_num() + "");
        holder.shareCheck.setText(items.get(position).getShare_count() + "");

        holder.authorText.setText(items.get(position).getAuthor());
        long seconds = items.get(position).getTime();
        // Stored in seconds and scaled to milliseconds before formatting. The long type keeps the
        // multiply from overflowing as it would in an int: 1,600,000,000 s becomes
        // 1,600,000,000,000 ms.
        seconds = seconds * 1000;
        String times = StringUtils.formatTime(seconds);
        holder.timeText.setText(times);


        holder.contentText.setText(items.get(position).getContent());
        // Null or empty content hides the text view so it takes no space.
        if (items.get(position).getContent() == null || items.get(position).getContent().isEmpty()) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(items.get(position).getContent());
        }

        // Example: an entry with praise 5, clicked here, shows 6 while the request is in flight.
        // On success the model holds 6 and the marker is removed, so the row keeps showing 6 and
        // never 7.
        if (praisedPositions.containsKey(position)) {
            holder.praiseCountText.setText(String.valueOf(items.get(position).getPraise() + 1));
        } else {
            holder.praiseCountText.setText(String.valueOf(items.get(position).getPraise()));
        }

        // The praised icon shows if the server marks the entry as praised or if the animation has
        // already run for this position.
        if (items.get(position).getPraised() == 1 || animatedPositions.containsKey(position)) {
            holder.praiseIcon.setBackgroundResource(R.drawable.icon_square_normal_praise);
        } else {
            holder.praiseIcon.setBackgroundResource(R.mipmap.icon_square_favor);
        }

        // Captured for the click callbacks below, which read the user id when they fire.
        final AppContext appContext = AppUtils.getAppContext(activity);
        // Rows owned by the cached user get delete; all others get report. Listeners are reset on
        // every bind because views are recycled, and each one captures this row's position.
        if (items.get(position).getUserid() == currentUserId) {

            holder.deleteIcon.setImageResource(R.drawable.iv_delete);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (AppUtils.checkLogin(activity)) {
                        promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
                            @Override
                            public void createDialog(PromptDialog dialog) {
                            }

                            @Override
                            public void confirm(PromptDialog dialog) {
                                // Sends a WorksFavorTask with the user id and the item id. Only
                                // the result callback removes the row; responses and errors leave
                                // the list unchanged.
                                WorksFavorTask request = new WorksFavorTask(activity, appContext.getUserId(), items.get(position).getId());
                                request.setCallback(new RequestTask.ResultCallback2() {
                                    @Override
                                    public void onResult(final Object result, Map<String, Object> params, Map<String, File> files) {
                                        // Removes the object found at the captured position, then
                                        // refreshes; with 10 or fewer items left, that refresh
                                        // also clears the praise markers.
                                        items.remove(items.get(position));
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onResponse(RequestError ret, Map<String, Object> params, Map<String, File> files) {
                                    }

                                    @Override
                                    public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
                                    }

                                    @Override
                                    public void onFinished() {
                                    }
                                });
                                request.start();
                            }

                            @Override
                            public void cancel(PromptDialog dialog) {
                            }

                            @Override
                            public void dismiss(PromptDialog dialog) {
                            }
                        });
                        promptDialog.show();
                    }
                }
            });
        } else {
            holder.deleteIcon.setImageResource(R.drawable.icon_comment_jubao);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (AppUtils.checkLogin(activity)) {
                        // Picking a reason sends the report at once with the item id and the
                        // chosen index; there is no second confirmation.
                        PromptSelectTextDialog dialog = new PromptSelectTextDialog(activity, -1, reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {
                            @Override
                            public void back() {
                            }

                            @Override
                            public void autoChangeSelected(int index) {
                                ReportRequest2 request = new ReportRequest2(activity, appContext.getUserId(), items.get(position).getId(), index);
                                request.execute();
                            }
                        });
                        dialog.setTitleTxt(R.string.report_title);
                        dialog.show();
                    }
                }
            });
        }

        holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the cached id at 0, shows a long toast asking the user to log in and sends
                // nothing.
                if (currentUserId == 0) {
                    AppUtils.showToast(activity, "您未登录，请先登录", Toast.LENGTH_LONG);
                } else {
                    ImageView praiseView = (ImageView) v.findViewById(R.id.square_newst_item_praise_img);

                    // Only an unpraised entry gets the immediate +1 and the count marker. Already
                    // praised entries just keep the praised icon. The praise request below is sent
                    // in every logged-in case.
                    if (items.get(position).getPraised() == 0) {
                        TextView countView = (TextView) v.findViewById(R.id.square_newst_item_praise_num);
                        countView.setText(String.valueOf(items.get(position).getPraise() + 1));
                        praisedPositions.put(position, true);
                        // A repeat click before the server result finds the animation marker and
                        // sets the unpraised icon instead of replaying the animation.
                        if (animatedPositions.containsKey(position)) {
                            praiseView.setBackgroundResource(R.mipmap.icon_square_favor);
                        } else {
                            animatedPositions.put(position, true);
                            // Scales the icon from 1x to 1.5x about its centre over 300 ms; with
                            // fill-after off it returns to its normal size when done.
                            ScaleAnimation animation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(300);
                            animation.setFillAfter(false);
                            praiseView.startAnimation(animation);
                            praiseView.setBackgroundResource(R.drawable.icon_square_normal_praise);
                        }
                    } else {
                        praiseView.setBackgroundResource(R.drawable.icon_square_normal_praise);
                    }

                    // Uses the cached user id, not appContext, and a fixed source string.
                    PraiseRequest request = new PraiseRequest(activity, currentUserId, items.get(position).getId());
                    request.setSource("MyWorksActivity");
                    request.setCallback(new RequestTask.ResultCallback2() {
                        @Override
                        public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                            (items.get(position)).setPraised(1);
                            (items.get(position)).setPraise((items.get(position)).getPraise() + 1);
                            // Success folds the +1 into the model and drops the count marker so
                            // getView does not add it twice. No refresh is called here, so the row
                            // already showing the count is left as it is.
                            praisedPositions.remove(position);
                        }

                        @Override
                        public void onResponse(RequestError ret, Map<String, Object> params, Map<String, File> files) {
                        }

                        @Override
                        public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                    request.execute();
                }
            }
        });

        holder.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the entry when clicked, from the position captured at bind time.
                final SquareNewstInfo info = items.get(position);
                showShareDialog(info);
            }
        });

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (items.size() <= 10) {
            praisedPositions.clear();
            animatedPositions.clear();
        }
        AppContext app = AppUtils.getAppContext(activity);
        if (app == null) {
            currentUserId = 0;
        } else {
            currentUserId = app.getUserId();
        }
    }

    private void showShareDialog(final SquareNewstInfo info) {
        // Content is built from the entry, the activity and the base URL of the entry's source
        // server.
        ShareContent shareContent = ShareContentFactory.create(info, activity, ApiUrls.getServerUrl(info.getSrc_server_id()));
        shareInfo = info;
        // The dialog and its listener are created only when none exists. Each outcome sets the
        // dialog back to null, so the next share builds a new one.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(activity, new ShareAction(activity));
            shareDialog.setOnShareListener(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showShortToast(activity, "分享成功");
                    // The count is raised locally before the server is told, so the row updates
                    // without waiting for the request.
                    shareInfo.setShare_count(shareInfo.getShare_count() + 1);
                    notifyDataSetChanged();
                    submitShare(share_media.toString(), shareInfo);
                    shareDialog = null;
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showShortToast(activity, "分享失败");
                    shareDialog = null;
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showShortToast(activity, "取消分享");
                    shareDialog = null;
                }
            });
        }
        shareDialog.setUmengContent(shareContent);
        shareDialog.show();
    }

    private void submitShare(String platform, SquareNewstInfo info) {
        // POSTs userid, works_id and platform (the SHARE_MEDIA value as a string) to the share
        // URL; a successful response only refreshes the list.
        HttpRequest2 request = new HttpRequest2(activity, null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                notifyDataSetChanged();
            }
        });
        request.setUrl(ApiUrls.SHARE_WORKS_URL);
        request.setPost(true);
        request.addParam("userid", AppUtils.getAppContext(activity).getUserId());
        request.addParam("works_id", info.getId());
        request.addParam("platform", platform);
        request.execute();

    }

    /**
     * Callback that takes a position; setListener only stores it.
     */
    public interface PositionListener {
        void onPositionChanged(int position);
    }
}
