/*
 * Builds a profile screen from an inflated layout, sizes its header and works row from the screen
 * width, and wires click handlers that open other activities, most of them sending the user to
 * login when no one is logged in. K() refreshes the screen: refreshUserInfo queues HTTP requests
 * on requestDispatcher, and their parseResponse callbacks write counts, score, coins, sign-in
 * state, level and the message red point straight into views. A sign-in tap goes through ApiLoader
 * and then reloads the score. The load methods read requestDispatcher from onCreateView,
 * appContext from initListeners and activity from onAttach, so those must run first.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.constant.LockType;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.AttrKeys;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.model.UserInfo;
import cn.qualelor.cartoon.loader.ApiLoader;
import cn.qualelor.cartoon.qcbean.EveryDayTaskInfo;
import cn.qualelor.cartoon.qcbean.MIneLevel;
import cn.qualelor.cartoon.ui.fragment.BaseFragment;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FragmentMineNew extends BaseFragment {
	/**
	 * Set only by refreshUserInfo from isUserInfoReady, so it reflects the last refresh rather
	 * than the live login state.
	 */
	protected boolean loggedIn;// 用户是否已登录
	/**
	 * Passed to setUiName in a(), sent as the "ui" value in count, score and sign-in requests, and
	 * used as the ApiLoader request tag.
	 */
	protected String tag = "FragmentMineNew";// 保存用户使用哪个页面发起的请求
	// 用户相关
	protected View loggedLayout;// 用户已登陆状态
	protected View unloginLayout;// 用户未登录状态
	protected Button loginBtnLg;// 登录按钮
	protected Button loginBtnMobile;// 手机号注册按钮
	protected ImageView bindMobileArrow;// 绑定手机的箭头
	private ImageButton settingBtn;// 设置页面跳转按钮
	/**
	 * Filled in onCreateView with three TextViews keyed by AttrKeys.getTypeKey for types 0, 2 and
	 * 1; nothing in this class reads it afterwards.
	 */
	protected Map<String, TextView> integrationTxts = new HashMap<String, TextView>();// 积分文本
	SimpleDraweeView mineBg;// 背景
	/**
	 * Position in bgResIds; advanced modulo its length on each tap of mineBg and set back to 0 by
	 * resetBackground.
	 */
	private int bgIndex = 0;
	/**
	 * Seven drawables; the mine_toast string array is indexed with the same position, so it needs
	 * at least seven entries.
	 */
	private int[] bgResIds = new int[] { R.drawable.mine_bg_1, R.drawable.mine_bg_2, R.drawable.mine_bg_3,
			R.drawable.mine_bg_4, R.drawable.mine_bg_5, R.drawable.mine_bg_6, R.drawable.mine_bg_7 };
	private ImageView messageRedPoint;// 消息提醒

	private LinearLayout myAttentionLayout;// 我的关注
	private LinearLayout taskLayout;// 任务
	private TextView mineTitle;// 我的标题
	private SimpleDraweeView mineImg;// 头像
	private String avatarUrl;// 头像url
	private TextView jifenTxt;// 积分数
	private TextView chongbiTxt;// 充币
	private TextView workNumTxt;// 作品
	private TextView concernTxt;// 粉丝
	private TextView concernedNumTxt;// 关注
	private RelativeLayout signLayout;// 签到布局
	private DisplayMetrics displayMetrics;
	private Display display;
	// 显示等级
	private ImageView levelImg;
	/**
	 * Created in onCreateView; every load method queues its request here, so none can run before
	 * the view is created.
	 */
	private RequestQueue requestDispatcher;
	private View mineInfo;
	private LinearLayout fansLayout;
	/**
	 * Assigned partway through initListeners; the sign-in handler and all load methods dereference
	 * it, so they depend on initListeners having run.
	 */
	private AppContext appContext;
	/**
	 * Kept from onAttach; refreshUserInfo and the not-logged-in branch of the sign-in tap use it
	 * instead of getActivity().
	 */
	private Activity activity;
	/**
	 * Unread counts for the five message endpoints, written by loadRedPoint; they keep their last
	 * value between responses, so the red point reflects all five together.
	 */
	private int newCount1 = 0;
	private int newCount2 = 0;
	private int newCount3 = 0;
	private int newCount4 = 0;
	private int newCount5 = 0;
	private View accountCenterLayout;
	private LinearLayout squareBookShelfLayout;

	@Override
	public void a(@Nullable Bundle savedInstanceState) {
		// After the superclass step, registers tag as this screen's UI name.
		super.a(savedInstanceState);
		setUiName(tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentmine_new, container, false);
		// Screen metrics are taken once here and drive the two layout heights below.
		display = AppUtils.getDisplay(getActivity());
		displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		requestDispatcher = new RequestQueue(getActivity());
		messageRedPoint = (ImageView) view.findViewById(R.id.message_red_point);
		settingBtn = (ImageButton) view.findViewById(R.id.ibtn_setting);
		mineInfo = view.findViewById(R.id.mine_info);
		mineBg = (SimpleDraweeView) (view.findViewById(R.id.mine_bg));
		mineImg = (SimpleDraweeView) view.findViewById(R.id.mine_img);
		levelImg = (ImageView) view.findViewById(R.id.level_img);
		mineTitle = (TextView) view.findViewById(R.id.mine_title);
		loggedLayout = view.findViewById(R.id.logined_layout);
		unloginLayout = view.findViewById(R.id.ll_unlogin);
		loginBtnLg = (Button) view.findViewById(R.id.login_btn_lg);
		loginBtnMobile = (Button) view.findViewById(R.id.login_btn_mobile);
		bindMobileArrow = (ImageView) view.findViewById(R.id.bind_mobile_arrow);
		signLayout = (RelativeLayout) view.findViewById(R.id.sign_layout);
		// Keys 0, 2 and 1 map to the "one", "tow" and "three" views in that order, not in key
		// order.
		integrationTxts.put(AttrKeys.getTypeKey(0), (TextView) view.findViewById(R.id.integrtionTxtone));
		integrationTxts.put(AttrKeys.getTypeKey(2), (TextView) view.findViewById(R.id.integrtionTxttow));
		integrationTxts.put(AttrKeys.getTypeKey(1), (TextView) view.findViewById(R.id.integrtionTxtthree));
		myAttentionLayout = (LinearLayout) view.findViewById(R.id.myattention);
		taskLayout = (LinearLayout) view.findViewById(R.id.task_layout);
		accountCenterLayout = view.findViewById(R.id.ll_account_center);
		fansLayout = (LinearLayout) view.findViewById(R.id.fans_layout);
		workNumTxt = (TextView) view.findViewById(R.id.work_num_txt);
		concernedNumTxt = (TextView) view.findViewById(R.id.concerned_num_txt);
		concernTxt = (TextView) view.findViewById(R.id.concern_txt);
		jifenTxt = (TextView) view.findViewById(R.id.jifen_txt);
		chongbiTxt = (TextView) view.findViewById(R.id.chongbi_txt);
		LinearLayout work = (LinearLayout) view.findViewById(R.id.w_layout);
		ViewGroup.LayoutParams layoutParams = mineInfo.getLayoutParams();
		// Header height is width / 1.67, truncated: a 1080-pixel-wide screen gives 646.7, so 646
		// pixels.
		layoutParams.height = (int) (displayMetrics.widthPixels / 1.67);
		mineInfo.setLayoutParams(layoutParams);
		LinearLayout.LayoutParams ps = (LinearLayout.LayoutParams) work.getLayoutParams();
		// Works row height is width / 3.50: 1080 / 3.50 = 308.57, truncated to 308.
		ps.height = (int) (displayMetrics.widthPixels / 3.50);
		work.setLayoutParams(ps);
		// Must come after every findViewById above, because the handlers and refreshSignLayout use
		// those fields and initListeners also assigns appContext.
		initListeners(view);
		return view;
	}

	public void initListeners(View view) {
		// Runs before the appContext field is assigned further down, which is why
		// refreshSignLayout fetches the context itself.
		refreshSignLayout();
		// 粉丝
		fansLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				AppContext appContext = AppUtils.getAppContext(activity);
				if (appContext.isLogin()) {
					AppUtils.startActivity(getActivity(), FansListActivity.class);

				} else {
					AppUtils.startActivity(activity, LoginUI.class);
				}
			}
		});
		// 进入任务界面
		taskLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TaskActivity.class);
				// Started for a result with LockType.TASK as the request code; onActivityResult
				// here only forwards to the superclass.
				startActivityForResult(intent, LockType.TASK);
			}
		});
		// 我的关注
		myAttentionLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isLoginned = AppUtils.getAppContext(getActivity()).isLogin();
				if (isLoginned) {
					AppUtils.startActivity(getActivity(), SquareMyFoucusActivity.class);

				} else {
					goToLogin();
				}
			}
		});

		// 粉丝
		fansLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isLoginned = AppUtils.getAppContext(getActivity()).isLogin();
				if (isLoginned) {
					AppUtils.startActivity(getActivity(), FansListActivity.class);

				} else {
					goToLogin();
				}
			}
		});

		// 设置
		settingBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.startActivity(getActivity(), SoftwareSettingsActivity.class);
			}
		});
		// 个人头像图片
		mineImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				AppContext appContext = AppUtils.getAppContext(activity);
				if (appContext.isLogin()) {
					AppUtils.startActivity(getActivity(), AccountSettingNewActivity.class);

				} else {
					AppUtils.startActivity(activity, LoginUI.class);
				}
			}
		});
		// 登录按钮登录
		loginBtnLg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getActivity();
				if (!AppUtils.getAppContext(context).isLogin()) {
					goToLogin();
				}
			}
		});
		// 注册/登录
		loginBtnMobile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				boolean isLogin = AppUtils.getAppContext(activity).isLogin();
				if (!isLogin) {
					AppUtils.startActivity(activity, RegistPhoneUI.class);
				}
			}
		});
		// 作品管理入口
		LinearLayout worktaskLayout = (LinearLayout) view.findViewById(R.id.mywork_linlay);
		worktaskLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				AppContext appContext = AppUtils.getAppContext(activity);
				if (appContext.isLogin()) {
					AppUtils.startActivity(getActivity(), MyWorksActivity.class, false);
				} else {
					goToLogin();
				}
			}
		});
		// push消息
		ImageView msgImg = (ImageView) view.findViewById(R.id.message_img);
		LinearLayout messageLinLay = (LinearLayout) view.findViewById(R.id.message_linlay);
		messageLinLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				AppContext appContext = AppUtils.getAppContext(activity);
				if (appContext.isLogin()) {
					AppUtils.startActivity(getActivity(), MessageCenterActivity.class, false);
				} else {
					goToLogin();
				}
			}
		});
		// From here on the sign-in handler and the load methods read this field instead of looking
		// the context up.
		appContext = AppUtils.getAppContext(getActivity());
		signLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 签到
				if (appContext.isLogin()) {
					// Sign-in tap: signs the three parameters with SignUtils and hands the user
					// id, type 0 and signature to an ApiLoader.
					final int userId = appContext.getUserId();
					int signType = 0;
					final Map<String, Object> urlParams = new HashMap<>();
					urlParams.put("ui_id", signType);
					urlParams.put("ui", tag);
					urlParams.put("userid", userId);
					String sign = SignUtils.getSign(urlParams);
					// 调用签到api
					ApiLoader apiSign = new ApiLoader(getActivity(), userId, signType, sign, 0);
					apiSign.setCallback(new ApiRequest.ApiCallback() {
						@Override
						public void onSuccess(Object data, Map<String, Object> params,
								Map<String, java.io.File> files) {
							// Only a non-null ScoreInfo changes state: the stored sign time makes
							// isSignedToday true, the score info is saved, the user is refreshed,
							// the sign entry is hidden and the score is reloaded with type 1.
							ScoreInfo scoreInfo = (ScoreInfo) data;
							if (scoreInfo != null) {
								appContext.getAttrKeys().setSignTime(scoreInfo.getSignTime());
								AppUtils.saveScoreInfo(scoreInfo, getActivity());
								appContext.setLevelId(scoreInfo.getScore());
								appContext.refreshUser();
								signLayout.setVisibility(View.GONE);
								loadScore(1);
							}
						}

						// Error and finish callbacks are empty, so after a failed sign-in the
						// entry stays visible and can be tapped again.
						@Override
						public void onApiError(ApiError error, Map<String, Object> params,
								Map<String, java.io.File> files) {
						}

						@Override
						public void onRequestError(RequestError error, Map<String, Object> params,
								Map<String, java.io.File> files) {
						}

						@Override
						public void onFinish() {
						}
					});
					apiSign.setTag(tag);
					apiSign.execute();
				} else {
					// Uses the activity field kept from onAttach rather than getActivity().
					AppUtils.startActivity(activity, LoginUI.class);
				}
			}
		});

		mineBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// bg
				bgIndex++;
				// Cycles through the seven images: with bgIndex 6 the increment gives 7, and 7 % 7
				// = 0 returns to the first drawable.
				bgIndex = bgIndex % bgResIds.length;

				Uri uri = Uri.parse("res://" + getActivity().getPackageName() + "/" + bgResIds[bgIndex]);
				mineBg.setImageURI(uri);

				String[] toasts = getResources().getStringArray(R.array.mine_toast);
				// The toast text comes from the same index as the image just shown.
				AppUtils.showToast(getActivity(), toasts[bgIndex]);

			}
		});

		accountCenterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes whatever chongbiTxt shows right now, which is the last loadScore result
				// or the layout's initial text if none has arrived.
				String mybalance = chongbiTxt.getText().toString();
				startActivity(new Intent(getActivity(), PayActivity.class).putExtra("mybalance", mybalance));
			}
		});
		squareBookShelfLayout = (LinearLayout) view.findViewById(R.id.ll_square_book_shelf);
		squareBookShelfLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.startActivity(getActivity(), SquareBookShelfActivity.class);
			}
		});
	}

	/**
	 * Opens login with request code 4; onActivityResult here only forwards to the superclass.
	 */
	public void goToLogin() {
		Intent intent = new Intent(getActivity(), LoginUI.class);
		startActivityForResult(intent, 4);
	}

	@Override
	public void K() {
		// After the superclass step, reloads user data and then the background; resetBackground
		// calls refreshAvatar again with the avatarUrl just set.
		super.K();
		refreshUserInfo();
		resetBackground();// 刷新背景
	}

	@Override
	public void M() {
		super.M();
	}

	@Override
	public View getContentView() {
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	public void resetBackground() {
		// Changes mineInfo's background, while taps change mineBg's image, so this resets the
		// index (the next tap shows the second image) without undoing the image on mineBg.
		bgIndex = 0;
		mineInfo.setBackgroundResource(bgResIds[bgIndex]);
		refreshAvatar();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * 设置是否显示消息提示红点
	 *
	 * @param isVisible true 为显示 false 为隐藏
	 */
	public void setRedPointVisible(boolean isVisible) {
		// The null check lets this run before onCreateView has assigned messageRedPoint.
		if (messageRedPoint != null) {
			if (isVisible) {
				messageRedPoint.setVisibility(View.VISIBLE);
			} else {
				messageRedPoint.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The branch depends on isUserInfoReady, not isLogin. When ready it queues five red-point
	 * requests, three counts, sign-in status, level and score type 2, then fills nickname and
	 * avatar at once; the counters update later as responses arrive. Otherwise it zeroes the
	 * counts and shows the default title, avatar and empty level image.
	 */
	public void refreshUserInfo() {
		Activity activity = this.activity;
		AppContext appContext = AppUtils.getAppContext(activity);
		final boolean logined = appContext.isUserInfoReady();
		appContext.getUserInfo();
		if (logined) {
			// 判断消息有无红点
			loadRedPoint(ApiUrls2.NEW_NUM_URL_1);
			loadRedPoint(ApiUrls.NEW_NUM_URL_2);
			loadRedPoint(ApiUrls2.NEW_NUM_URL_3);
			loadRedPoint(ApiUrls2.NEW_NUM_URL_4);
			loadRedPoint(ApiUrls.NEW_NUM_URL_5);

			// 获得作品、关注、粉丝数量，签到
			loadCount(0);
			loadCount(1);
			loadCount(2);
			loadSignStatus();
			loadLevel();// 加载等级数据
			loadScore(2);// 加载分数
			UserInfo userInfo = appContext.getUserInfo();
			mineTitle.setText(userInfo.getNickname());// 个人标题
			avatarUrl = userInfo.getAvatarUrl();// 头像

			refreshAvatar();

			loggedIn = true;
			// 已登录布局
			loggedLayout.setVisibility(View.VISIBLE);
			unloginLayout.setVisibility(View.GONE);

		} else {
			workNumTxt.setText("0");
			concernedNumTxt.setText("0");
			concernTxt.setText("0");
			mineTitle.setText(R.string.nologintxt);
			loggedIn = false;
			// 默认未登录头像
			mineImg.setImageResource(R.drawable.icon_mine_avatar);// 默认头像
			// 未登录布局
			loggedLayout.setVisibility(View.GONE);
			unloginLayout.setVisibility(View.VISIBLE);
			levelImg.setImageResource(0);
			// An empty avatarUrl makes refreshAvatar skip, so the default avatar set above
			// survives later calls to resetBackground.
			avatarUrl = "";
		}
	}

	public void refreshAvatar() {
		// A null or empty URL leaves whatever image mineImg already shows.
		if (!TextUtils.isEmpty(avatarUrl)) {
			Uri uri = Uri.parse(avatarUrl);

			mineImg.setImageURI(uri);
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The sign entry shows only when someone is logged in and isSignedToday is false; in every
	 * other case it is hidden.
	 */
	public void refreshSignLayout() {
		AppContext app = AppUtils.getAppContext(getActivity());
		if (app.isLogin()) {
			// 登陆了
			if (!isSignedToday(app)) {
				// 没有签到
				signLayout.setVisibility(View.VISIBLE);
			} else {
				signLayout.setVisibility(View.GONE);
			}
		} else {
			// 没有登陆
			signLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 返回是否今天签到了
	 */
	private boolean isSignedToday(AppContext app) {
		AttrKeys keys = app.getAttrKeys();
		long lastSignTime = keys.getSignTime();
		long currentTime = System.currentTimeMillis();
		// The stored sign time is multiplied by 1000 before being compared with currentTimeMillis,
		// so it is kept in seconds; StringUtils.isSameDay makes the day comparison.
		return StringUtils.isSameDay(lastSignTime * 1000, currentTime);
	}

	public static int dpToPx(Context context, float dpi) {
		// Adding 0.5 before truncating rounds to the nearest pixel: density 2.0 and 10 dp give
		// 20.5, stored as 20; density 1.5 and 3 dp give 4.5 + 0.5 = 5.0, stored as 5.
		float density = context.getResources().getDisplayMetrics().density;
		int value = (int) (dpi * density + 0.5F);
		return value;
	}

	/**
	 * 加载作品、粉丝、关注的数量
	 *
	 * @param type 0.作品数量 1.粉丝数量 2.关注数量
	 */
	public void loadCount(final int type) {
		// Nothing is queued when no one is logged in, so the userid fallback to 0 below never
		// applies inside this branch.
		if (appContext.isLogin()) {
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("userid", appContext.isLogin() ? appContext.getUserId() : 0);
			params.put("type", type);
			params.put("ui", tag);
			params.put("ui_id", 0);
			RequestBuilder rb = new RequestBuilder(getActivity());
			rb.setPost(false);
			rb.setUrl(ApiUrls2.COUNT_URL);
			rb.setParams(params);
			// Only parseResponse does any work; the other callbacks are empty, so a failed request
			// leaves the previous count on screen.
			RequestCallback jsonResponseHandler = new RequestCallback() {

				@Override
				public void onStart(com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onSuccess(Object result, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onFailure(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onError(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onFinish(boolean cancelled, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				protected HttpResponse parseResponse(String content, HttpResponse response) throws Exception {
					JSONObject jo = new JSONObject(content);
					// The outer "data" value is read as a string and parsed again as an object;
					// getString throws if the key is absent, which ends parseResponse with that
					// exception.
					String data = jo.getString("data");
					JSONObject jsonObject = new JSONObject(data);
					// A response without "type" counts as 0. For example, type 2 with count 15
					// sets concernedNumTxt to "15" whatever type was requested, and a missing
					// count writes "0".
					int dataType = 0;
					if (jsonObject.has("type")) {
						dataType = jsonObject.getInt("type");
					}

					if (jsonObject.has("data")) {
						JSONObject dataObject = jsonObject.getJSONObject("data");
						int dataCount = 0;
						if (dataObject.has("count")) {
							dataCount = dataObject.getInt("count");
						}
						if (dataType == 0) {// 作品数量
							workNumTxt.setText(dataCount + "");
						} else if (dataType == 2) {// 关注数量
							concernedNumTxt.setText(dataCount + "");
						} else if (dataType == 1) {// 粉丝数量
							concernTxt.setText(dataCount + "");
						}
					}
					return null;
				}
			};
			requestDispatcher.add(rb, jsonResponseHandler);
		}
	}

	/**
	 * 加载积分、充币
	 *
	 * @param type 请求类型
	 */
	public void loadScore(final int type) {
		// Called with type 2 from refreshUserInfo and type 1 after a successful sign-in; the type
		// is only forwarded as a request parameter.
		if (appContext.isLogin()) {
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("userid", appContext.isLogin() ? appContext.getUserId() : 0);
			params.put("type", type);
			params.put("ui", tag);
			params.put("ui_id", 0);

			RequestBuilder rb = new RequestBuilder(getActivity());
			rb.setPost(false);
			rb.setUrl(ApiUrls2.SCORE_URL);
			rb.setParams(params);
			RequestCallback jsonResponseHandler = new RequestCallback() {

				@Override
				public void onStart(com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onSuccess(Object result, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onFailure(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onError(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onFinish(boolean cancelled, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				protected HttpResponse parseResponse(String content, HttpResponse response) throws Exception {
					JSONObject jo = new JSONObject(content);
					String data = jo.getString("data");
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.has("type")) {
						// The type is read and discarded; it does not choose which views are
						// updated.
						jsonObject.getInt("type");
					}

					if (jsonObject.has("data")) {
						JSONObject dataObject = jsonObject.getJSONObject("data");
						// total_score and coin are handled independently, so a response carrying
						// only one of them leaves the other view unchanged.
						if (dataObject.has("total_score")) {
							int dataCount = dataObject.getInt("total_score");
							jifenTxt.setText(dataCount + "");
						}
						if (dataObject.has("coin")) {
							int dataCount = dataObject.getInt("coin");
							chongbiTxt.setText(dataCount + "");
						}
					}
					return null;
				}
			};
			requestDispatcher.add(rb, jsonResponseHandler);
		}
	}

	/**
	 * 加载签到状态
	 */
	public void loadSignStatus() {
		// Without a login the sign entry is made visible here, unlike refreshSignLayout, which
		// hides it in that case.
		if (!appContext.isLogin()) {
			signLayout.setVisibility(View.VISIBLE);
		} else {
			final int userId = appContext.getUserId();
			int signType = 0;
			Map<String, Object> urlParams = new HashMap<>();
			urlParams.put("ui_id", 0);
			urlParams.put("ui", signType);
			urlParams.put("userid", userId);
			String sign = SignUtils.getSign(urlParams);
			// The signature is computed over the three parameters first and then added to the same
			// map, so it is sent with them but not signed over itself.
			urlParams.put("sign", sign);
			// 查询签到状态
			RequestBuilder rb = new RequestBuilder(getActivity());
			rb.setPost(false);
			rb.setUrl(ApiUrls2.TASK_STATUS_URL);
			rb.setParams(urlParams);
			RequestCallback jsonResponseHandler = new RequestCallback() {

				@Override
				public void onStart(com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onSuccess(Object result, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onFailure(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onError(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				public void onFinish(boolean cancelled, com.netlib.http.core.RequestError requestInfo) {

				}

				@Override
				protected HttpResponse parseResponse(String content, HttpResponse response) throws Exception {
					// The task list sits two "data" levels deep; the inner value is a JSON array
					// that Gson turns into EveryDayTaskInfo objects.
					JSONObject jo = new JSONObject(content);
					String s = "";
					if (jo.has("data")) {
						s = jo.getString("data");
					}
					// 第二层
					JSONObject jo2 = new JSONObject(s);
					String s2 = "";
					if (jo2.has("data")) {
						s2 = jo2.getString("data");
					}
					Gson gson = new Gson();
					List<EveryDayTaskInfo> list = gson.fromJson(s2, new TypeToken<List<EveryDayTaskInfo>>() {
					}.getType());
					if (list != null && list.size() != 0) {
						// Only entries with id 1 count: status 1 hides the sign entry and any
						// other status shows it; with several such entries the last one wins, and
						// with none the visibility is left alone.
						for (EveryDayTaskInfo everyDayTaskInfo : list) {
							if (everyDayTaskInfo.getId() == 1) {
								if (everyDayTaskInfo.getStatus() == 1) {
									signLayout.setVisibility(View.GONE);
								} else {
									signLayout.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					return response;
				}
			};
			requestDispatcher.add(rb, jsonResponseHandler);
		}
	}

	private void loadRedPoint(final String url) {
		// Unlike the other loaders, parameters are set one by one with putParam and no signature
		// is added.
		RequestBuilder rb = new RequestBuilder(getActivity());
		rb.setUrl(url);
		rb.putParam("ui", 0);
		rb.putParam("ui_id", 0);
		rb.putParam("userid", appContext.isLogin() ? appContext.getUserId() : 0);
		RequestCallback jsonResponseHandler = new RequestCallback() {
			@Override
			public void onSuccess(Object result, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onStart(com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onFailure(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onError(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onFinish(boolean cancelled, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			protected HttpResponse parseResponse(String content, HttpResponse response) throws Exception {
				if (!StringUtils.isEmpty(content)) {
					JSONObject jo = new JSONObject(content);
					if (jo.has("data")) {
						JSONObject infoJO = jo.getJSONObject("data");
						// org.json's isNull is true both for a missing key and for JSON null, so
						// either one gives a count of 0.
						int infoNew_num = infoJO.isNull("new_num") ? 0 : infoJO.getInt("new_num");
						// The URL is matched by equals against the five constants; any other URL
						// updates no counter but still re-evaluates the red point.
						if (url.equals(ApiUrls2.NEW_NUM_URL_1)) {
							newCount1 = infoNew_num;
						} else if (url.equals(ApiUrls.NEW_NUM_URL_2)) {
							newCount2 = infoNew_num;
						} else if (url.equals(ApiUrls2.NEW_NUM_URL_3)) {
							newCount3 = infoNew_num;
						} else if (url.equals(ApiUrls2.NEW_NUM_URL_4)) {
							newCount4 = infoNew_num;
						} else if (url.equals(ApiUrls.NEW_NUM_URL_5)) {
							newCount5 = infoNew_num;
						}
						// 判断消息中心有无红点
						if (newCount1 > 0 || newCount2 > 0 || newCount3 > 0 || newCount4 > 0 || newCount5 > 0) {
							setRedPointVisible(true);
						} else {
							setRedPointVisible(false);
						}
					}
				}
				return null;
			}
		};
		requestDispatcher.add(rb, jsonResponseHandler);
	}

	public void loadLevel() {
		// Runs without a login check; here it is called only from the ready branch of
		// refreshUserInfo.
		final int userId = appContext.getUserId();
		int signType = 0;
		Map<String, Object> urlParams = new HashMap<>();
		urlParams.put("ui_id", 0);
		urlParams.put("ui", signType);
		urlParams.put("userid", userId);
		String sign = SignUtils.getSign(urlParams);
		urlParams.put("sign", sign);
		// 查询等级
		RequestBuilder rb = new RequestBuilder(getActivity());
		rb.setPost(false);
		rb.setUrl(ApiUrls2.LEVEL_URL);
		rb.setParams(urlParams);
		RequestCallback jsonResponseHandler = new RequestCallback() {

			@Override
			public void onStart(com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onSuccess(Object result, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onFailure(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onError(HttpResponse response, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			public void onFinish(boolean cancelled, com.netlib.http.core.RequestError requestInfo) {

			}

			@Override
			protected HttpResponse parseResponse(String content, HttpResponse response) throws Exception {
				JSONObject jo = new JSONObject(content);
				String s = "";
				if (jo.has("data")) {
					s = jo.getString("data");
				}
				// 第二层
				JSONObject jo2 = new JSONObject(s);
				String s2 = "";
				if (jo2.has("data")) {
					s2 = jo2.getString("data");
				}
				Gson gson = new Gson();
				List<MIneLevel> list = gson.fromJson(s2, new TypeToken<List<MIneLevel>>() {
				}.getType());
				if (list != null && list.size() != 0) {
					// Only the first list entry is used; its exp_lv_id chooses the level image and
					// is stored on appContext as the level id.
					MIneLevel level = list.get(0);
					// 设置等级图片
					levelImg.setImageResource(level.getVIP(level.getExp_lv_id()));
					appContext.setLevelId(level.getExp_lv_id());
				}
				return response;
			}
		};
		requestDispatcher.add(rb, jsonResponseHandler);
	}

}
