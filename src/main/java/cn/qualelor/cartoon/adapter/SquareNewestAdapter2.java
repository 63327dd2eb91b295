/*
 * Binds a list of SquareNewstInfo posts into list rows and picks one of two row modes. Posts
 * flagged local show images decoded from file paths, with upload controls. Other posts load images
 * by URL, offer praise, share, delete or report, and open SquareDetialActivity on tap. Praise
 * added in this session is kept in two position-keyed maps, praisedPositions and
 * animatedPositions, which getView reads to show the raised count and filled icon.
 * notifyDataSetChanged refreshes currentUserId, which decides whether a remote row offers delete.
 * Posts with more than one page hand their pictures to a WorkPicGridAdapter in a nested grid.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiResponse;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapDecoder;
import cn.qualelor.cartoon.common.RequestTask.ResultCallback2;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.PraiseRequest;
import cn.qualelor.cartoon.request.ReportRequest2;
import cn.qualelor.cartoon.request.WorksFavorTask;
import cn.qualelor.cartoon.ui.square.SquareDetialActivity;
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
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SquareNewestAdapter2 extends BaseAdapter
{
    /**
     * Window in milliseconds for the give-up-upload handler: a click that comes within 2000 ms of
     * the previous one, on any row, adds a second toast.
     */
    public static final int DOUBLE_CLICK_INTERVAL = 2000;

    private Activity activity;
    /**
     * Compared with each remote post's getUserid to choose between the delete and report controls;
     * it stays 0 until notifyDataSetChanged reads the id from the app context.
     */
    private int currentUserId = 0;

    /**
     * Time in milliseconds of the previous give-up click; one value is shared by all rows.
     */
    private long lastClickTime = 0;
    private long lastUpdateTime = 0;
    /**
     * The constructor replaces this initial list with the caller's list object, so the delete
     * callback removes items from that same caller-owned list.
     */
    private List<SquareNewstInfo> newsList = new ArrayList<SquareNewstInfo>();

    /**
     * Positions whose praise animation has already run. getView shows the filled icon for them,
     * and the click handler checks this map so the scale animation plays only once per position.
     * Keys are list positions, not post ids.
     */
    public Map<Integer, Boolean> animatedPositions = new HashMap<Integer, Boolean>();
    /**
     * Positions praised in this session. getView shows getPraise() + 1 for them, because the
     * bean's own count is not changed.
     */
    public Map<Integer, Boolean> praisedPositions = new HashMap<Integer, Boolean>();

    /**
     * Ids, as strings, of local posts. The give-up click removes a post's id, and the reupload
     * click returns early when the id is present; getUploadingIds hands out this same list.
     */
    private List<String> uploadingIds = new ArrayList<String>();//上传中作品

    /**
     * One confirm dialog is shared by all rows. Each delete click installs a new listener before
     * show(), so confirm acts on the row clicked last.
     */
    private PromptDialog deleteDialog;

    /**
     * Labels for the report dialog, loaded once; the index the user picks is sent with the report
     * request.
     */
    private String[] reportReasons;
    /**
     * Created on the first share and reused after that; see showShareDialog.
     */
    private ShareDialog shareDialog;
    private String shareSource;


    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class SquareNewestViewHolder
    {
        SimpleDraweeView headerImg;
        ImageView praiseImg;
        ImageView deleteImg;
        ImageView deleteImgLocal;
        LinearLayout itemLayout;
        TextView authorText;
        TextView timeText;
        TextView contentText;
        TextView danmuNumText;
        SimpleDraweeView contentImg;
        TextView praiseNumText;
        RelativeLayout praiseLayout;
        RelativeLayout shareLayout;
        RelativeLayout contentInterLayout;
        LinearLayout contentLayout;
        ScrollGridView picGrid;

    }
    /**
     * Keeps the given list by reference, loads the report labels, and sets the delete dialog's
     * texts once, so each delete click only has to attach a listener.
     */
    public SquareNewestAdapter2(Activity activity, List<SquareNewstInfo> newsList)
    {
        this.activity = activity;
        this.newsList = newsList;
        reportReasons = this.activity.getResources().getStringArray(R.array
                .report_comment);
        deleteDialog = new PromptDialog(activity, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_square_confirm);
    }

    @Override
    public int getCount()
    {
        return newsList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the position, not the post's id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final SquareNewestViewHolder holder;

        // A new row is inflated only when no recycled view is offered. The holder goes into the
        // tag so that later calls can take the else branch.
        if (convertView == null)
        {
            holder = new SquareNewestViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.square_newst_list_item, null);
            holder.headerImg = (SimpleDraweeView) convertView.findViewById(R.id.square_newst_item_headerimg);
            holder.praiseImg = (ImageView) convertView.findViewById(R.id.square_newst_item_praise_img);
            holder.deleteImg = (ImageView) convertView.findViewById(R.id.square_newst_item_deleteimg);
            holder.deleteImgLocal = (ImageView) convertView.findViewById(R.id.square_newst_item_deleteimg_local);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.square_newst_item_ll);
            holder.authorText = (TextView) convertView.findViewById(R.id.square_newst_item_author);
            holder.timeText = (TextView) convertView.findViewById(R.id.square_newst_item_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.square_newst_item_content);
            holder.contentImg = (SimpleDraweeView) convertView.findViewById(R.id.square_newst_item_contentimg);
            holder.praiseNumText = (TextView)convertView.findViewById(R.id.square_newst_item_praise_num);
            holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_praise);
            holder.shareLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_share);
            holder.danmuNumText = (TextView) convertView.findViewById(R.id.danmu_num);
            holder.picGrid = (ScrollGridView) convertView.findViewById(R.id.square_newst_item_grid);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.square_newst_content);
            holder.contentInterLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_content_inter);

            convertView.setTag(holder);
        }
        else
        {
            holder = (SquareNewestViewHolder) convertView.getTag();
        }

        // Every displayed value is set again on each call, because a recycled row still shows the
        // previous post's data.
        Uri uri = Uri.parse(newsList.get(position).getHead());
        holder.headerImg.setImageURI(uri);
        holder.authorText.setText(newsList.get(position).getAuthor());
        long time = (long) newsList.get(position).getTime();
        // getTime is in seconds and formatTime is given milliseconds. The cast above makes this a
        // long multiplication, so 1,500,000,000 becomes 1,500,000,000,000 without int overflow.
        time *= 1000;
        holder.timeText.setText(StringUtils.formatTime(time));
        holder.danmuNumText.setText(String.valueOf(newsList.get(position).getDanmu_count()));
        // A null or empty text hides the view with GONE so it takes no space, and VISIBLE restores
        // it on a reused row.
        if (newsList.get(position).getContent() == null || newsList.get(position).getContent()
                .isEmpty())
            holder.contentText.setVisibility(View.GONE);
        else
        {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(newsList.get(position).getContent());
        }

        // A post praised in this session shows one more than the server count; for example,
        // getPraise() of 7 displays as 8.
        if(praisedPositions.containsKey(position)){
            holder.praiseNumText.setText(String.valueOf(newsList.get(position).getPraise() + 1));
        }else {
            holder.praiseNumText.setText(String.valueOf(newsList.get(position).getPraise()));
        }

        // The filled icon shows when the server marks the post as praised (1) or when this session
        // already animated the praise.
        if (newsList.get(position).getPraised() == 1 || animatedPositions.containsKey(position))
            holder.praiseImg.setBackgroundResource(R.drawable.icon_square_normal_praise);
        else
            holder.praiseImg.setBackgroundResource(R.drawable.icon_square_no_praise);

        // Read once per bind; the praise, delete and report listeners take the user id from it.
        final AppContext appContext = AppUtils.getAppContext(activity);

        holder.praiseLayout.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                 // Nothing happens unless checkLogin returns true. v is the clicked praiseLayout,
                 // so these findViewById calls find the icon and count inside the same row.
                 if(AppUtils.checkLogin(activity)) {
                     ImageView praiseImg = (ImageView) v.findViewById(R.id.square_newst_item_praise_img);
                 // Only a post the server marks 0 gets the raised count, the position entry and
                 // the animation. An already praised post only has its icon set, but the request
                 // below is still sent.
                 if (newsList.get(position).getPraised() == 0)
                 {
                     TextView praiseNumText = (TextView) v.findViewById(R.id.square_newst_item_praise_num);
                     praiseNumText.setText(String.valueOf(newsList.get(position).getPraise() + 1));

                     praisedPositions.put(position, true);

                     // The first click on a position plays the animation. Later clicks only set
                     // the icon, since animatedPositions already holds the key.
                     if (animatedPositions.containsKey(position) == false) {
                         animatedPositions.put(position, true);
                         /**添加动画特效 */
                         ScaleAnimation sa = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
                                 Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                 0.5f);
                         // The icon scales from 1x to 1.5x about its centre for 300 ms. fillAfter
                         // false returns it to normal size when the animation ends.
                         sa.setDuration(300);
                         sa.setFillAfter(false);
                         praiseImg.startAnimation(sa);
                         praiseImg.setBackgroundResource(R.drawable.icon_square_normal_praise);
                     } else {
                         praiseImg.setBackgroundResource(R.drawable.icon_square_normal_praise);
                     }

                 } else
                 {
                     praiseImg.setBackgroundResource(R.drawable.icon_square_normal_praise);
                 }

                // Sent on every logged-in click, with the current user's id and the post's id.
                PraiseRequest praiseRequest = new PraiseRequest(activity,appContext.getUserId(),
                        newsList.get(position).getId());
                praiseRequest.setTag("FragmentSquareNewest");
                praiseRequest.setCallback(new ResultCallback2()
                {
                    @Override
                    public void onFinished()
                    {

                    }

                    @Override
                    public void onError(ApiException e, Map<String, Object> params, Map<String, File> files)
                    {

                    }

                    @Override
                    public void onResponse(RequestError error, Map<String, Object> params,
                                            Map<String, File> files)
                    {
                    }

                    @Override
                    public void onResult(Object result, Map<String, Object> params, Map<String, File> files)
                    {
                        // Only a successful result with a non-null message gives feedback. The
                        // error and response callbacks are empty.
                        ApiResponse apiResponse=(ApiResponse)result;
                        if(apiResponse!=null&&apiResponse.getMessage()!=null)
                            AppUtils.showMessage(activity, apiResponse.getMessage());
                    }
                });
                    praiseRequest.start();
            }}
        });


        holder.shareLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The post is read by position at click time, not at bind time.
                SquareNewstInfo info = newsList.get(position);
                showShareDialog(info);
            }
        });


        // Local rows turn off tapping on the row, share, praise and content areas, so only the
        // delete icons respond.
        if (newsList.get(position).isLocal() == true)
        {
            holder.itemLayout.setClickable(false);
            holder.shareLayout.setClickable(false);
            holder.praiseLayout.setClickable(false);
            holder.contentInterLayout.setClickable(false);
            holder.contentImg.setClickable(false);
            // The local delete icon is made clickable, but its listener below is empty.
            holder.deleteImgLocal.setClickable(true);
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.deleteImgLocal.setVisibility(View.VISIBLE);
            holder.deleteImgLocal.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                }
            });

            // Status 1 gets the give-up icon and handler; any other status gets the reupload icon.
            if (newsList.get(position).getStatus() == 1)
            {
                holder.deleteImg.setImageResource(R.drawable.icon_giveup_upload);
                holder.deleteImg.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Removes the id first and then shows the toasts. For example, clicks at
                        // 10,000 and 11,500 ms differ by 1,500 ms, which is 2,000 or less, so the
                        // second toast also shows. lastClickTime is updated on every click.
                        uploadingIds.remove(String.valueOf(newsList.get(position).getId()));

                        AppUtils.showToast(activity, "取消上传", Toast.LENGTH_LONG);
                        long clickTime = Calendar.getInstance().getTimeInMillis();
                        if (clickTime - lastClickTime <= DOUBLE_CLICK_INTERVAL)
                        {
                            AppUtils.showToast(activity, "点击过于平凡", Toast.LENGTH_LONG);
                        }
                        lastClickTime = clickTime;
                    }
                });

                try
                {
                    // A page count of 1 shows a single image. Any other value shows the grid. Here
                    // getThumb is used as a local file path.
                    if (newsList.get(position).getPage_count() == 1)
                    {
                        holder.contentImg.setVisibility(View.VISIBLE);
                        holder.picGrid.setVisibility(View.GONE);
                        if (newsList.get(position).getThumb() != null)
                        {
                            FileInputStream fileInputStream = new FileInputStream(newsList.get
                                    (position).getThumb());
                            FileDescriptor fd = fileInputStream.getFD();
                            int width = activity.getResources().getDisplayMetrics().widthPixels;
                            // width / 2 is integer division, so a 1080 px wide screen gives 540,
                            // and the bitmap is decoded to fit 540 by 540.
                            width = (int) Math.floor(width / 2);
                            Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(fd, width, width);
                            fileInputStream.close();
                            holder.contentImg.setImageBitmap(bitmap);
                        }
                        else
                        {
                            // With no thumbnail path, the placeholder cover is shown.
                            holder.contentImg.setImageResource(R.drawable.icon_cover_home03);

                        }
                    }
                    else
                    {
                        holder.picGrid.setVisibility(View.VISIBLE);
                        holder.contentImg.setVisibility(View.GONE);
                        // false makes the grid decode each picture from its local file path.
                        ArrayList<WorkPic> work_pic = newsList.get(position).getWork_pic();
                        WorkPicGridAdapter adapter = new WorkPicGridAdapter(activity, work_pic,
                                false);
                        holder.picGrid.setAdapter(adapter);
                    }
                }
                catch (FileNotFoundException e)
                {
                    // On a read failure the stack trace is printed and the placeholder is shown.
                    e.printStackTrace();
                    holder.contentImg.setImageResource(R.drawable.icon_cover_home03);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
            else
            {
                // Non-status-1 rows get the reupload icon. The click swaps the icon to the give-up
                // image and stops early if the id is already in uploadingIds.
                holder.deleteImg.setImageResource(R.drawable.icon_reupload);
                holder.deleteImg.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        ((ImageView) (v)).setImageResource(R.drawable.icon_giveup_upload);

                        String strId = String.valueOf(newsList.get(position).getId());
                        if (uploadingIds.contains(strId))
                            return;
                    }
                });

                // Image binding here is the same as in the status 1 branch: a single decoded file
                // or the local grid.
                try
                {
                    if (newsList.get(position).getPage_count() == 1)
                    {
                        holder.contentImg.setVisibility(View.VISIBLE);
                        holder.picGrid.setVisibility(View.GONE);
                        if (newsList.get(position).getThumb() != null)
                        {
                            FileInputStream fileInputStream = new FileInputStream(newsList.get
                                    (position).getThumb());
                            FileDescriptor fd = fileInputStream.getFD();
                            int width = activity.getResources().getDisplayMetrics().widthPixels;
                            width = (int) Math.floor(width / 2);
                            Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(fd, width, width);
                            fileInputStream.close();
                            holder.contentImg.setImageBitmap(bitmap);
                        }
                        else
                        {
                            holder.contentImg.setImageResource(R.drawable.icon_cover_home03);

                        }
                    }
                    else
                    {
                        holder.picGrid.setVisibility(View.VISIBLE);
                        holder.contentImg.setVisibility(View.GONE);
                        ArrayList<WorkPic> work_pic = newsList.get(position).getWork_pic();
                        WorkPicGridAdapter adapter = new WorkPicGridAdapter(activity, work_pic,
                                false);
                        holder.picGrid.setAdapter(adapter);
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    holder.contentImg.setImageResource(R.drawable.icon_cover_home03);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
        else
        {
            // Turns tapping back on, because a recycled view may come from a local row that turned
            // it off. The local delete icon is hidden but keeps its space (INVISIBLE).
            holder.itemLayout.setClickable(true);
            holder.shareLayout.setClickable(true);
            holder.praiseLayout.setClickable(true);
            holder.deleteImg.setClickable(true);
            holder.contentInterLayout.setClickable(true);
            holder.deleteImgLocal.setClickable(false);
            holder.deleteImgLocal.setVisibility(View.INVISIBLE);
            if (newsList.get(position).getPage_count() == 1)
            {
                holder.contentImg.setVisibility(View.VISIBLE);
                holder.picGrid.setVisibility(View.GONE);
                // The image URL is the server base chosen by getSrc_server_id followed by the
                // thumb path.
                Uri uri2 = Uri.parse(ApiUrls.getServerUrl(newsList.get(position).getSrc_server_id())
                        + newsList.get(position).getThumb());
                holder.contentImg.setImageURI(uri2);
            }
            else
            {
                holder.picGrid.setVisibility(View.VISIBLE);
                holder.contentImg.setVisibility(View.GONE);
                ArrayList<WorkPic> work_pic = newsList.get(position).getWork_pic();
                // true makes the grid build picture URLs instead of reading files.
                WorkPicGridAdapter adapter = new WorkPicGridAdapter(activity, work_pic,
                        true);
                holder.picGrid.setAdapter(adapter);
            }

            // A post by the current user gets a visible delete icon. Otherwise the report listener
            // is attached but the icon is set to GONE.
            if (newsList.get(position).getUserid() == currentUserId)
            {
                holder.deleteImg.setImageResource(R.drawable.iv_delete);
                holder.deleteImg.setVisibility(View.VISIBLE);
                holder.deleteImg.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {

                         if(AppUtils.checkLogin(activity)) {
                             // The shared dialog's listener is replaced on each click, so its
                             // confirm handler acts on this row's position.
                             deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
                                 @Override
                                 public void dismiss(PromptDialog dialog) {

                                 }

                                 @Override
                                 public void createDialog(PromptDialog dialog) {

                                 }

                                 @Override
                                 public void confirm(PromptDialog dialog) {
                                     // Sends WorksFavorTask with the user id and post id. When a
                                     // result arrives, the post is removed locally and rows are
                                     // rebound, which shifts every later position down by one.
                                     WorksFavorTask deleteWorks = new WorksFavorTask(activity,
                                             appContext.getUserId(),
                                             newsList.get(position).getId());
                                     deleteWorks.setCallback(new ResultCallback2() {
                                         @Override
                                         public void onResult(Object o, Map<String, Object> param, Map<String, File> files) {
                                             newsList.remove(newsList.get(position));
                                             notifyDataSetChanged();
                                         }

                                         @Override
                                         public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {

                                         }

                                         @Override
                                         public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

                                         }

                                         @Override
                                         public void onFinished() {

                                         }
                                     });
                                     deleteWorks.start();
                                 }

                                 @Override
                                 public void cancel(PromptDialog dialog) {

                                 }
                             });
                             deleteDialog.show();
                         }
                    }
                });
            }
            else
            {
                holder.deleteImg.setImageResource(R.drawable.iv_square_jubao);
                holder.deleteImg.setVisibility(View.GONE);
                holder.deleteImg.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                         if(AppUtils.checkLogin(activity)) {
                             // autoChangeSelected sends ReportRequest2 with the user id, the post
                             // id and the index of the chosen reason in reportReasons.
                             PromptSelectTextDialog dialog = new PromptSelectTextDialog(activity, -1, reportReasons, new PromptSelectTextDialog
                                     .OnPromptSelectDialogListener() {
                                 @Override
                                 public void back() {

                                 }

                                 @Override
                                 public void autoChangeSelected(int index){
                                     new ReportRequest2(activity,appContext.getUserId(),
                                             newsList.get(position).getId(),index).start();
                                 }
                             });
                             dialog.setTitleTxt(R.string.report_title);
                             dialog.show();
                         }
                    }
                });
            }

            // The row, the content image and the inner content area each open the same detail
            // screen, passing the post id as "id" and the list position as "position".
            holder.itemLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, SquareDetialActivity.class);
                    Bundle bndl = new Bundle();
                    bndl.putInt("id", newsList.get(position).getId());
                    bndl.putInt("position", position);
                    intent.putExtras(bndl);
                    activity.startActivity(intent);

                }
            });

            holder.contentImg.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, SquareDetialActivity.class);
                    Bundle bndl = new Bundle();
                    bndl.putInt("id", newsList.get(position).getId());
                    bndl.putInt("position", position);
                    intent.putExtras(bndl);
                    activity.startActivity(intent);
                }
            });

            holder.contentInterLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(activity, SquareDetialActivity.class);
                    Bundle bndl = new Bundle();
                    bndl.putInt("id", newsList.get(position).getId());
                    bndl.putInt("position", position);
                    intent.putExtras(bndl);
                    activity.startActivity(intent);
                }
            });
        }

        return convertView;
    }


    /**
     * Returns the live list rather than a copy, so callers' changes affect the reupload and
     * give-up checks.
     */
    public List<String> getUploadingIds()
    {
        return uploadingIds;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Clears the session praise maps only when the list has 10 or fewer items. With 25 items
        // the entries stay, so praised rows keep their +1 and filled icon by position.
        if(newsList.size()<=10){
            praisedPositions.clear();
            animatedPositions.clear();
        }

        // With no app context, the user id falls back to 0. Rows bound before this method first
        // runs also see 0.
        AppContext appContext = AppUtils.getAppContext(activity);
        if(appContext==null){
            currentUserId=0;
        }else {
            currentUserId=appContext.getUserId();
        }
    }

    /**
     * The share content is set for the given post before every show. The dialog and its toast
     * listener are built only once.
     */
    private void showShareDialog(SquareNewstInfo item) {
        ShareContentFactory.setShareContent(item, activity,shareSource);
        if (shareDialog == null) {
            shareDialog = new ShareDialog(activity, new ShareAction(activity));
            shareDialog.setOnShareListener(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.toast(activity, "分享成功");
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.toast(activity, "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.toast(activity, "取消分享");
                }
            });
        }
        shareDialog.show();
    }
}
