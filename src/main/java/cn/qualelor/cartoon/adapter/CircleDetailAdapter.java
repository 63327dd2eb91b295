/*
 * Binds a list of circle posts into a RecyclerView. Each row shows the author, level, medal, text,
 * image grid, tags, praise and comment counts, and a follow button. bindViewHolder fills every
 * view of a recycled holder and attaches click listeners that open the profile, circle, tag
 * search, post detail or full-screen image viewer. Follow and praise clicks send network requests
 * whose callbacks update the shared dataList entry, and touch the holder only if it still shows
 * that post. screenWidth is read once at construction and sizes thumbnails and the tag width
 * budget; itemBusy is one flag shared by all rows.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.TagInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.listener.FlyListener;
import cn.qualelor.cartoon.presenter.FadeOutHelper;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.ui.helper.TagNameUtil;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.ZpCircleRetrieveActivity;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.widget.EllipsizeTextView;
import cn.qualelor.cartoon.widget.MultiImageView;
import cn.qualelor.cartoon.widget.TagGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

/**
 * Rows come from the base class's dataList, and every position uses the one circle_detail_item
 * layout. The adapter is also the FlyListener handed to concernHelper, which is how onFinish gets
 * called.
 */
public class CircleDetailAdapter extends com.arecyclerview.BaseRecyclerAdapter<CircleDetailPostInfo> implements FlyListener {

  /**
   * Built with this adapter as its listener; requestConcern calls hideWithPosition on it after a
   * follow succeeds.
   */
  private final FadeOutHelper concernHelper;
  /**
   * 点赞状态
   */
  private int praiseStateNone = 0;// 无
  /**
   * bindViewHolder compares getIsPraise() only with praiseStateNone, so any value other than 0 is
   * drawn as liked.
   */
  private int praiseStateLiked = 1;// 已点赞
  private final DecimalFormat decimalFormat;
  private OnPostClickListener postClickListener;
  Context context;
  private int viewTypeHeader = 1;
  private int viewTypeItem = 2;
  AppContext appContext;
  private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
  private final int screenWidth;
  private com.transferee.transfer.Transferee imageTransferee;
  private DisplayMetrics displayMetrics;
  private int state;

  public interface OnPostClickListener {
    void onPostClick(int position, CircleDetailPostInfo data);
  }

  /**
   * One flag for the whole adapter, not per row: once any row's rich text reports faces it stays
   * true until setItemBusy(false) is called.
   */
  private boolean itemBusy;

  /**
   * The cast holds because createItemViewHolder is the only factory and it builds
   * CircleDetailViewHolder.
   */
  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    bindViewHolder((CircleDetailViewHolder) holder, position);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  /**
   * The context must be an Activity, because it is cast to Activity here to read the screen size
   * and later to call startActivityForResult.
   */
  public CircleDetailAdapter(Context context, OnPostClickListener clickListener,
      com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions) {
    super(context);
    this.context = context;
    postClickListener = clickListener;
    // The "#.0" pattern keeps one decimal digit; StringUtils.formatCount uses it for praise and
    // comment counts.
    decimalFormat = new DecimalFormat("#.0");
    appContext = (AppContext) context.getApplicationContext();
    // A null argument falls back to the app-wide image options.
    this.displayOptions =
        displayOptions == null ? AppContext.getDisplayOptions(context) : displayOptions;
    concernHelper = new FadeOutHelper(context, this);
    // Width is measured once here; later screen size changes do not update screenWidth, which
    // thumbnails and tag widths depend on.
    DisplayMetrics dm = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

    //得到宽和高(像素值)
    screenWidth = dm.widthPixels;
  }

  public void setItemBusy(boolean isBusy) {
    itemBusy = isBusy;
  }

  /**
   * A single type is returned for every position, so onCreateViewHolder inflates the same row
   * layout each time.
   */
  @Override public int getItemViewType(int position) {

    return viewTypeItem;
  }

  /**
   * viewType is ignored; every row inflates circle_detail_item.
   */
  public CircleDetailViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.circle_detail_item, parent, false);
    return new CircleDetailViewHolder(view);
  }

  /**
   * Every branch sets views both ways (shown or gone, selected or not) because the holder may
   * still hold state from a post bound earlier. Listeners capture this call's info and position,
   * so they act on the post bound last.
   */
  public void bindViewHolder(final CircleDetailViewHolder holder, final int position) {
    final CircleDetailPostInfo info = dataList.get(position);

    if (info != null) {
      // A null head URL becomes an empty string so Uri.parse is never given null.
      String headStr = TextUtils.isEmpty(info.getHead()) ? "":info.getHead();
      Uri uri = Uri.parse(headStr);
      holder.headerImage.setImageURI(uri);
      // A missing level or unknown id clears levelIcon.
      try {
        int levelId = info.getVIP(info.getLvIfo().getExp_lv_id());
        holder.levelIcon.setImageResource(levelId);
      } catch (Exception e) {
        e.printStackTrace();
        holder.levelIcon.setImageDrawable(null);
      }

      if (info.isActivte()) {
        holder.activeIcon.setVisibility(View.VISIBLE);
      } else {
        holder.activeIcon.setVisibility(View.GONE);
      }

      // The avatar and the author name both open the author's profile with the userid as
      // "targetid".
      holder.headerImage.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Intent jumpInfo = new Intent(context, PersonalNewHomeActivity.class);
          jumpInfo.putExtra("targetid", info.getUserid());
          AppUtils.openActivity(context, PersonalNewHomeActivity.class, jumpInfo);
        }
      });

      holder.authorText.setText(StringUtils.normalizeText(info.getAuthor()));
      // Certified authors get the badge image and the certification colour; others hide the badge
      // and use the normal colour.
      if(!TextUtils.isEmpty(info.getUser_auth_url())) {
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.avatarImage.setImageURI(Uri.parse(info.getUser_auth_url()));
        holder.authorText.setTextColor(context.getResources().getColor(R.color.certification_color));
      } else {
        holder.avatarImage.setVisibility(View.GONE);
        holder.authorText.setTextColor(context.getResources().getColor(R.color.update_txt_color));
      }
      // The length is taken after normalizeText and trim, so truncation counts the characters
      // actually shown.
      String authorText = holder.authorText.getText().toString().trim();
      int authorName = 0;
      if (!TextUtils.isEmpty(authorText)) {
        authorName = authorText.length();
      }

      if (info.getCur_medal_data() != null && !TextUtils.isEmpty(
          info.getCur_medal_data().getFans_name())) {
        holder.medalLayout.setVisibility(View.VISIBLE);
        holder.medalNameText.setText(info.getCur_medal_data().getFans_name());
        holder.medalTitleText.setText("" + info.getCur_medal_data().getCur_title());
        // With a medal shown, names longer than 6 characters are cut; for example "abcdefghij"
        // becomes "abcdef...". Without a medal the limit is 8, giving "abcdefgh...".
        if (authorName > 6) {
          authorText = authorText.substring(0, 6);
          holder.authorText.setText(authorText + "...");
        }
        holder.medalLayout.setOnClickListener(
            new MedalClickListener(context, info.getCur_medal_data().getMedal_url()));
      } else {
        holder.medalLayout.setVisibility(View.GONE);
        if (authorName > 8) {
          authorText = authorText.substring(0, 8);
          holder.authorText.setText(authorText + "...");
        }
      }
      holder.authorText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Intent jumpInfo = new Intent(context, PersonalNewHomeActivity.class);
          jumpInfo.putExtra("targetid", info.getUserid());
          AppUtils.openActivity(context, PersonalNewHomeActivity.class, jumpInfo);
        }
      });

      // getTime() is in seconds; multiplying by 1000L does the math in long, so large second
      // values do not overflow int before becoming milliseconds.
      holder.timeText.setText(StringUtils.formatDisplayTime(StringUtils.toDate(info.getTime() * 1000L)));

      holder.timeText.setText(StringUtils.formatDisplayTime(StringUtils.toDate(info.getTime() * 1000L)));

      // When the content contains faces the shared itemBusy flag is raised, which then blocks
      // descText clicks in every row.
      StringUtils.setRichText(context, StringUtils.normalizeText(info.getContent()),
          holder.descText, new StringUtils.RichTextCallback() {
            @Override public void onResult(boolean hasFace) {
              if (hasFace) {
                itemBusy = true;
              }
            }
          });

      // Forwarded only while itemBusy is false; itemBusy is already false at that point, so it
      // stays false afterwards.
      holder.descText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (postClickListener != null && !itemBusy) {
            postClickListener.onPostClick(position, info);
            itemBusy = false;
          }
        }
      });

      // On the viewer's own post the follow button is hidden and the look count is shown instead.
      if (appContext.getUserId()==(info.getUserid())){
        holder.concernLayout.setVisibility(View.GONE);
        holder.seeNumLayout.setVisibility(View.VISIBLE);
        holder.seeNumText.setText(String.valueOf(info.getLook_count()));
      }else{
        holder.seeNumLayout.setVisibility(View.GONE);
        // An already-followed author has no button. Otherwise the button is reset to unselected
        // "关注", because a recycled holder may still show "已关注" from another post.
        if (info.isUserConcern()){
          holder.concernLayout.setVisibility(View.GONE);
        }else{
          holder.concernLayout.setVisibility(View.VISIBLE);
          holder.concernLayout.setSelected(false);
          holder.concernText.setText("关注");
        }
      }
      // Attached even when the layout is hidden. The request starts only if checkLogin passes.
      holder.concernLayout.setOnClickListener(
          new View.OnClickListener() {
            @Override public void onClick(View v) {
              if (AppUtils.checkLogin(context)) {
                requestConcern(info.getUserid(), holder, position);
              }
            }
          });

      // A count of 0 shows the word "评论" instead of a number; the praise text below does the same
      // with "赞".
      holder.commentText.setText(
          info.getComment_num() == 0 ? "评论" : StringUtils.formatCount(info.getComment_num(),
              decimalFormat));

      holder.praiseText.setText(
          info.getPraise() == 0 ? "赞" : StringUtils.formatCount(info.getPraise(), decimalFormat));

      ArrayList<TagInfo> tags = info.getWorks_tag();
      // Tags are cleared explicitly so a recycled holder does not keep another post's tags.
      if (tags == null || tags.size() == 0) {
        holder.tagGroup.removeAllViews();
      } else {
        bindTagLayout(holder, info);
      }

      //处理作品图片
      final String picPrefix = info.getWorks_pic_head();

      final ArrayList<WorkPic> workPics;
      // A null picture list is replaced with an empty one, which takes the hidden-grid branch
      // below.
      if(info.getWorks_pic() != null){
        workPics = info.getWorks_pic();
      }else{
        workPics = new ArrayList<>();
      }
      if (workPics != null && workPics.size() > 0) {

        holder.picsView.setVisibility(View.VISIBLE);
        // MultiImageView calls this per cell with the size it wants. The full URL list is rebuilt
        // at that size, and only the cell at index is loaded.
        holder.picsView.setOnLoadTransfereeImgL(new MultiImageView.OnLoadTransfereeImgL() {
          @Override public void loadImg(final ImageView imageView, final int index, final List<WorkPic> list,
              int width, int height, final List<ImageView> imageViewList) {
            final List<String> urls = buildImageUrls(picPrefix, list, width, height);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .displayImage(urls.get(index), imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                  @Override public void onLoadingStarted(String s, View view) {
                  }

                  @Override public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                  }

                  // The cell opens the viewer only after its image has loaded; until then the
                  // listener for this load is not attached.
                  @Override public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    openImageViewer(index,
                        buildThumbUrls(picPrefix, list),
                        imageView, urls, imageViewList);
                  }

                  @Override public void onLoadingCancelled(String s, View view) {

                  }
                });
          }
        });

        // The loader callback is set before setList so the grid can use it when it lays out these
        // pictures.
        holder.picsView.setList(workPics);
      } else {
        holder.picsView.setVisibility(View.GONE);
      }

      // The circle link needs a non-blank name and a non-zero circle id; bindTagLayout uses the
      // same test to reserve room for it.
      if (info.getCircle_name() != null && !StringUtils.isBlank(info.getCircle_name())
          &&  info.getThid() != 0) {
        holder.circleText.setVisibility(View.VISIBLE);
        holder.circleText.setText(info.getCircle_name());
      } else {
        holder.circleText.setVisibility(View.GONE);
      }

     
      // Set even when circleText is gone, and starts the circle screen with needRefresh true.
      holder.circleText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Intent intent = new Intent(context, SquareCircleDetailActivity.class);
          intent.putExtra("circleId", info.getThid());
          intent.putExtra("needRefresh", true);
          context.startActivity(intent);
        }
      });
      if (info.getIsPraise() == praiseStateNone) {
        holder.praiseText.setSelected(false);
      } else {
        holder.praiseText.setSelected(true);
      }

      // Here position is the tag's index in works_tag, shadowing the row position; it picks that
      // tag's name and id.
      holder.tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
        @Override public void onTagClick(String tag, int position) {
          Log.e(CircleDetailAdapter2.class.getSimpleName(), "标记点击事件进来了");
          int id = info.getWorks_tag().get(position).getTag_id();
          Intent intent = new Intent();
          if (!TextUtils.isEmpty(tag)) {
            intent.putExtra("name", info.getWorks_tag().get(position).getTag_name());
          }
          intent.putExtra("Tagid", info.getWorks_tag().get(position).getTag_id() + "");
          intent.setClass(context, ZpCircleRetrieveActivity.class);
          context.startActivity(intent);
        }
      });

      // handlePraiseResponse compares this tag with its post to tell whether the view has been
      // rebound to another post meanwhile.
      holder.praiseText.setTag(info);
      holder.praiseText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // A user id of 0 is treated as logged out, and the login screen opens instead of sending
          // the praise request.
          if (appContext.getUserId() != 0) {
            togglePraise(info, holder.praiseText, holder.praiseText);
          } else {
            context.startActivity(new Intent(context, LoginUI.class));
          }
        }
      });

      // Opens the post detail for result with request code 100. With no comments it asks for an
      // unpinned comment area and an open keyboard; otherwise it pins the comment area.
      holder.commentText.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Intent intent = new Intent(context, CardDetailActivity.class);
          intent.putExtra("work_id", info.getId());
          intent.putExtra("position", position);
          intent.putExtra("show_circle",true);
          if(info.getComment_num() == 0){
            intent.putExtra("is_fix_comment", false);
            intent.putExtra("is_show_keyboard",true);
          }else{
            intent.putExtra("is_fix_comment", true);
          }
          ((Activity) context).startActivityForResult(intent, 100);
        }
      });
      // Unlike descText, this click is not gated by itemBusy.
      holder.contentLayout.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (postClickListener != null) {
            postClickListener.onPostClick(position, info);
          }
        }
      });
    }
  }

  /**
   * Thumb height keeps the picture's aspect ratio at full screen width. For screenWidth 1080 and a
   * 540×960 picture, ratio is 2.0 and thumh is 1920, so the thumb URL asks for 1080×1920. thumw is
   * computed but the URL uses screenWidth.
   */
  private List<String> buildThumbUrls(String picPrefix, List<WorkPic> list) {
    int thumw = screenWidth / 2;
    int thumh;
    ArrayList<String> temp = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      double ratio =
          ((double) screenWidth) / ((double) list.get(i).getW());
      thumh = (int) (list.get(i).getH() * ratio);
      String url = picPrefix + list.get(i).getThumb();

      // GIF paths are added unchanged, without size parameters.
      if (!me.nereo.multi_image_selector.MediaMimeType.isGifPath(url)) {
        url = ImageUrlUtils.getThumbUrl(url, screenWidth, thumh);
        temp.add(url);
      } else {
        temp.add(url);
      }
      // Each WorkPic in the caller's list is changed: its url is set to prefix plus thumb path.
      list.get(i).setUrl(picPrefix + list.get(i).getThumb());
    }
    return temp;
  }

  /**
   * Sends a follow request for userid; position and holder are those of the row that was clicked.
   */
  private void requestConcern(final int userid, final CircleDetailViewHolder holder,
      final int position) {

    // If no app context can be found, no request is made and nothing changes.
    AppContext context = AppUtils.getAppContext(this.context);
    if(context != null) {
      int curid = context.getUserId();
      // The request is sent as the current user toward userid with a type argument of 1.
      ScoreTask concernTask = new ScoreTask(this.context, curid, userid, 1);
      concernTask.setCallback(new RequestTask.ResultCallback2() {
        @Override public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
          // position is the one captured at bind time; a list changed since then no longer holds
          // this author there, and nothing is marked.
          if (position >= dataList.size() || dataList.get(position).getUserid() != userid) {
            return;
          }
          // The data flag is set before the fade so a rebind while fading does not show the button
          // again.
          dataList.get(position).setUser_concern(1);
          holder.concernLayout.setSelected(true);
          holder.concernText.setText("已关注");
          // Fades the button out; the helper reports back through onFinish with this position.
          concernHelper.hideWithPosition(holder.concernLayout,position);
        }

        // Failures leave the button as it was, with no message.
        @Override public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
        }

        @Override public void onFinished() {
        }

        @Override
        public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {

        }
      });
      concernTask.start();
    }
  }

  /**
   * Tag space is the screen width minus an estimate of the circle link. For screenWidth 1080, tag
   * text size 30, a 5-character circle name (5 × 30 = 150) and 40dp = 120px, the budget is 1080 −
   * 150 − 120 = 810. Without a circle link it is 1080 minus 48dp, for example 936 at 3px per dp.
   */
  private void bindTagLayout(CircleDetailViewHolder holder, CircleDetailPostInfo info) {

    int tagMaxWidth = screenWidth;

    int width = holder.tagGroup.getTagTextSize();
    if (info.getCircle_name() != null && !StringUtils.isBlank(info.getCircle_name())
        &&  info.getThid() != 0) {
      // The circle name's width is estimated as characters times the tag text size, not measured.
      int circleNameLength = info.getCircle_name().length()*width;
       width = DensityUtils.dpToPx(context, 40);
       tagMaxWidth = tagMaxWidth - circleNameLength - width;
    } else {
      tagMaxWidth = tagMaxWidth - DensityUtils.dpToPx(context, 48);
    }

    // Callers pass only non-empty tag lists, which keeps layoutTags from dividing by zero.
    if (info.getWorks_tag() != null && info.getWorks_tag().size() != 0) {
      layoutTags(tagMaxWidth, info.getWorks_tag(), holder);
    }
  }

  /**
   * Gives each tag an equal share and converts it to a character limit. For totalWidth 810,
   * spacing 10, 4 tags, padding 12 and text size 30: (810 − 10) / 4 = 200, 200 − 24 = 176, 176 /
   * 30 = 5 characters. The tags list must not be empty.
   */
  public void layoutTags(int totalWidth, ArrayList<TagInfo> tags, CircleDetailViewHolder holder) {
    int tagnum = tags.size();
    int textsize = holder.tagGroup.getTagTextSize();
    int horizonSpan = holder.tagGroup.getHorizontalSpacing();
    int paddingHorizontal = holder.tagGroup.getHorizontalPadding();
    int maxTagWidth = (totalWidth - horizonSpan) / tagnum;
    int maxTextWidth = maxTagWidth - 2 * paddingHorizontal;
    int maxLength = maxTextWidth / textsize;
    List<String> nameList = TagNameUtil.getTruncatedTagNames(tags, maxLength);

    holder.tagGroup.setTags(nameList);
  }

  /**
   * Flips the praise state on the server, then updates the post and, if still bound to it, the
   * view. At the only call site praiseView and countView are the same TextView.
   */
  private void togglePraise(final CircleDetailPostInfo data, final TextView praiseView,
      final TextView countView) {
    // The request carries the current user id and post id, is signed, and is tagged with this
    // adapter.
    PostFormBuilder requestBuilder =
        HttpClient.post().url(ApiUrls.PRAISE_URL)
            .addParam("userid", String.valueOf(appContext.getUserId()))
            .addParam("tid", String.valueOf(data.getId()))
            .sign(true, null)
            .tag(this);

    requestBuilder.build().execute(new ResultCallback2() {
      @Override public void onResponse(Object response, int id) {
        // The callback's response object is handled as the raw response string.
        handlePraiseResponse((String) response, id);
      }

      @Override public void onError(Call call, Exception e, int id) {
        // The failure toast appears only when the network is available.
        if (NetworkUtils.isNetworkAvailable(context)) {
          AppUtils.showToast(context, R.string.request_failed);
        }
      }

      public void handlePraiseResponse(String response, int id) {
        // Only a result code of 0 changes anything; any other code leaves the post and view
        // untouched.
        int retcode = ResponseParser.getResultCode(response, context);
        if (retcode == 0) {
          // The direction comes from the state held when the response arrives: not praised goes up
          // by one, anything else goes down by one.
          if (data.getIsPraise() == praiseStateNone) {
            int praiseCount = data.getPraise() + 1;
            // Writes the raw number, so a count that drops to 0 shows "0" instead of the "赞" label
            // used when binding. A view recycled for another post meanwhile is left alone.
            if (praiseView.getTag() == data) {
              praiseView.setSelected(true);
              countView.setText(String.valueOf(praiseCount));
            }
            // The post data is updated even when its view has been recycled, so the next bind
            // shows the new count and state.
            data.setPraise(praiseCount);
            data.setIsPraise(praiseStateLiked);
          } else {
            int praiseCount = data.getPraise() - 1;
            if (praiseView.getTag() == data) {
              praiseView.setSelected(false);
              countView.setText(String.valueOf(praiseCount));
            }
            data.setPraise(praiseCount);
            data.setIsPraise(praiseStateNone);
          }
          // After a successful toggle the same response is passed on to show any score reward.
          JsonUtils jsonUtils = new JsonUtils();
          jsonUtils.showScoreReward(response, context);
        }
      }
    });
  }

  /**
   * If never set, openImageViewer creates a default Transferee on the first image click.
   */
  public void setImageTransferee(com.transferee.transfer.Transferee imageTransferee) {
    this.imageTransferee = imageTransferee;
  }

  /**
   * Callback from concernHelper after hideWithPosition; positon is the followed row.
   */
  @Override public void onFinish(int positon) {
    setConcernForSameUser(positon);
  }

  /**
   * Marks every post in the list by the same author as followed, not just the clicked one, then
   * rebinds all rows so their follow buttons update. positon must be a valid index in dataList.
   */
  private void setConcernForSameUser(int positon) {
    int userid = dataList.get(positon)
        .getUserid();
    for(int i=0;i<dataList.size();i++){
      if (userid==dataList.get(i).getUserid()){
        dataList.get(i).setUser_concern(1);
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Empties the list and redraws, leaving no rows.
   */
  public void onFlyReset() {
    if(dataList!=null){
      dataList.clear();
      notifyDataSetChanged();
    }
  }

  /**
   * Looks up each row view once at creation so binding does not search the layout again.
   */
  class CircleDetailViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView headerImage;
    TextView authorText;
    TextView timeText;
    EllipsizeTextView descText;
    TextView commentText;
    TextView praiseText;
    MultiImageView picsView;
    TagGroup tagGroup;
    private final ImageView levelIcon;
    TextView circleText;
    RelativeLayout contentLayout;
    SimpleDraweeView avatarImage;
    ImageView activeIcon;
    RelativeLayout concernLayout;
    TextView concernText;
    RelativeLayout seeNumLayout;
    TextView seeNumText;
    private LinearLayout medalLayout;
    private TextView medalNameText;
    private TextView medalTitleText;

    public CircleDetailViewHolder(View itemView) {
      super(itemView);
      contentLayout = (RelativeLayout) itemView.findViewById(R.id.ll_circle_detail_item_content);
      headerImage = (SimpleDraweeView) itemView.findViewById(R.id.header);
      headerImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      authorText = (TextView) itemView.findViewById(R.id.square_newst_item_author);
      timeText = (TextView) itemView.findViewById(R.id.square_newst_item_time);
      descText = (EllipsizeTextView) itemView.findViewById(R.id.tv_circle_detail_item_des);
      picsView = (MultiImageView) itemView.findViewById(R.id.multiImagView);
      commentText = (TextView) itemView.findViewById(R.id.tv_comment_num);
      praiseText = (TextView) itemView.findViewById(R.id.tv_praise_num);
      tagGroup = (TagGroup) itemView.findViewById(R.id.ll_circle_detail_flag);
      levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
      circleText = (TextView) itemView.findViewById(R.id.tv_from_circle);
      avatarImage = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
      activeIcon = (ImageView) itemView.findViewById(R.id.iv_activeFlag);
      concernLayout = (RelativeLayout) itemView.findViewById(R.id.rl_concern);
      concernText = (TextView) itemView.findViewById(R.id.tv_concern);
      medalLayout = (LinearLayout) itemView.findViewById(R.id.l_xunzhang);
      medalNameText = (TextView) itemView.findViewById(R.id.t_circle);
      medalTitleText = (TextView) itemView.findViewById(R.id.t_love);
      seeNumLayout = (RelativeLayout) itemView.findViewById(R.id.rl_see_num);
      seeNumText = (TextView) itemView.findViewById(R.id.tv_see_num);
    }
  }

  int position;

  /**
   * Clicking iv opens a full-screen viewer starting at index. At the one call site, urls holds the
   * buildThumbUrls list and is used as the viewer's source list, while thumb holds the
   * buildImageUrls list and is used as its thumbnail list.
   */
  private void openImageViewer(final int index, final List<String> urls, ImageView iv,
      final List<String> thumb, final List<ImageView> imageViewList) {

    iv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Created on first use when no Transferee was set, then kept for later clicks.
        if (imageTransferee == null) {
          imageTransferee = com.transferee.transfer.Transferee.getDefault(context);
        }

        imageTransferee.apply(com.transferee.transfer.TransferConfig.build()
            .setImageLoader(com.transferee.loader.UniversalImageLoader.with(appContext))
            .setNowThumbnailIndex(index)
            .setSourceImageList(urls)
            .setThumbnailImageList(thumb)
            .setMissPlaceHolder(R.drawable.icon_circle_default_cover01)
            .setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
            .setOriginImageList(imageViewList)
            .setProgressIndicator(new com.transferee.style.progress.ProgressPieIndicator())
            .setIndexIndicator(new com.transferee.style.index.NumberIndexIndicator())
            .setStartIndex(index)
            .setJustLoadHitImage(true)
            .create()).show();
      }
    });
  }

  /**
   * Wraps a single view in a new one-element list.
   */
  @android.support.annotation.NonNull protected List<ImageView> toImageList(ImageView iv) {
    List<ImageView> imageViewList = new ArrayList<>();
    imageViewList.add(iv);
    return imageViewList;
  }

  /**
   * The w and h are capped only when a side exceeds 16384 or the area exceeds 16777216 (4096 ×
   * 4096), with k = area / 4096². For example, w=2000 and h=20000 give k≈2.38, temph≈8389 and
   * tempw≈839. temph is above 4096, so getResizedUrl is used. For 1080×1920 nothing is capped,
   * and getScaledUrl(url, 1080, 1920) is used.
   */
  public List<String> buildImageUrls(String picUrl, List<WorkPic> workPicList, int w, int h) {
    ArrayList<String> temp = new ArrayList<>();
    // tempw and temph start as w and h and depend only on w and h, so every picture in the list
    // gets the same size and the same URL helper.
    double tempw = w;
    double temph = h;
    for (int i = 0; i < workPicList.size(); i++) {
      String url = picUrl + workPicList.get(i).getThumb();
      if (h > 16384 || w > 16384 || (h * w) > 16777216) {
        double k = (h * w) / (4096.0d * 4096.0d);
        temph = ((double) h) / k;
        tempw = ((double) w) / k;
      }

      if (temph > 4096.0d || tempw > 4096.0d) {
        url = ImageUrlUtils.getResizedUrl(url, (int) tempw, (int) temph);
        temp.add(url);
      } else {

        url = ImageUrlUtils.getScaledUrl(url, (int) tempw, (int) temph);
        temp.add(url);
      }
    }


    return temp;
  }

  /**
   * Converts sp to pixels with the display's metrics; for example 14 sp at a scaled density of 3.0
   * gives 42 px.
   */
  public float spToPx(float sp) {
    Resources res = context.getResources();
    DisplayMetrics displayMetrics = res.getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
  }
}
