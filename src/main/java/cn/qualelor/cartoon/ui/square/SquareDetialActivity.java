/*
 * Shows one square work in detail and lets the user collect, praise, tag, delete or report, and
 * share it. onCreate finds the views, reads the user id and then starts WorkDetailLoader with the
 * "id" intent extra; its callback fills in the author, time, text, pictures, praise avatars and
 * tags. Each action starts a RequestTask whose ResultCallback2.onResult updates the views and the
 * shared flags (collected, praised, isTagged, tagHit, isOwner). The praise callback's onResponse
 * undoes the praise tap. The tag FlowLayout keeps the add view as its last child. Deleting sends
 * result code 4 back to the caller and praising sends result code 5, both carrying the work id.
 */
package cn.qualelor.cartoon.ui.square;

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

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.WorkPicAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareDetialInfo;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.bean.WorkPraise;
import cn.qualelor.cartoon.bean.WorkTag;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.ReportWork;
import cn.qualelor.cartoon.request.CollectWorkRequest;
import cn.qualelor.cartoon.request.DeleteWork;
import cn.qualelor.cartoon.request.WorkDetailLoader;
import cn.qualelor.cartoon.request.PraiseWork;
import cn.qualelor.cartoon.request.AddTagRequest;
import cn.qualelor.cartoon.request.DeleteTag;
import cn.qualelor.cartoon.request.AddTag;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.widget.FlowLayout;
import cn.qualelor.cartoon.widget.FollowListView;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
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
 * 广场作品详情activity
 * 
 */
public class SquareDetialActivity extends BaseActivity implements
		View.OnClickListener {
	LinearLayout bottomLayout;
	Button tagButton;
	private ShareDialog shareDialog;
	/**
	 * Picture grid; its adapter stays empty until the detail arrives, so item clicks can only
	 * happen after picList and workInfo are set.
	 */
	FollowListView gv;
	String cdnUrl;
	WorkPicAdapter adapter;
	/**
	 * 0 while the user may still praise a tag; set to 1 after a tag praise and back to 0 after a
	 * tag is deleted, so at most one tag praise is sent between deletions.
	 */
	int tagHit;
	ImageButton deleteButton;
	/**
	 * Created on first use in confirmDeleteTag and reused for every later tag deletion.
	 */
	PromptDialog deleteTagDialog;
	// 判断是否是作者
	boolean isOwner;
	// 判断本人是否被该标签
	boolean isTagged;
	/**
	 * Add/edit view built once by updateAddButton and appended as the last child of tagFlowLayout.
	 */
	View addTagView;
	// 是否收藏
	boolean collected = false;
	// 收藏ID
	int collectId;
	/**
	 * Read in onCreate and again in onResume, together with userId.
	 */
	AppContext appContext;
	/**
	 * 0 is treated as "not logged in": every action that needs a user sends the user to LoginUI
	 * instead.
	 */
	int userId;
	/**
	 * Taken from the "id" extra and sent with every request on this screen; it defaults to 0 when
	 * the extra is missing.
	 */
	int workId;
	/**
	 * Labels for the report dialog; the index of the chosen label is what ReportWork receives.
	 */
	String[] reportOptions;
	/**
	 * Set from the loaded work; it stays null when the detail has no work_info, and then the
	 * avatar is not set.
	 */
	String headUrl = null;

	/**
	 * Key under which workId goes back to the caller, both for deletion (code 4) and for a praise
	 * (code 5).
	 */
	public String delWorkIdKey = "del_work_id";

	// 是否被点赞
	int praised = 0;

	// 点赞改变
	int praiseChanged = 0;

	TextView praiseCountText;

	LinearLayout imageContainer;
	/**
	 * Users who praised the work, as sent with the detail; each one gets a round avatar in
	 * imageContainer.
	 */
	ArrayList<WorkPraise> praiseList;
	/**
	 * The current user's avatar URL, read once in onCreate and used for the avatar added on a
	 * praise tap.
	 */
	String userHeadUrl;
	/**
	 * The avatar added at once on a praise tap. onResponse removes it if the request fails; it is
	 * null when no avatar was added.
	 */
	SimpleDraweeView praiseAvatar;
	/**
	 * Null until the detail loads. It is passed to the big image screen and to
	 * ShareContentFactory.
	 */
	SquareNewstInfo workInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_detial);
		mPageName = "SquareDetialActivity";
		// initViews must run first because the adapter and listener below are set on gv, which it
		// finds.
		initViews();
		adapter = new WorkPicAdapter(this);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(SquareDetialActivity.this,
						SquareBigImageActivity.class);
				// picList and cdnUrl come from the detail response, so the big image screen gets
				// the same list and server the grid uses.
				it.putExtra("workpiclist", picList);
				it.putExtra("title", authorText.getText().toString());
				it.putExtra("position", position);
				it.putExtra("workinfo", workInfo);
				it.putExtra("cdn", cdnUrl);
				startActivity(it);

			}

		});

		// userId must be read before loadWorkDetail, because the loader is built with it.
		appContext = AppUtils.getAppContext(mThis);
		userId = appContext.getUserId();
		userHeadUrl = appContext.getUserFace();

		loadWorkDetail();
		reportOptions = this.getResources().getStringArray(R.array.report_comment);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading the id again here lets clicks after a return from the login screen use the newly
		// logged-in user.
		appContext = AppUtils.getAppContext(mThis);
		userId = appContext.getUserId();
	}

	/**
	 * Builds and runs the detail request. All view filling happens in onResult, so nothing on the
	 * screen shows real data until that callback runs.
	 */
	private void loadWorkDetail() {
		Intent intent = getIntent();
		workId = intent.getIntExtra("id", 0);
		// The list index from the calling screen is kept in the position field.
		position = intent.getIntExtra("position", 0);// 当前点击列表索引
		WorkDetailLoader loader = new WorkDetailLoader(this, userId, workId);
		loader.setPageName(mPageName);
		loader.setCallback(new RequestTask.ResultCallback2() {

			@Override
			public void onResult(Object result, Map<String, Object> extras,
					Map<String, File> files) {
				// A null result leaves the screen as laid out; none of the flags change from their
				// defaults.
				if (result != null) {
					// The result's string form is parsed as JSON into SquareDetialInfo with Gson.
					Gson gs = new Gson();
					SquareDetialInfo info = gs.fromJson(result.toString(),
							new TypeToken<SquareDetialInfo>() {
							}.getType());
					workInfo = info.getWork_info();
					if (workInfo != null) {
						authorText.setText(workInfo.getAuthor());
						headUrl = workInfo.getHead();
						
						String subTime = CartoonHelper.formatTimestamp(workInfo.getTime(), true);
						createTimeText.setText(subTime);
						contentText.setText(workInfo.getContent());
						praiseCountText.setText(workInfo.getPraise() + "");
						// Ownership is decided by comparing the work's user id with the current
						// user. For example, userid 12 and user 12 gives the delete icon; any
						// other user gets the report icon.
						if (workInfo.getUserid() != userId) {
							isOwner = false;
							deleteButton.setImageResource(R.drawable.iv_square_jubao);
						} else {
							isOwner = true;
							deleteButton.setImageResource(R.drawable.iv_delete);
						}
					}
					if (headUrl != null) {
						Uri uri = Uri.parse(headUrl);
						avatar.setImageURI(uri);
					}
					// This CDN base is kept for the adapter, the big image screen and sharing.
					cdnUrl = info.getSrc_server_list().getCdn();
					if (info.getTaged() == 0) {
						isTagged = false;
					} else {
						isTagged = true;
					}
					// The collected value doubles as the collect id. 0 means not collected; any
					// other value, such as 57, marks the work collected and becomes collectId for
					// a later uncollect.
					if (info.getCollected() == 0) {
						collected = false;
						collectButton
								.setImageResource(R.drawable.iv_square_collection_star2);
					} else {
						collected = true;
						collectButton
								.setImageResource(R.drawable.iv_square_colletion_star);
						collectId = info.getCollected();
					}
					tagHit = info.getTaghit();
					picList = info.getWork_pic();
					adapter.setData(picList, cdnUrl);
					adapter.notifyDataSetChanged();
					praiseList = info.getWork_praise();
					if (praiseList != null) {
						// One 60×60 pixel params object with 8 pixel side margins is shared by
						// every praise avatar, and the same size is used for the avatar added on a
						// praise tap.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								60, 60);
						params.setMargins(8, 0, 8, 0);
						for (int i = 0; i < praiseList.size(); i++) {
							SimpleDraweeView piv = new SimpleDraweeView(
									SquareDetialActivity.this);
							RoundingParams roundingParams = RoundingParams
									.asCircle();
							piv.getHierarchy().setRoundingParams(
									roundingParams);
							piv.setLayoutParams(params);
							piv.setImageURI(Uri.parse(praiseList.get(i).getHead()));
							imageContainer.addView(piv);
						}
					}
					// When the user has already praised, the count text is disabled and the filled
					// praise icon is shown.
					if (info.getPraised() == 0) {
						praiseCountText.setEnabled(true);
						praiseButton
								.setBackgroundResource(R.drawable.icon_square_no_praise);
						praised = 0;
					} else {
						praised = 1;
						praiseCountText.setEnabled(false);
						praiseButton
								.setBackgroundResource(R.drawable.icon_square_normal_praise);
					}

					// The add-tag button is disabled once the user has tagged this work;
					// confirmDeleteTag enables it again.
					if(info.getTaged() == 0){
						tagButton.setEnabled(true);
					}else {
						tagButton.setEnabled(false);
					}
					
					// refreshTags reads isOwner and isTagged through updateAddButton, so it must
					// run after those flags are set above.
					tagList = info.getWork_tag();
					refreshTags();
				}

			}

			@Override
			public void onResponse(RequestError logger,
					Map<String, Object> context, Map<String, File> files) {

			}

			@Override
			public void onError(ApiException e, Map<String, Object> context,
					Map<String, File> files) {

			}

			@Override
			public void onFinished() {

			}
		});
		loader.execute();

	}

	ImageView backImage;
	ImageButton collectButton;

	/**
	 * Finds the views and attaches the listeners. It is called before any other method reads these
	 * fields.
	 */
	private void initViews() {
		((RelativeLayout) findViewById(R.id.back_layout)).setOnClickListener(this);

		((TextView) findViewById(R.id.title_txt)).setText(R.string.work_detial);
		collectButton = (ImageButton) findViewById(R.id.ibtn_collection);
		collectButton.setOnClickListener(this);

		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
		commentEdit = (EditText) findViewById(R.id.et_content);
		tagButton = (Button) findViewById(R.id.btn_flag);
		tagButton.setOnClickListener(this);
		praiseButton = (ImageView) findViewById(R.id.iv_zan);
		avatar = (SimpleDraweeView) findViewById(R.id.iv_userimage);
		authorText = (TextView) findViewById(R.id.tv_username);
		createTimeText = (TextView) findViewById(R.id.tv_createtime);
		deleteButton = (ImageButton) findViewById(R.id.ibtn_delete);
		deleteButton.setOnClickListener(this);
		contentText = (TextView) findViewById(R.id.tv_content);
		gv = (FollowListView) findViewById(R.id.gridview);
		((ImageButton) findViewById(R.id.ibtn_share)).setOnClickListener(this);
		praiseCountText = (TextView) findViewById(R.id.tv_zan);
		praiseButton.setOnClickListener(this);
		imageContainer = (LinearLayout) findViewById(R.id.ll_imageview);
		tagFlowLayout = (FlowLayout) findViewById(R.id.flowlayout);
		// The back image closes the screen with its own listener; the back layout does the same
		// through onClick.
		backImage = (ImageView) findViewById(R.id.back_img);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	int position;

	@Override
	public void onClick(View v) {
		// Every branch that sends a request only changes the screen in its onResult callback,
		// apart from the praise branch, which changes it before sending.
		switch (v.getId()) {
		case R.id.ibtn_share:
			shareWork(workInfo);
			break;
		case R.id.back_layout:
			finish();
			break;
		case R.id.ibtn_collection:
			// Skipped without a network.
			if (!appContext.checkNetworkAndTip()) {
				if(userId == 0){
					AppUtils.startActivity(mThis, LoginUI.class);
					return;
				}
				// The flag is flipped once the request succeeds, and the request gets the new state.
				// Collecting sends the work id. Uncollecting sends the collect id returned by the
				// server.
				int cid = 0;
				final boolean collect = !collected;
				if (collected) {
					cid = collectId;
				} else {
					cid = workId;
				}
				CollectWorkRequest request = new CollectWorkRequest(this,
						collect, userId, cid);
				request.setPageName(mPageName);
				request.setCallback(new RequestTask.ResultCallback2() {

					@Override
					public void onResult(Object result,
							Map<String, Object> context, Map<String, File> files) {
						collected = collect;
						// When the response context carries "cid", it replaces collectId. For
						// example, collecting returns cid 42, and a later uncollect sends 42
						// instead of the work id.
						if (context.containsKey("cid")) {
							collectId = Integer.parseInt(context.get("cid").toString());
						}
						
						if (collected) {
							collectButton
									.setImageResource(R.drawable.iv_square_colletion_star);
							Toast.makeText(SquareDetialActivity.this, "已收藏至书架中", Toast.LENGTH_SHORT)
									.show();
						} else {
							collectButton
									.setImageResource(R.drawable.iv_square_collection_star2);
							Toast.makeText(SquareDetialActivity.this, "您已取消收藏", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onResponse(RequestError logger,
							Map<String, Object> context, Map<String, File> files) {
					}

					@Override
					public void onError(ApiException e,
							Map<String, Object> context, Map<String, File> files) {
					}

					@Override
					public void onFinished() {
					}
				});
				request.execute();
			}
			break;
		case R.id.ibtn_delete:
			if(userId == 0){
				//先登录
				AppUtils.startActivity(mThis, LoginUI.class);
				return;
			}
			// Owners are asked to confirm before the work is deleted; other users get the report
			// dialog instead.
			if (isOwner) {
				
				PromptDialog dialog = new PromptDialog(this, true);
				Resources res = getResources();
				dialog.setPromptText(res.getString(R.string.delete));
				dialog.setConfirmText(res.getString(R.string.yes));
				dialog.setCancelText(res.getString(R.string.no));
				dialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
					
					@Override
					public void dismiss(PromptDialog dialog) {
					}
					
					@Override
					public void createDialog(PromptDialog dialog) {
					}
					
					@Override
					public void confirm(final PromptDialog dialog) {
						DeleteWork dw = new DeleteWork(SquareDetialActivity.this, userId, workId);
						dw.setPageName(mPageName);
						dw.setCallback(new RequestTask.ResultCallback2() {
							
							@Override
							public void onResult(Object result, Map<String, Object> context,
									Map<String, File> files) {
								// The dialog is dismissed only after the server confirms. Result
								// code 4 carries the deleted work id, and the work is removed from
								// the newest and hot lists before the screen closes.
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra(delWorkIdKey, workId);
								setResult(4, intent);
								NewestFragment.getInstance("SquareNewest").removeById(workId);
								HotFragment.getInstance("SquareHot").removeByRankId(workId);
								SquareDetialActivity.this.finish();
							}
							
							@Override
							public void onResponse(RequestError logger, Map<String, Object> context,
									Map<String, File> files) {
							}
							
							@Override
							public void onError(ApiException e, Map<String, Object> context,
									Map<String, File> files) {
							}
							
							@Override
							public void onFinished() {
							}
						});
						dw.execute();
					}
					
					@Override
					public void cancel(PromptDialog dialog) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				
				// Choosing a report option sends ReportWork straight away, with no callback set,
				// so the screen does not change.
				PromptSelectTextDialog dialog = new PromptSelectTextDialog(this, -1, reportOptions,
						new PromptSelectTextDialog.OnPromptSelectDialogListener() {
							
							@Override
							public void back() {
							}
							
							@Override
							public void autoChangeSelected(int position) {
								// The position is the index of the chosen label in reportOptions.
								ReportWork reportWork = new ReportWork(SquareDetialActivity.this, userId, workId, position);
								reportWork.setPageName(mPageName);
								reportWork.execute();
							}
						});
				dialog.setTitleTxt(R.string.report_title);
				dialog.show();

			}
			break;
		case R.id.btn_flag:
			if(userId == 0){
				//先登录
				AppUtils.startActivity(mThis, LoginUI.class);
				return;
			}
			// Adding a tag needs a bound phone number; without one the user is sent to
			// RegistPhoneUI with regist_from set to 1.
			boolean isBinding = !appContext.hasMobile();
			if (isBinding) {
				Toast.makeText(this, R.string.test_bind, Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(this, RegistPhoneUI.class);
				intent.putExtra("regist_from", 1);
				AppUtils.startActivity(this, RegistPhoneUI.class, intent);
				return;
			}

			// Empty tag text only shows a toast and sends no request.
			if (commentEdit.getText().toString() == null
					|| "".equals(commentEdit.getText().toString())) {
				Toast.makeText(this, "标签内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// With 10 children the child at index 9 is removed first, because addTagView only
			// inserts while fewer than 10 children exist.
			if (tagFlowLayout.getChildCount() == 10) {
				tagFlowLayout.removeViewAt(9);
			}
			// The keyboard is hidden before the request is sent.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
			final AddTagRequest at = new AddTagRequest(this, userId, workId,
					commentEdit.getText().toString());
			at.setPageName(mPageName);
			at.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object result,
						Map<String, Object> context, Map<String, File> files) {
					// The result string is the new tag's id and must be numeric, since the chip's
					// listeners parse it with Integer.parseInt. The name comes from the response
					// context.
					String tagId = result.toString();
					String tagName = context.get("tag_name").toString();
					// addTagView runs before the input is cleared because it reads its label from
					// commentEdit.
					addTagView(tagId, tagName);
					commentEdit.setText("");
					// On success the input row is hidden and the add button is hidden as well,
					// since the user now has a tag on this work.
					bottomLayout.setVisibility(View.GONE);
					isTagged = true;
					addTagView.findViewById(R.id.ibtn_addflag).setVisibility(
							View.GONE);
				}

				@Override
				public void onResponse(RequestError logger,
						Map<String, Object> context, Map<String, File> files) {

				}

				@Override
				public void onError(ApiException e,
						Map<String, Object> context, Map<String, File> files) {

				}

				@Override
				public void onFinished() {

				}
			});
			at.execute();
			break;
		case R.id.iv_zan:
			if(userId == 0){
				//先登录
				AppUtils.startActivity(mThis, LoginUI.class);
			
				return;
			}
			// The button is disabled at once so repeated taps send no second request. Only a
			// failed request re-enables it on this screen.
			praiseButton.setEnabled(false);
			praiseAvatar = null;
			// The user's avatar is added at once only while fewer than 6 avatars are shown and the
			// work is not yet praised. For example, with 6 avatars the count still updates but no
			// avatar is added.
			if (imageContainer.getChildCount() < 6 && praised == 0) {
				SimpleDraweeView imageView = new SimpleDraweeView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						60, 60);
				params.setMargins(8, 0, 8, 0);
				imageView.setLayoutParams(params);
				RoundingParams roundingParams = RoundingParams.asCircle();
				imageView.getHierarchy().setRoundingParams(roundingParams);
				imageView.setImageURI(Uri.parse(userHeadUrl));
				imageContainer.addView(imageView);
				praiseAvatar = imageView;
			}
			PraiseWork pw = new PraiseWork(this, userId, workId);
			pw.setPageName(mPageName);
			pw.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object result,
						Map<String, Object> context, Map<String, File> files) {
					// The icon is scaled from 1.0 to 1.5 around its centre for 300 ms and then
					// returns to normal size, since fillAfter is false.
					ScaleAnimation anim = new ScaleAnimation(1.0f, 1.5f, 1.0f,
							1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(300);
					anim.setFillAfter(false);
					praiseButton.startAnimation(anim);
					praiseButton
							.setBackgroundResource(R.drawable.icon_square_normal_praise);
					// The count is read back from its own text and incremented. For example, "12"
					// becomes "13".
					praiseCountText
							.setText((Integer.parseInt(praiseCountText.getText()
									.toString()) + 1) + "");
					praiseButton.setEnabled(false);
					praised = 1;
					// The praise change is recorded and result code 5 is set, so the caller
					// receives the work id and praise = 1 when this screen closes.
					praiseChanged = 1;
					NewestFragment.getInstance("FragmentSquareNewest").addPraise(workId);
					returnPraiseResult();

				}

				@Override
				public void onResponse(RequestError logger,
						Map<String, Object> context, Map<String, File> files) {
					praiseButton.setEnabled(true);
					if (praiseAvatar != null) {
						imageContainer.removeView(praiseAvatar);
						praiseAvatar = null;
					}
				}

				@Override
				public void onError(ApiException e,
						Map<String, Object> context, Map<String, File> files) {
				}

				@Override
				public void onFinished() {
				}
			});
			pw.execute();
			break;
		}

	}

	/**
	 * Builds a chip for a tag the user just added. It does nothing once the layout has 10
	 * children, and the new chip goes in front of the add view.
	 */
	private void addTagView(final String tagId, final String tagName) {
		if (tagFlowLayout.getChildCount() < 10) {
			View item = LayoutInflater.from(this).inflate(
					R.layout.item_square_flag, null);

			final TextView flagText = (TextView) item
					.findViewById(R.id.tv_flag);

			LinearLayout layout = (LinearLayout) item
					.findViewById(R.id.ll_flag);
			final TextView countText = (TextView) item
					.findViewById(R.id.tv_praisecount);
			ImageButton deleteTagButton = (ImageButton) item
					.findViewById(R.id.ibtn_flagdel);
			deleteTagButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position passed on is the second-to-last child index, worked out when
					// the button is clicked.
					confirmDeleteTag(tagFlowLayout.getChildCount() - 2,
							tagName,
							Integer.parseInt(tagId));
				}
			});
			flagText.setText(commentEdit.getText().toString());
			// A new tag starts at a count of 0; a successful praise through sendTagPraise sets it
			// to (1).
			countText.setText("(0)");
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (editingTags) {
						confirmDeleteTag(tagFlowLayout.getChildCount() - 2,
								tagName,
								Integer.parseInt(tagId));
						return;
					}
					// A tap praises the tag only while tagHit is 0. tagHit becomes 1 at once,
					// before the request finishes, so a second tap sends nothing.
					if (tagHit == 0) {
						sendTagPraise(flagText, countText, tagId, tagName);
						tagHit = 1;
					}
				}
			});
			// keep the add button as the last child
			if (tagFlowLayout.getChildCount() != 0)
				tagFlowLayout.addView(item, tagFlowLayout.getChildCount() - 1);
			else
				tagFlowLayout.addView(item);
		}
	}

	/**
	 * Sends a praise for one tag; tagId must parse as an int. On success the label is set again
	 * and the count is set to (1), which matches a chip that started at (0).
	 */
	private void sendTagPraise(final TextView flagText,
			final TextView countText, final String tagId, final String tagName) {
		AddTag dk = new AddTag(this, userId, workId, Integer.parseInt(tagId));
		dk.setPageName(mPageName);
		dk.setCallback(new RequestTask.ResultCallback2() {

			@Override
			public void onResult(Object result, Map<String, Object> context,
					Map<String, File> files) {
				flagText.setText(tagName);
				countText.setText("(1)");
			}

			@Override
			public void onResponse(RequestError logger,
					Map<String, Object> context, Map<String, File> files) {
			}

			@Override
			public void onError(ApiException e, Map<String, Object> context,
					Map<String, File> files) {
			}

			@Override
			public void onFinished() {
			}
		});
		dk.execute();
	}

	ArrayList<WorkPic> picList;
	ArrayList<WorkTag> tagList;
	EditText commentEdit;
	FlowLayout tagFlowLayout;
	TextView contentText;
	ImageView praiseButton;
	TextView authorText;
	TextView createTimeText;
	SimpleDraweeView avatar;

	/**
	 * Rebuilds the tag chips from tagList. With no tags, only the add view is added, so the add
	 * button is always there when the list is empty.
	 */
	public void refreshTags() {
		tagFlowLayout.removeChild();
		if (tagList == null || tagList.size() == 0) {
			updateAddButton(true);
		} else {
			for (int i = 0; i < tagList.size(); i++) {
				final View item = LayoutInflater.from(this).inflate(
						R.layout.item_square_flag, null);
				final TextView flagText = (TextView) item
						.findViewById(R.id.tv_flag);
				// The index is captured per item and is the tagList index. Deletion passes the
				// item's current child position to removeViewAt.
				final int index = i;
				LinearLayout layout = (LinearLayout) item
						.findViewById(R.id.ll_flag);
				final TextView countText = (TextView) item
						.findViewById(R.id.tv_praisecount);
				flagText.setText(tagList.get(i).getTag_name());
				// Counts are shown in parentheses. For example, a count of 3 shows as "(3)".
				countText.setText("(" + tagList.get(i).getCount() + ")");
				ImageButton deleteTagButton = (ImageButton) item
						.findViewById(R.id.ibtn_flagdel);
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap on a chip asks for login, asks to delete it in edit mode, or
						// otherwise praises it once while tagHit is 0.
						if(userId == 0){
							//先登录
							AppUtils.startActivity(mThis, LoginUI.class);
						} else if (editingTags) {
							// indexOfChild is looked up at click time, so the position is still
							// right after earlier chips have been removed.
							confirmDeleteTag(tagFlowLayout.indexOfChild(item), tagList.get(index).getTag_name(), tagList.get(index).getId());
						} else if (tagHit == 0) {
							AddTag dk = new AddTag(SquareDetialActivity.this, userId, workId,
									tagList.get(index).getId());
							dk.setPageName(mPageName);
							dk.setCallback(new RequestTask.ResultCallback2() {
								@Override
								public void onResult(Object result,
										Map<String, Object> context,
										Map<String, File> files) {
									// The new count is the loaded count plus one. For example, a
									// tag loaded with 4 shows "(5)".
									int thisCount = tagList.get(index)
											.getCount() + 1;
									flagText.setText(tagList.get(index)
											.getTag_name());
									countText.setText("(" + thisCount + ")");
									tagHit = 1;
								}

								@Override
								public void onResponse(RequestError logger,
										Map<String, Object> context,
										Map<String, File> files) {

								}

								@Override
								public void onError(ApiException e,
										Map<String, Object> context,
										Map<String, File> files) {
								}

								@Override
								public void onFinished() {
								}
							});
							dk.execute();
						}
					}
				});
				deleteTagButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmDeleteTag(tagFlowLayout.indexOfChild(item), tagList.get(index)
								.getTag_name(), tagList.get(index).getId());

					}
				});
				tagFlowLayout.addView(item);
			}
			// The add view is appended only when there are fewer than 9 tags. With 9 or more tags
			// the layout holds chips only.
			if (tagList.size() < 9)
				updateAddButton(false);
		}
	}

	/**
	 * Asks for confirmation and then deletes one tag. The dialog object is reused, but its
	 * listener is replaced on each call, so confirm always uses the latest position, name and id.
	 */
	private void confirmDeleteTag(final int position, final String tagName,
			final int tagId) {
		if (deleteTagDialog == null) {
			deleteTagDialog = new PromptDialog(this, true);
		}
		Resources res = getResources();
		deleteTagDialog.setPromptText("是否删除" + tagName + "标签?");
		deleteTagDialog.setConfirmText(res.getString(R.string.yes));
		deleteTagDialog.setCancelText(res.getString(R.string.no));
		deleteTagDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

			@Override
			public void dismiss(PromptDialog arg0) {
			}

			@Override
			public void createDialog(PromptDialog arg0) {
			}

			@Override
			public void confirm(final PromptDialog dialog) {
				DeleteTag dt = new DeleteTag(SquareDetialActivity.this, userId,
						tagId);
				dt.setPageName(mPageName);
				dt.setCallback(new RequestTask.ResultCallback2() {
					@Override
					public void onResult(Object result,
							Map<String, Object> context, Map<String, File> files) {
						dialog.dismiss();
						// Once the server confirms, the chip at the given position is removed and
						// the user may tag again: the add button shows, the tag button is enabled
						// and isTagged and tagHit are reset.
						tagFlowLayout.removeViewAt(position);
						addTagView.findViewById(R.id.ibtn_addflag)
								.setVisibility(View.VISIBLE);
						isTagged = false;
						tagButton.setEnabled(true);
						tagHit = 0;
					}

					@Override
					public void onResponse(RequestError logger,
							Map<String, Object> context, Map<String, File> files) {
					}

					@Override
					public void onError(ApiException e,
							Map<String, Object> context, Map<String, File> files) {
					}

					@Override
					public void onFinished() {
					}
				});
				dt.execute();

			}

			@Override
			public void cancel(PromptDialog dialog) {
				dialog.dismiss();
			}
		});
		deleteTagDialog.show();
	}

	/**
	 * Tag edit mode, switched by the add view's delete button. While it is true, chip taps ask to
	 * delete instead of praising.
	 */
	boolean editingTags = false;

	/**
	 * Sets up the add view and appends it as the last child. It is inflated only once, but its
	 * listeners and visibility are set again on every call.
	 */
	private void updateAddButton(boolean one) {
		if (addTagView == null) {
			addTagView = LayoutInflater.from(this).inflate(
					R.layout.item_square_add, null);
		}
		ImageButton addButton = (ImageButton) addTagView
				.findViewById(R.id.ibtn_addflag);
		ImageButton deleteButton = (ImageButton) addTagView
				.findViewById(R.id.ibtn_delflag);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The add button shows or hides the tag input row.
				if (bottomLayout.getVisibility() == View.GONE) {
					bottomLayout.setVisibility(View.VISIBLE);
				} else {
					bottomLayout.setVisibility(View.GONE);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editingTags) {
					editingTags = false;
					// The loops stop one short of the child count so the add view, the last child,
					// is skipped; each chip's delete button is hidden or shown to match the new
					// mode.
					for (int j = 0; j < tagFlowLayout.getChildCount() - 1; j++) {
						View itemView = tagFlowLayout.getChildAt(j);
						ImageButton delButton = (ImageButton) itemView
								.findViewById(R.id.ibtn_flagdel);
						delButton.setVisibility(View.GONE);
					}
				} else {
					editingTags = true;
					for (int i = 0; i < tagFlowLayout.getChildCount() - 1; i++) {
						View itemView = tagFlowLayout.getChildAt(i);
						ImageButton delButton = (ImageButton) itemView
								.findViewById(R.id.ibtn_flagdel);
						delButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		boolean visible = true;
		boolean addVisible = true;
		// The delete-tags button is hidden for anyone but the owner, and the add button is hidden
		// once the user has tagged the work.
		if (isOwner) {
			visible = true;
		} else {
			visible = false;
		}

		if (isTagged) {
			addVisible = false;
		} else {
			addVisible = true;
		}
		if (!visible) {
			deleteButton.setVisibility(View.GONE);
		}
		if (!addVisible) {
			addButton.setVisibility(View.GONE);
		}
		tagFlowLayout.addView(addTagView);
	}

	/**
	 * The share content is rebuilt from the current work on every call, but the dialog and its
	 * listener are created only on the first share.
	 */
	private void shareWork(SquareNewstInfo entity) {
		ShareContent sc = ShareContentFactory.create(entity,this, cdnUrl);
		if (shareDialog == null) {
			shareDialog = new ShareDialog(this, new ShareAction(this));
			shareDialog.setOnShareListener(new UMShareListener() {
				@Override
				public void onStart(SHARE_MEDIA platform) {
				}

				@Override
				public void onResult(SHARE_MEDIA platform) {
					AppUtils.showToast(SquareDetialActivity.this, "分享成功");
				}

				@Override
				public void onError(SHARE_MEDIA platform, Throwable t) {
					AppUtils.showToast(SquareDetialActivity.this, "分享失败");

				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
					AppUtils.showToast(SquareDetialActivity.this, "取消分享");
				}
			});
		}
		shareDialog.setUmengContent(sc);
		shareDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed on to UMShareAPI so the share SDK can report the outcome of a share
		// it started to the listener above.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; any result set earlier with setResult goes to the caller.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets result code 5 with the work id under delWorkIdKey and the praise flag. After a
	 * successful praise that flag is 1.
	 */
	public void returnPraiseResult() {
		Intent intent = new Intent();
		intent.putExtra(delWorkIdKey, workId);
		intent.putExtra("praise", praiseChanged);
		setResult(5, intent);
	}
}
