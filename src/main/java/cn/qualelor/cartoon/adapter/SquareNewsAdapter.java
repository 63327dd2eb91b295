/*
 * Binds SquareNewstInfo entries to rows showing the poster, a content image or an image grid,
 * counters, a praise button, a delete-or-report icon and a share button. Clicks start requests
 * whose callbacks update the shared list and call notifyDataSetChanged. Praise feedback that is
 * waiting for the server is kept in two position-keyed maps, and the user id is cached in userId.
 * notifyDataSetChanged clears the maps and reloads the id, so userId stays 0 until it first runs.
 * Sharing keeps one ShareDialog and the entry being shared in fields between show and the share
 * callback.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask.ResultCallback2;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.TimeUtil;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.PraiseRequest;
import cn.qualelor.cartoon.request.ReportRequest2;
import cn.qualelor.cartoon.request.WorksFavorTask;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptDialog.OnPromptListener;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog.OnPromptSelectDialogListener;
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

public class SquareNewsAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored as given, so removals made by the delete callback act on that
	 * same list.
	 */
	private List<SquareNewstInfo> newsList;
	private Activity activity;
	private String tag;
	private PromptDialog deleteDialog;
	private String[] reportReasons;
	/**
	 * Cached user id, with 0 meaning no user; it is set only in notifyDataSetChanged. It decides
	 * both which rows get the delete icon and whether praise clicks send requests.
	 */
	private int userId = 0;
	private ShareDialog shareDialog;
	/**
	 * Holds the entry from the latest share call; the share listener reads this field, not an
	 * argument.
	 */
	private SquareNewstInfo sharingInfo;

	public SquareNewsAdapter(Activity activity,
			List<SquareNewstInfo> noticeList, String tag) {
		this.activity = activity;
		this.newsList = noticeList;
		this.tag = tag;
		reportReasons = activity.getResources().getStringArray(
				R.array.report_comment);
		// One delete prompt is built per adapter and reused; each delete click replaces its
		// listener before showing it.
		deleteDialog = new PromptDialog(activity, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_square_confirm);
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SquareNewsViewHolder vh;

		if (convertView == null) {
			vh = new SquareNewsViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.personal_work_list_item, null);

			vh.headerImg = (SimpleDraweeView) convertView
					.findViewById(R.id.square_newst_item_headerimg);
			vh.praiseIcon = (ImageView) convertView
					.findViewById(R.id.square_newst_item_praise_img);
			vh.deleteIcon = (ImageView) convertView
					.findViewById(R.id.square_newst_item_deleteimg);
			vh.layout = (LinearLayout) convertView
					.findViewById(R.id.square_newst_item_ll);
			vh.author = (TextView) convertView
					.findViewById(R.id.square_newst_item_author);
			vh.time = (TextView) convertView
					.findViewById(R.id.square_newst_item_time);
			vh.content = (TextView) convertView
					.findViewById(R.id.square_newst_item_content);
			vh.contentImg = (SimpleDraweeView) convertView
					.findViewById(R.id.square_newst_item_contentimg);
			// The inflated layout params are saved so that a recycled view given fixed params for
			// a local entry can have them restored for a page_count 1 entry.
			vh.contentImgParams = vh.contentImg.getLayoutParams();
			vh.praiseNum = (TextView) convertView
					.findViewById(R.id.square_newst_item_praise_num);
			vh.praiseLayout = (RelativeLayout) convertView
					.findViewById(R.id.square_newst_item_praise);
			vh.shareLayout = (RelativeLayout) convertView
					.findViewById(R.id.square_newst_item_share);
			vh.grid=(ScrollGridView)convertView.findViewById(R.id.square_newst_item_grid);
			vh.danmuNum=(TextView)convertView.findViewById(R.id.danmu_num);
			vh.allRelay=(RelativeLayout)convertView.findViewById(R.id.all_relay);
			vh.commentLayout=(RelativeLayout)convertView.findViewById(R.id.comment_layout);
			vh.commentCheck=(CheckedTextView)convertView.findViewById(R.id.comment_checktxt);
			vh.shareCheck=(CheckedTextView)convertView.findViewById(R.id.square_newst_item_share_check);
			convertView.setTag(vh);
		} else {
			vh = (SquareNewsViewHolder) convertView.getTag();
		}

		Uri headUri = Uri.parse(newsList.get(position).getHead());
		vh.headerImg.setImageURI(headUri);
		// There are three display cases. A local entry shows its thumb file at a fixed 150 by 180
		// pixels with a 16 dp top margin, loaded through Universal Image Loader. An entry with
		// page_count 1 shows one server image. Any other count hides the single image and shows a
		// grid backed by a WorkPicGridAdapter.
		if(newsList.get(position).isLocal()){
			LayoutParams params = new LayoutParams(150,180);
			params.setMargins(0, DensityUtils.dipToPx(activity, 16.0f), 0, 0);
			vh.contentImg.setLayoutParams(params);
			vh.contentImg.setVisibility(View.VISIBLE);
			vh.grid.setVisibility(View.GONE);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + newsList.get(position).getThumb(), vh.contentImg);
			}else if(newsList.get(position).getPage_count()==1)
		{
			
			vh.contentImg.setVisibility(View.VISIBLE);
			vh.grid.setVisibility(View.GONE);
			vh.contentImg.setLayoutParams(vh.contentImgParams);
			if(newsList.get(position).getWork_pic().size()!=0){
			
				
		// The image URL is the server base for src_server_id followed by the thumb path; it is set
		// only when work_pic is non-empty.
		Uri contentUri = Uri.parse(ApiUrls.getServerUrl(newsList.get(position).getSrc_server_id()) +newsList.get(position).getThumb());
		vh.contentImg.setImageURI(contentUri);
			}
		}else
		{
			vh.grid.setVisibility(View.VISIBLE);
			vh.contentImg.setVisibility(View.GONE);
			
			ArrayList<WorkPic>workPics=newsList.get(position).getWork_pic();
			// A new grid adapter is created on every bind, including binds of recycled rows.
			WorkPicGridAdapter adapter=new WorkPicGridAdapter(activity, workPics, true);
			vh.grid.setAdapter(adapter);
		}
		vh.danmuNum.setText(newsList.get(position).getDanmu_count()+"");
		vh.commentCheck.setText(newsList.get(position).getComment_num()+"");
		vh.shareCheck.setText(newsList.get(position).getShare_count()+"");
		vh.author.setText(newsList.get(position).getAuthor());
		// Multiplying by 1000 as a long converts seconds to milliseconds before formatting.
		long time = newsList.get(position).getTime() * 1000L;
		vh.time.setText(TimeUtil.formatDateTime(time));
		vh.content.setText(newsList.get(position).getContent());
		// Null or empty content hides the text view, so it takes no space in the row.
		if (newsList.get(position).getContent() == null
				|| newsList.get(position).getContent().isEmpty()) {
			vh.content.setVisibility(View.GONE);
		} else {
			vh.content.setVisibility(View.VISIBLE);
			vh.content.setText(newsList.get(position).getContent());
		}

		// A position in localPraised has a praise click waiting for the server, so one is added to
		// the stored count. For example, a stored 7 shows 8 until the request returns.
		if (localPraised.containsKey(position)) {
			vh.praiseNum.setText(String
					.valueOf(newsList.get(position).getPraise() + 1));
		} else {
			vh.praiseNum
					.setText(String.valueOf(newsList.get(position).getPraise()));
		}

		// The praised icon is used when the server reports praised, or when this position has
		// already played the praise animation.
		if (newsList.get(position).getPraised() == 1
				|| favorShown.containsKey(position)) {
			vh.praiseIcon.setBackgroundResource(R.drawable.icon_square_normal_praise);
		} else {
			vh.praiseIcon.setBackgroundResource(R.mipmap.icon_square_favor);
		}

		final AppContext appContext = AppUtils.getAppContext(activity);
		// Rows whose user id equals the cached userId get a delete icon; every other row gets a
		// report icon.
		if (newsList.get(position).getUserid() == userId) {

			vh.deleteIcon.setImageResource(R.drawable.iv_delete);
			vh.deleteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// checkLogin must pass before the delete prompt is shown.
					if (AppUtils.checkLogin(activity)) {
						deleteDialog.setOnPromptListener(new OnPromptListener() {

							@Override
							public void dismiss(PromptDialog dialog) {

							}

							@Override
							public void createDialog(PromptDialog dialog) {

							}

							@Override
							public void confirm(PromptDialog dialog) {
								final SquareNewstInfo item = newsList.get(position);
								// The request carries the app context's user id and the entry id.
								// Only a result removes the row; the response, error and finish
								// callbacks do nothing.
								WorksFavorTask task = new WorksFavorTask(
										activity, appContext.getUserId(),
										newsList.get(position).getId());
								task.setCallback(new ResultCallback2() {

									@Override
									public void onResult(Object result,
											Map<String, Object> params,
											Map<String, File> files) {
										// Removes by object, using the item captured when delete
										// was confirmed.
										newsList.remove(item);
										notifyDataSetChanged();

									}

									@Override
									public void onResponse(
											RequestError response,
											Map<String, Object> params,
											Map<String, File> files) {

									}

									@Override
									public void onError(
											ApiException exception,
											Map<String, Object> params,
											Map<String, File> files) {

									}

									@Override
									public void onFinished() {

									}

								});
								task.start();

							}

							@Override
							public void cancel(PromptDialog dialog) {

							}
						});
						deleteDialog.show();
					}
				}
			});
		} else {

			vh.deleteIcon.setImageResource(R.drawable.icon_comment_jubao);

			vh.deleteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (AppUtils.checkLogin(activity)) {
						// The dialog lists the report_comment reasons, and choosing one sends
						// ReportRequest2 at once with the chosen index.
						PromptSelectTextDialog dialog = new PromptSelectTextDialog(
								activity, -1, reportReasons,
								new OnPromptSelectDialogListener() {

									@Override
									public void back() {
									}

									@Override
									public void autoChangeSelected(int selectedIndex) {

										new ReportRequest2(activity,
												appContext.getUserId(),
												newsList.get(position).getId(),
												selectedIndex).start();
									}
								});
						dialog.setTitleTxt(R.string.report_title);
						dialog.show();
					}
				}

			});
		}

		vh.praiseLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A userId of 0 counts as logged out: a toast is shown and no request is sent.
				if (userId == 0) {
					AppUtils.showToast(activity, "您未登录，请先登录",
							1);
				} else {

					
					ImageView icon = (ImageView) v
							.findViewById(R.id.square_newst_item_praise_img);
					// For an entry not yet praised, the count is bumped in place and the position
					// is marked in localPraised, so later binds keep the +1. The first click on a
					// position also marks favorShown and plays a 300 ms scale from 1.0 to 1.5
					// about the icon's centre. A repeat click on that position only switches to
					// the other icon.
					if (newsList.get(position).getPraised() == 0) {
						TextView praiseNum = (TextView) v
								.findViewById(R.id.square_newst_item_praise_num);
						praiseNum.setText(String.valueOf(newsList
								.get(position).getPraise() + 1));
						localPraised.put(position, true);

						if (!favorShown.containsKey(position)) {
							favorShown.put(position, true);
							ScaleAnimation animation = new ScaleAnimation(1.0f,
									1.5f, 1.0f, 1.5f,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							animation.setDuration(300);
							animation.setFillAfter(false);
							icon.startAnimation(animation);
							icon.setBackgroundResource(R.drawable.icon_square_normal_praise);
						} else {
							icon.setBackgroundResource(R.mipmap.icon_square_favor);
						}

					} else {
						icon.setBackgroundResource(R.drawable.icon_square_normal_praise);

					}

					// The request is sent whether or not the entry was already praised, and it is
					// tagged with the source string shown.
					final PraiseRequest praiseRequest = new PraiseRequest(
							activity, userId, newsList.get(position).getId());
					praiseRequest.setSource("MyWorksActivity");
					praiseRequest.setCallback(new ResultCallback2() {

						@Override
						public void onResult(Object result,
								Map<String, Object> params,
								Map<String, File> files) {
							// On success the new praise is folded into the model and the local
							// mark is dropped, so the row does not show two extra praises. No
							// refresh is needed because the row already shows the new count.
							newsList.get(position).setPraised(1);
							newsList.get(position).setPraise(
									newsList.get(position).getPraise() + 1);
							localPraised.remove(position);

						}

						@Override
						public void onResponse(RequestError response,
								Map<String, Object> params,
								Map<String, File> files) {

						}

						@Override
						public void onError(ApiException exception,
								Map<String, Object> params,
								Map<String, File> files) {
							// On error both marks are dropped and the list is refreshed, which
							// redraws the row with the stored count and icon.
							localPraised.remove(position);
							favorShown.remove(position);
							notifyDataSetChanged();
						}

						@Override
						public void onFinished() {

						}
					});
					praiseRequest.start();
				}

			}
		});
		vh.shareLayout.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The entry is read when the click happens, at the position captured when the row
				// was bound.
				SquareNewstInfo squareNewstInfo = newsList.get(position);
				share(squareNewstInfo);
			}

		});
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
	
		super.notifyDataSetChanged();
		// The position-keyed praise marks are cleared on every refresh.
		localPraised.clear();
		favorShown.clear();
		// The app context may be null here; userId then falls back to 0, which the praise click
		// treats as logged out.
		AppContext appContext = AppUtils.getAppContext(activity);
		if (appContext == null) {
			userId = 0;
		} else {
			userId = appContext.getUserId();
		}
	}

	/**
	 * Both maps are keyed by row position rather than entry id, and they hold only until the next
	 * notifyDataSetChanged.
	 */
	private Map<Integer, Boolean> favorShown = new HashMap<>();
	private Map<Integer, Boolean> localPraised = new HashMap<>();

	class SquareNewsViewHolder {
		SimpleDraweeView headerImg;
		ImageView praiseIcon;
		ImageView deleteIcon;
		LinearLayout layout;
		TextView author;
		TextView time;
		TextView content;
		SimpleDraweeView contentImg;
		ViewGroup.LayoutParams contentImgParams;
		TextView praiseNum;
		RelativeLayout praiseLayout;
		RelativeLayout shareLayout;
		GridView grid;
		TextView danmuNum;
		RelativeLayout allRelay;
		RelativeLayout commentLayout;
		CheckedTextView commentCheck;
		CheckedTextView shareCheck;
	} 
	private void share(SquareNewstInfo squareNewstInfo){
	 // The content is built from the entry and the server base URL for its src_server_id.
	 ShareContent shareContent = ShareContentFactory.create(squareNewstInfo, this.activity, ApiUrls.getServerUrl(squareNewstInfo.getSrc_server_id()));		
		sharingInfo = squareNewstInfo;
		// The dialog is created only when none exists, and every outcome sets the field back to
		// null, so the next share builds a fresh dialog and listener.
		if (shareDialog == null) {
			shareDialog = new ShareDialog(activity, new ShareAction(activity));
			shareDialog.setOnShareListener(new UMShareListener() {
				
				@Override
				public void onStart(SHARE_MEDIA media) {
				}

				@Override
				public void onResult(SHARE_MEDIA media) {
					AppUtils.showShortToast(activity, "分享成功");
					shareDialog = null;
					// A successful share adds one to the entry's share count, refreshes the list
					// and records the share under the platform name from media.toString().
					sharingInfo.setShare_count(sharingInfo.getShare_count()+1);
					notifyDataSetChanged();
					recordShare(media.toString(), sharingInfo);
				}

				@Override
				public void onError(SHARE_MEDIA media, Throwable throwable) {
					AppUtils.showShortToast(activity, "分享失败");
					shareDialog = null;
				}

				@Override
				public void onCancel(SHARE_MEDIA media) {
					AppUtils.showShortToast(activity, "取消分享");
					shareDialog = null;
				}
			});
		}

		shareDialog.setUmengContent(shareContent);
		shareDialog.show();
	}
	
	private void recordShare(String platformName, SquareNewstInfo newsInfo) {
		// Posts userid, works_id and platform to SHARE_RECORD_URL; the success callback ignores
		// the result.
		HttpRequest2 request = new HttpRequest2(activity, null, new HttpRequest2.SuccessCallback() {
			
			@Override
			public void onSuccess(Object result) {

			}
		});
		request.setUrl(ApiUrls.SHARE_RECORD_URL);
		request.setPost(true);
		// The user id is read from the app context here, not from the cached userId.
		request.addParam("userid", AppUtils.getAppContext(activity).getUserId());
		request.addParam("works_id", newsInfo.getId());
		request.addParam("platform", platformName);
		request.send();
	}
}
