/*
 * Shows the detail page of one square work. It reads the work id from the launching intent, loads
 * the details with WorkDetailRequest, and fills the author header, picture grid, praise avatars,
 * collect and praise state and the tag strip from the parsed SquareDetialInfo. A single onClick
 * switch handles collect, add tag, share, delete or report, and praise; each sends a request
 * tagged with pageTag and updates widgets in its callback. Shared fields carry state between these
 * steps: userId sends the main buttons to login when zero, isOwner picks delete or report, and
 * isTaged, tagHit and praisedState limit repeat actions. Delete and praise outcomes go back to the
 * caller through setResult with codes 4 and 5.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.WorkPicAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.bean.SquareDetialInfo;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.bean.WorkPraise;
import cn.qualelor.cartoon.bean.WorkTag;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.loader.AddWorkTagRequest;
import cn.qualelor.cartoon.loader.CollectWorkRequest;
import cn.qualelor.cartoon.loader.DeleteWorkRequest;
import cn.qualelor.cartoon.loader.DeleteWorkTagRequest;
import cn.qualelor.cartoon.loader.HitWorkTagRequest;
import cn.qualelor.cartoon.loader.PraiseWorkRequest;
import cn.qualelor.cartoon.loader.ReportWorkRequest;
import cn.qualelor.cartoon.loader.WorkDetailRequest;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareHelper;
import cn.qualelor.cartoon.util.ApiRequest.ApiCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.ConfirmDialog;
import cn.qualelor.cartoon.widget.FlowLayout;
import cn.qualelor.cartoon.widget.FollowListView;
import cn.qualelor.cartoon.widget.ReportDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * 广场详情
 * 
 */
public class SquareDetialActivity extends BaseActivity implements
View.OnClickListener {
	/**
	 * Back arrow in the title bar. Its own listener in initViews finishes the activity, separately
	 * from back_layout, which onClick handles.
	 */
	ImageView backImage;
	/**
	 * ibtn_collection：收藏按钮
	 * iv_userimage：用户头像；tv_createtime：创建时间
	 * ibtn_delete：删除按钮
	 * tv_content：内容；
	 * ibtn_share：分享按钮
	 * iv_zan：赞按钮；tv_zan：赞数
	 * ll_imageview：点赞头像
	 */
	ImageButton collectionButton,deleteButton;
	/**
	 * Author avatar. It is loaded from the work's head URL only after the detail request succeeds.
	 */
	SimpleDraweeView userAvatar;
	/**
	 * praiseCountText always holds plain digits, because the praise success handler parses it with
	 * Integer.parseInt and adds one.
	 */
	TextView userNameText,createTimeText,contentText,praiseCountText;
	/**
	 * Row of praiser avatars: one for each entry in the detail, plus the current user's avatar,
	 * added optimistically on praise while the row has fewer than six children.
	 */
	LinearLayout praiseAvatarLayout;
	
	/**
	 * ll_bottom：输入标签布局；et_content:标签内容输入框；btn_flag：标签按钮
	 */
	LinearLayout inputLayout;
	/**
	 * Text of a new tag. addFlagView reads it again for the label, so it is cleared only after
	 * addFlagView has run.
	 */
	EditText flagInput;
	/**
	 * Enabled only when the detail says the user has not tagged this work; it is enabled again
	 * after a tag is deleted.
	 */
	Button flagButton;
	/**
	 * flowlayout：标签布局	
	 */
	FlowLayout flagLayout;
	
	/**
	 * gridview：作品网格
	 */
	FollowListView gridView;
	/**
	 * Disabled as soon as a praise request starts and kept disabled after success; only the
	 * failure callbacks enable it again.
	 */
	ImageView praiseButton;

	/**
	 * Flipped before the collect request is sent; both failure callbacks flip it back, so it
	 * matches the server again.
	 */
	boolean collected = false;
	/**
	 * Set when details load by comparing the work's userid with userId; it decides whether
	 * deleteButton deletes or reports, and whether the tag edit toggle is shown.
	 */
	boolean isOwner;
	/**
	 * Taken from the detail's taged flag and set or cleared by tag add and delete;
	 * addFlagAddButton hides the add icon while it is true.
	 */
	boolean isTaged;
	AppContext appContext;
	int userId;
	/**
	 * A nonzero tagHit means a tag was already hit, and the hit handlers send no request then;
	 * deleting a tag resets it to 0. collectedId is the collection record id used to uncollect.
	 */
	int tagHit,collectedId;
	/**
	 * Both come from the launching intent's "id" and "position" extras and default to 0.
	 */
	int workId,position;
	
	SquareNewstInfo workInfo;
	/**
	 * cdnHost comes from the detail's server list and is passed to the picture adapter, the
	 * big-image screen and the share content.
	 */
	String headUrl = null,cdnHost;
	/**
	 * Current user's avatar URL, shown in the praise row before the praise request returns.
	 */
	String myHeadUrl;
	
	/**
	 * Created lazily on the first tag delete and reused; its message and listener are replaced on
	 * every call.
	 */
	ConfirmDialog confirmDialog;
	String[] reportReasons;
	
	/**
	 * The same extra key carries the work id in both the delete result (code 4) and the praise
	 * result (code 5).
	 */
	public String delWorkIdKey = "del_work_id";
	
	ArrayList<WorkPic> workPics;
	ArrayList<WorkTag> tags;
	ArrayList<WorkPraise> praises;
	WorkPicAdapter adapter;
	
	/**
	 * Becomes 1 when the detail reports a praise or a praise succeeds; the praise click then adds
	 * no further avatar.
	 */
	int praisedState = 0;   //是否点过赞
	/**
	 * Sent as the "praise" extra by returnPraiseResult; set to 1 only after a successful praise.
	 */
	int praisedResult = 0;   //点赞结果返回
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_detial);
		pageTag = "SquareDetialActivity";
		// Must run first: the adapter and click listener below are attached to gridView, which
		// initViews looks up.
		initViews();
		adapter = new WorkPicAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the big-image screen with the whole picture list, the tapped position, the
				// author name, the work info and the CDN host. All of these are filled by
				// loadDetial's success callback.
				Intent bigImgIntent = new Intent(SquareDetialActivity.this,
						SquareBigImageActivity.class);
				bigImgIntent.putExtra("workpiclist", workPics);
				bigImgIntent.putExtra("title", userNameText.getText().toString());
				bigImgIntent.putExtra("position", position);
				bigImgIntent.putExtra("workinfo", workInfo);
				bigImgIntent.putExtra("cdn", cdnHost);
				startActivity(bigImgIntent);
			}
		});
		// userId is read before loadDetial because the detail request sends it, and the response's
		// owner check compares against it.
		appContext = AppUtils.getAppContext(activity);
		userId = appContext.getUserId();
		myHeadUrl = appContext.getUserHeadUrl();
		// Asynchronous: widgets stay empty until the success callback runs, and any failure closes
		// the screen.
		loadDetial();
		//获取举报原因
		reportReasons = getResources().getStringArray(
				R.array.report_comment);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reads the user id again each time the screen comes back to the front, so the click
		// handlers use the current value rather than the one from onCreate.
		appContext = AppUtils.getAppContext(activity);
		userId = appContext.getUserId();
	}
	
	/**
	 * 加载作品详情
	 */
	private void loadDetial(){
		Intent intent = getIntent();
		workId = intent.getIntExtra("id", 0);
		position = intent.getIntExtra("position", 0);
		// Built with the userId read in onCreate, so the collected, praised, taged and taghit
		// flags in the response refer to that user.
		WorkDetailRequest loader = new WorkDetailRequest(this, userId, workId);
		loader.setTag(pageTag);
		loader.setCallback(new ApiCallback() {
			@Override
			public void onFinish() {
			}
			@Override
			public void onRequestError(RequestError requestError,
					Map<String, Object> extras, Map<String, File> fileMap) {
				// Any transport failure shows a toast and closes the page, since nothing can be
				// shown without details.
				Toast.makeText(SquareDetialActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				finish();
			}
			@Override
			public void onApiError(ApiError apiError,
					Map<String, Object> extras, Map<String, File> fileMap) {
				Toast.makeText(SquareDetialActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				finish();
			}
			@Override
			public void onSuccess(Object bookList,
					Map<String, Object> extras, Map<String, File> fileMap) {
				if(bookList != null){
					// The result object's string form is JSON, which Gson maps into
					// SquareDetialInfo through a TypeToken.
					String data = bookList.toString();
					Gson gson = new Gson();
					SquareDetialInfo workDetialInfo = gson.fromJson(data, new TypeToken<SquareDetialInfo>() {}.getType());
					workInfo = workDetialInfo.getWork_info();
					if(workInfo != null){
						userNameText.setText(workInfo.getAuthor());
						headUrl = workInfo.getHead();
						String dateString = BookNavigator.formatTime(workInfo.getTime(), true);
						createTimeText.setText(dateString);
						contentText.setText(workInfo.getContent());
						praiseCountText.setText(""+workInfo.getPraise());
						int ownerId = workInfo.getUserid();
						// A non-owner gets the report icon on deleteButton and the owner gets the
						// delete icon; onClick branches on the isOwner value set here.
						if(ownerId != userId){
							isOwner = false;
							deleteButton.setImageResource(R.drawable.iv_square_jubao);
						}else{
							isOwner = true;
							deleteButton.setImageResource(R.drawable.iv_delete);
						}
					}
					// headUrl stays null when work_info is missing, so the avatar is left unset.
					if (headUrl != null) {
						Uri avatarUri = Uri.parse(headUrl);
						userAvatar.setImageURI(avatarUri);
					}
					cdnHost = workDetialInfo.getSrc_server_list().getCdn();
					if(workDetialInfo.getTaged() == 0){
						isTaged = false;
					}else{
						isTaged = true;
					}
					// A collected value of 0 means not collected. Any other value is the
					// collection record id; for example 57 is stored as collectedId, and a later
					// uncollect sends 57.
					if(workDetialInfo.getCollected() == 0){
						collected = false;
						collectionButton.setImageResource(R.drawable.iv_square_collection_star2);
					}else{
						collected = true;
						collectionButton.setImageResource(R.drawable.iv_square_colletion_star);
						collectedId = workDetialInfo.getCollected();
					}
					// tagHit comes from the server, so a user who already hit a tag on this work
					// cannot hit another after reopening the page.
					tagHit = workDetialInfo.getTaghit();
					workPics = workDetialInfo.getWork_pic();
					adapter.setData(workPics, cdnHost);
					adapter.notifyDataSetChanged();
					
					//显示赞头像
					praises = workDetialInfo.getWork_praise();
					if(praises != null){
						// One 60×60 pixel layout params object with 8-pixel side margins is shared
						// by every praise avatar added in this loop.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
						params.setMargins(8, 0, 8, 0);
						for(int i = 0;i < praises.size();i++){
							SimpleDraweeView praiseAvatar = new SimpleDraweeView(SquareDetialActivity.this);
							RoundingParams roundingParams = RoundingParams.asCircle();
							praiseAvatar.getHierarchy().setRoundingParams(roundingParams);
							praiseAvatar.setLayoutParams(params);
							praiseAvatar.setImageURI(Uri.parse(praises.get(i).getHead()));
							praiseAvatarLayout.addView(praiseAvatar);
						}
					}
					// When the work is already praised, the button is disabled and shows the
					// filled icon, and praisedState 1 stops onClick from adding another avatar.
					if(workDetialInfo.getPraised() == 0){
						praiseCountText.setEnabled(true);
						praiseButton.setBackgroundResource(R.drawable.icon_square_no_praise);
						praisedState = 0;
					}else{
						praisedState = 1;
						praiseButton.setEnabled(false);
						praiseButton.setBackgroundResource(R.drawable.icon_square_normal_praise);
					}
					//标签显示
					if(workDetialInfo.getTaged() == 0){
						// The text tag button is enabled only when the user has not tagged this
						// work yet.
						flagButton.setEnabled(true);
					}else{
						flagButton.setEnabled(false);
					}
					tags = workDetialInfo.getWork_tag();
					// refreshFlags reads isOwner and isTaged through addFlagAddButton, so it must
					// run after both are set above.
					refreshFlags();
				}
			}
		});
		loader.execute();
	}
	/**
	 * 
	 * 初始化界面元素 
	 */
	private void initViews(){
		RelativeLayout backLayout = (RelativeLayout) this
				.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		// 标题文字
		TextView title = (TextView) this.findViewById(R.id.title_txt);
		title.setText(R.string.work_detial);
		collectionButton = (ImageButton)findViewById(R.id.ibtn_collection);
		collectionButton.setOnClickListener(this);
		
		inputLayout = (LinearLayout)findViewById(R.id.ll_bottom);
		flagInput = (EditText)findViewById(R.id.et_content);
		flagButton = (Button)findViewById(R.id.btn_flag);	
		flagButton.setOnClickListener(this);
		
		praiseButton = (ImageView)findViewById(R.id.iv_zan);
		userAvatar = (SimpleDraweeView)findViewById(R.id.iv_userimage);
		userNameText = (TextView)findViewById(R.id.tv_username);
		createTimeText = (TextView)findViewById(R.id.tv_createtime);
		// The same button deletes for the owner and opens the report dialog for anyone else; the
		// icon set in loadDetial shows which.
		deleteButton = (ImageButton)findViewById(R.id.ibtn_delete);		
		deleteButton.setOnClickListener(this);
		
		contentText = (TextView)findViewById(R.id.tv_content);
		gridView = (FollowListView)findViewById(R.id.gridview);
		ImageButton shareButton = (ImageButton)findViewById(R.id.ibtn_share);
		shareButton.setOnClickListener(this);
		praiseCountText = (TextView)findViewById(R.id.tv_zan);
		praiseButton.setOnClickListener(this);
		praiseAvatarLayout = (LinearLayout)findViewById(R.id.ll_imageview);
		
		flagLayout = (FlowLayout)findViewById(R.id.flowlayout);
		backImage = (ImageView)findViewById(R.id.back_img);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		// Every branch except back, share and default first checks userId and opens LoginUI when
		// it is 0.
		switch (view.getId()) {
		
		case R.id.back_layout:
			finish();
			break;
		case R.id.ibtn_collection:	//收藏				
			// While appContext reports busy, a collect tap is ignored.
			if (appContext.isBusy()) {
			} else {
				if (userId == 0) {
					AppUtils.startActivity(activity, LoginUI.class);
				} else {
					// 收藏或取消收藏
					int collectWork;
					// The toggle is chosen before sending. Collected: the flag becomes false and
					// collectedId is sent. Not collected: the flag becomes true and workId is
					// sent. The new flag value tells CollectWorkRequest which action to take.
					if (collected) {
						collected = false;
						collectWork = collectedId;
						
					} else {
						collected = true;
						collectWork = workId;
					}
					CollectWorkRequest collectFlag = new CollectWorkRequest(this, collected,userId,collectWork);
					collectFlag.setTag(pageTag);
					collectFlag.setCallback(new ApiCallback() {
						@Override
						public void onFinish() {
						}
						@Override
						public void onRequestError(RequestError requestError, Map<String, Object> extras, Map<String, File> fileMap) {		
								
							// Only the flag is reverted here; the icon was never changed, because
							// the success callback alone updates it.
							collected = !collected;
						}
						@Override
						public void onApiError(ApiError apiError, Map<String, Object> extras,
								Map<String, File> fileMap) {
							collected = !collected;
						}
						@Override
						public void onSuccess(Object resultMap, Map<String, Object> extras,
								Map<String, File> fileMap) {	
						
							// A "cid" extra holds the new collection record id, which a later
							// uncollect needs.
							if(extras.containsKey("cid")){
								collectedId = Integer.parseInt(extras.get("cid").toString());
							}
							if (collected) {
								collectionButton
								.setImageResource(R.drawable.iv_square_colletion_star);
								Toast.makeText(SquareDetialActivity.this, "已收藏至书架中", Toast.LENGTH_SHORT).show();
							} else {
								collectionButton
								.setImageResource(R.drawable.iv_square_collection_star2);
								Toast.makeText(SquareDetialActivity.this, "您已取消收藏",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
					collectFlag.execute();	
				}
			}
			break;
		case R.id.btn_flag:		//添加标签操作	
			if (userId == 0) {
				AppUtils.startActivity(activity, LoginUI.class);
				} else {
				// 绑定手机
				boolean isMobileBind = !appContext.isPhoneBound();
				if (isMobileBind) {
					Toast.makeText(this, R.string.test_bind, Toast.LENGTH_SHORT)
					.show();
					// 跳转到手机绑定界面
					Intent intent = new Intent(this, RegistPhoneUI.class);
					// "regist_from" 1 is passed to the phone binding screen.
					intent.putExtra("regist_from", 1);
					AppUtils.startActivity(this, RegistPhoneUI.class, intent);
				}else{
					// An empty input stops here with a toast and sends no request.
					if(flagInput.getText().toString()==null||"".equals(flagInput.getText().toString())){
						Toast.makeText(this, "标签内容不能为空", Toast.LENGTH_SHORT).show();
					}else{
						//最多显示添加按钮和9个标签
						if(flagLayout.getChildCount() == 10){
							// With ten children, the child at index 9 is dropped, so addFlagView's
							// under-ten check will accept the new tag.
							flagLayout.removeViewAt(9);
						}
						// Hides the soft keyboard before the request is sent.
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(flagInput.getWindowToken(),
								0);
						AddWorkTagRequest loader = new AddWorkTagRequest(this,userId,
								workId, flagInput.getText().toString());
						loader.setTag(pageTag);
						loader.setCallback(new ApiCallback() {
							public void onFinish() {
							}

							public void onRequestError(RequestError errorcode, Map<String, Object> extras, Map<String, File> fileMap) {

							}

							public void onApiError(ApiError apiError, Map<String, Object> extras, Map<String, File> fileMap) {

							}

							@Override
							public void onSuccess(Object resultMap,
									Map<String, Object> extras, Map<String, File> fileMap) {
								// On success the result is the new tag's id and the "tag_name"
								// extra is its name; both feed addFlagView.
								String id = resultMap.toString();
								String name = extras.get("tag_name").toString();
								addFlagView(id,name);
								// Cleared only after addFlagView, because addFlagView takes the
								// label from this input.
								flagInput.setText("");
								inputLayout.setVisibility(View.GONE);
								isTaged = true;
								// Hides the add icon in the shared edit item, matching isTaged,
								// which is now true; addFlagItem is the view created by
								// addFlagAddButton.
								addFlagItem.findViewById(R.id.ibtn_addflag).setVisibility(View.GONE);
							}
						});
						loader.execute();	
					}
				}
				
			}
			break;
		case R.id.ibtn_share:
			// Shares whatever workInfo loadDetial stored; before details arrive this is null.
			SquareNewstInfo workInfo = this.workInfo;
			shareWork(workInfo);
			break;
		case R.id.ibtn_delete:
			if (userId == 0) {
				AppUtils.startActivity(activity, LoginUI.class);
				} else {
			// Owner: confirm, then delete. Anyone else: report dialog.
			if(isOwner){	//删除作品操作										
				ConfirmDialog deleteDialog = new ConfirmDialog(this,true);
				Resources resource = getResources();
				deleteDialog.setMessage(resource.getString(R.string.delete));
				deleteDialog.setPositiveText(resource.getString(R.string.yes));
				deleteDialog.setNegativeText(resource.getString(R.string.no));
				deleteDialog
						.setListener(new cn.qualelor.cartoon.widget.ConfirmDialog.ConfirmDialogListener() {
							@Override
							public void onClose(ConfirmDialog dialog) {
							}

							@Override
							public void onConfirm(final ConfirmDialog dialog) {
								DeleteWorkRequest loader = new DeleteWorkRequest(SquareDetialActivity.this,userId,workId);
								loader.setTag(pageTag);
								loader.setCallback(new ApiCallback() {
									public void onFinish() {
									}

									public void onRequestError(RequestError errorcode, Map<String, Object> extras, Map<String, File> fileMap) {

									}

									public void onApiError(ApiError apiError, Map<String, Object> extras, Map<String, File> fileMap) {

									}

									@Override
									public void onSuccess(Object resultMap,
											Map<String, Object> extras, Map<String, File> fileMap) {										
										// After deletion the caller gets result code 4 with the
										// work id, both square list fragments drop the work, and
										// the page closes.
										dialog.dismiss();		
										Intent intent = new Intent();
										intent.putExtra(delWorkIdKey, workId);
										setResult(4, intent);		
										SquareNewestFragment.getInstance("SquareNewest").removeWork(workId);
										SquareHotFragment.getInstance("SquareHot").removeWork(workId);
										SquareDetialActivity.this.finish();
									}
								});
								loader.execute();	
							}
							@Override
							public void onCancel(ConfirmDialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void onDismiss(ConfirmDialog arg0) {
							}
						});
        			deleteDialog.show();
			}else{
				ReportDialog reportDialog = new ReportDialog(
						SquareDetialActivity.this, -1,
						reportReasons,new ReportDialog.OnReportListener() {							
							@Override
							public void onReport(int position) {    //确定
								// position is the index of the chosen reason in reportReasons. No
								// callback is set, so the user sees no result.
								ReportWorkRequest loader = new ReportWorkRequest(SquareDetialActivity.this, userId, workId, position);
								loader.setTag(pageTag);
								loader.execute();
							}
							@Override
							public void onCancel() {}
						});
				reportDialog.setTitleText(R.string.report_title);
				reportDialog.show();
			}
				}
			break;
		case R.id.iv_zan: //点赞操作
			if (userId == 0) {
				AppUtils.startActivity(activity, LoginUI.class);
			} else {
				// Disabled at once so repeated taps cannot send more praise requests while one is
				// pending.
				praiseButton.setEnabled(false);
				//第一次点赞点亮按钮
				final SimpleDraweeView praiseAvatar = new SimpleDraweeView(this);
				if(praiseAvatarLayout.getChildCount()<6&&praisedState == 0){
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60, 60);
					params.setMargins(8, 0, 8, 0);
					praiseAvatar.setLayoutParams(params);
					RoundingParams roundingParams = RoundingParams.asCircle();
					praiseAvatar.getHierarchy().setRoundingParams(roundingParams);
					praiseAvatar.setImageURI(Uri.parse(myHeadUrl));
					praiseAvatarLayout.addView(praiseAvatar);
				}		
				PraiseWorkRequest loader = new PraiseWorkRequest(this,userId,workId);
				loader.setTag(pageTag);
				loader.setCallback(new ApiCallback() {
					public void onFinish() {
					}
					public void onRequestError(RequestError requestError, Map<String, Object> extras, Map<String, File> fileMap) {
						praiseAvatarLayout.removeView(praiseAvatar);
						praiseButton.setEnabled(true);
					
					}
					public void onApiError(ApiError apiError, Map<String, Object> extras, Map<String, File> fileMap) {
						praiseAvatarLayout.removeView(praiseAvatar);
						praiseButton.setEnabled(true);
						
					}
					@Override
					public void onSuccess(Object resultMap,
							Map<String, Object> extras, Map<String, File> fileMap) {
						
						// Pulse: scales from 1.0 to 1.5 around the button centre over 300 ms, and
						// the scale is not kept after the animation ends.
						ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setDuration(300);
						scaleAnimation.setFillAfter(false);
						praiseButton.startAnimation(scaleAnimation);
						praiseButton.setBackgroundResource(R.drawable.icon_square_normal_praise);
						// Adds one to the displayed count; for example "12" becomes "13".
						praiseCountText.setText(""+(Integer.parseInt(praiseCountText.getText().toString())+1));
						praiseButton.setEnabled(false);
						praisedState = 1;
						praisedResult = 1;
						SquareNewestFragment.getInstance("FragmentSquareNewest").updatePraise(workId);
						// Sets result code 5 so the caller learns of the praise when this page
						// closes.
						returnPraiseResult();
					}
				});
				loader.execute();	
			}
			break;			
		default:
			break;
		}
	}
	/**
	 * 
	 * 添加标签 
	 * @param id 标签id
	 * @param name 标签名
	 */
	private void addFlagView(final String id,final String name){
		// Adds a tag only while the strip has fewer than ten children. The view is inserted just
		// before the last child, which is normally the add/edit item.
		if(flagLayout.getChildCount()<10){
			final View view = LayoutInflater.from(this).inflate(R.layout.item_square_flag, null);
			final TextView tagText = (TextView)view.findViewById(R.id.tv_flag);
			final LinearLayout layout = (LinearLayout)view.findViewById(R.id.ll_flag);
			final TextView countText = (TextView)view.findViewById(R.id.tv_praisecount);
			ImageButton deleteFlagButton = (ImageButton)view.findViewById(R.id.ibtn_flagdel);
			deleteFlagButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// The delete index is worked out at click time as child count minus 2. For
					// example, four tags plus the edit item give 5 children, so index 3 is
					// deleted.
					confirmDeleteFlag(flagLayout.getChildCount()-2, name, Integer.parseInt(id));
				}
			});
			// The label comes from the input box, which onClick clears only after this method
			// returns.
			tagText.setText(flagInput.getText().toString());
			// A new tag starts at a count of zero; submitFlag sets it to (1) on a successful hit.
			countText.setText("(0)");
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(flagDeleteMode){
						confirmDeleteFlag(flagLayout.getChildCount()-2, name, Integer.parseInt(id));
					}else{	
						// A hit is sent only when no tag has been hit, and tagHit is set to 1
						// right away rather than in the request callback.
						if(tagHit == 0){
							submitFlag(tagText,countText,id, name);	
							tagHit = 1;	
						}	
					}
				}
			});
			// Inserts before the last child so the edit item stays last; an empty strip simply
			// appends.
			if(flagLayout.getChildCount()!=0){
				flagLayout.addView(view,flagLayout.getChildCount()-1);
			}else{
				flagLayout.addView(view);
			}

		}
	}
	/**
	 * 
	 * 标签点击提交 
	 */
	private void submitFlag(final TextView tagText,final TextView countText,String id, final String name){
		// The id string comes from the add-tag response and is parsed to an int for the request.
		HitWorkTagRequest loader = new HitWorkTagRequest(this, userId, workId, Integer.parseInt(id));
		loader.setTag(pageTag);
		loader.setCallback(new ApiCallback() {
			@Override
			public void onFinish() {
			}
			@Override
			public void onRequestError(RequestError requestError, Map<String, Object> extras, Map<String, File> fileMap) {		
			}
			@Override
			public void onApiError(ApiError apiError, Map<String, Object> extras, Map<String, File> fileMap) {
			}
			@Override
			public void onSuccess(Object resultMap, Map<String, Object> extras, Map<String, File> fileMap) {
				tagText.setText(name);
				countText.setText("(1)");
			}
		});
		loader.execute();			
	}
	/**
	 * 刷新标签
	 */
	public void refreshFlags(){
		// The strip is cleared and rebuilt from tags, which also removes the shared add item
		// before addFlagAddButton adds it back.
		flagLayout.clearAll();
		if(tags==null||tags.size()==0){
			// With no tags, the strip holds only the add/edit item.
			addFlagAddButton(true);
		}else{
			for(int i=0;i<tags.size();i++){
				final View view = LayoutInflater.from(this).inflate(R.layout.item_square_flag, null);
				final TextView tagText = (TextView)view.findViewById(R.id.tv_flag);
				final LinearLayout layout = (LinearLayout)view.findViewById(R.id.ll_flag);
				final TextView countText = (TextView)view.findViewById(R.id.tv_praisecount);
				tagText.setText(tags.get(i).getTag_name());
				countText.setText("("+tags.get(i).getCount()+")");
				// After clearAll, tags are added in list order from slot 0, so index points into
				// tags; this view's position in flagLayout is looked up when it is clicked.
				final int index = i;
				ImageButton deleteFlagButton = (ImageButton)view.findViewById(R.id.ibtn_flagdel);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (userId == 0) {
							AppUtils.startActivity(activity, LoginUI.class);
							} else {
						if(flagDeleteMode){
							// The position is looked up when clicked, so tags removed earlier in
							// the strip do not leave a stale index.
							confirmDeleteFlag(flagLayout.indexOfChild(view), tags.get(index).getTag_name(),tags.get(index).getId());
						}else{
							if(tagHit == 0){
								HitWorkTagRequest loader = new HitWorkTagRequest(SquareDetialActivity.this, userId, workId, tags.get(index).getId());
								loader.setTag(pageTag);
								loader.setCallback(new ApiCallback() {
									@Override
									public void onFinish() {
									}
									@Override
									public void onRequestError(RequestError requestError, Map<String, Object> extras, Map<String, File> fileMap) {		
									}
									@Override
									public void onApiError(ApiError apiError, Map<String, Object> extras, Map<String, File> fileMap) {
									}
									@Override
									public void onSuccess(Object resultMap, Map<String, Object> extras, Map<String, File> fileMap) {
										// The new count is the server count plus one, not the
										// value on screen; for example a count of 3 shows as (4).
										int count = tags.get(index).getCount()+1;
										tagText.setText(tags.get(index).getTag_name());
										countText.setText("("+count+")");
										tagHit = 1;
									}
								});
								loader.execute();	
							}	
						}
							}
					}
				});
				deleteFlagButton.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// Deletes by the view's current position in the strip and the id of the
						// matching entry in tags.
						confirmDeleteFlag(flagLayout.indexOfChild(view), tags.get(index).getTag_name(), tags.get(index).getId());
					}
				});
				flagLayout.addView(view);	
			}
			// The add/edit item is appended only with fewer than nine tags, so a strip of nine
			// tags has no add item.
			if(tags.size()<9){
				addFlagAddButton(false);
			}
		}
	}
	/**
	 * index is the child position in flagLayout that is removed on success; tagId identifies the
	 * tag to the server.
	 */
	private void confirmDeleteFlag(final int index,String title,final int tagId){
		if(confirmDialog==null){
			confirmDialog = new ConfirmDialog(this,true);
		}
		Resources resource = getResources();
		confirmDialog.setMessage("是否删除"+title+"标签?");
		confirmDialog.setPositiveText(resource.getString(R.string.yes));
		confirmDialog.setNegativeText(resource.getString(R.string.no));
		confirmDialog
				.setListener(new cn.qualelor.cartoon.widget.ConfirmDialog.ConfirmDialogListener() {
					@Override
					public void onClose(ConfirmDialog dialog) {
					}

					@Override
					public void onConfirm(final ConfirmDialog dialog) {
						DeleteWorkTagRequest loader = new DeleteWorkTagRequest(SquareDetialActivity.this,userId,tagId);
						loader.setTag(pageTag);
						loader.setCallback(new ApiCallback() {
							public void onFinish() {
							}

							public void onRequestError(RequestError errorcode, Map<String, Object> extras, Map<String, File> fileMap) {

							}

							public void onApiError(ApiError apiError, Map<String, Object> extras, Map<String, File> fileMap) {

							}

							@Override
							public void onSuccess(Object resultMap,
									Map<String, Object> extras, Map<String, File> fileMap) {										
								dialog.dismiss();
								// After removal the add icon shows again, and isTaged, flagButton
								// and tagHit are reset so the user can add and hit a tag again.
								flagLayout.removeViewAt(index);
								addFlagItem.findViewById(R.id.ibtn_addflag).setVisibility(View.VISIBLE);
								isTaged = false;
								flagButton.setEnabled(true);
								tagHit = 0;
								}
						});
						loader.execute();	
					}
					@Override
					public void onCancel(ConfirmDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onDismiss(ConfirmDialog arg0) {
					}
				});
        confirmDialog.show();
	}
	/**
	 * 添加标签编辑按钮
	 */
	View addFlagItem;
	/**
	 * When true, every tag view shows its delete button, and tapping a tag asks to delete it
	 * instead of hitting it.
	 */
	boolean flagDeleteMode = false;
	/**
	 * addFlagItem is inflated once and reused across rebuilds; its listeners are set again on
	 * every call. The delete toggle shows only for the owner, and the add icon shows only when
	 * isTaged is false.
	 */
	private void addFlagAddButton(boolean isInit){
		if(addFlagItem == null){
			addFlagItem = LayoutInflater.from(this).inflate(R.layout.item_square_add, null);
		}
		ImageButton showInputButton = (ImageButton)addFlagItem.findViewById(R.id.ibtn_addflag);	
		ImageButton deleteFlagButton = (ImageButton)addFlagItem.findViewById(R.id.ibtn_delflag);	
		showInputButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Shows or hides the tag input row each time the add icon is tapped.
				if(inputLayout.getVisibility() == View.GONE){
					inputLayout.setVisibility(View.VISIBLE);
				}else{
					inputLayout.setVisibility(View.GONE);
				}
			}
		});
		deleteFlagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(flagDeleteMode){
					flagDeleteMode = false;
					// Walks every child except the last, which is taken to be the add/edit item,
					// and shows or hides each tag's delete button.
					for(int i = 0;i<flagLayout.getChildCount() - 1;i++){
						flagLayout.getChildAt(i).findViewById(R.id.ibtn_flagdel).setVisibility(View.GONE);
					}
				}else{
					flagDeleteMode = true;
					for(int i = 0;i<flagLayout.getChildCount() - 1;i++){
						flagLayout.getChildAt(i).findViewById(R.id.ibtn_flagdel).setVisibility(View.VISIBLE);
					}
				}				
			}
		});
		boolean canDelete = isOwner?true:false;
		boolean canAdd = isTaged?false:true;
		if(!canDelete){
			deleteFlagButton.setVisibility(View.GONE);
		}
		if(!canAdd){
			showInputButton.setVisibility(View.GONE);
		}
		// The edit item is always added last, after any tag views added by refreshFlags.
		flagLayout.addView(addFlagItem);
	}
	/**
	 * Created on the first share and reused; only its content is replaced on later shares.
	 */
	private ShareDialog shareDialog = null;
	private void shareWork(SquareNewstInfo workInfo) {
		// Share content is built from the work info and the CDN host, so image links resolve
		// against the same server as the grid.
		ShareContent shareContent = ShareHelper.createShareContent(workInfo, this, cdnHost);
		if (shareDialog == null) {
			shareDialog = new ShareDialog(this, new ShareAction(this));
			shareDialog
					.setShareListener(new UMShareListener() {
						@Override
						public void onResult(SHARE_MEDIA platform) {

						}

						@Override
						public void onError(SHARE_MEDIA platform,
								Throwable t) {
						}

						@Override
						public void onCancel(SHARE_MEDIA platform) {
						}
					});
		}
		shareDialog.setShareContent(shareContent);
		shareDialog.show();
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to UMShareAPI so share flows started from the share dialog can
		// report back.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the page, then the event is still passed to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Result code 5 carries the work id under delWorkIdKey and praisedResult under "praise";
	 * setResult here replaces any result set earlier.
	 */
	public void returnPraiseResult(){
		Intent intent = new Intent();
		intent.putExtra(delWorkIdKey, workId);
		intent.putExtra("praise", praisedResult);
		setResult(5, intent);	
	}
}
