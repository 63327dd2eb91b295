/*
 * Shows and edits the signed-in user's account screen: avatar, nickname, login account, phone
 * binding, area and label icons. On each resume, and when an attribute picker started with request
 * code 4 returns, refreshData fires one sex-label request and three label-list requests. Each
 * successful request writes a label string into the shared AppContext and then redraws the whole
 * screen from AppContext through refreshAccountInfo. Click listeners open the nickname, password,
 * binding, area and attribute-picker screens, and the platformUnbound and phoneUnbound flags set
 * during a redraw decide which binding screen opens. Call order matters: views and listeners are
 * wired in onCreate, appContext is fetched in onStart, and refreshData in onResume needs both.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppException;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.LabelListRequest;
import cn.qualelor.cartoon.api.LoginUtils;
import cn.qualelor.cartoon.app.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.common.LabelItem;
import cn.qualelor.cartoon.common.ResultInfo;
import cn.qualelor.cartoon.helper.AvatarHelper;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.SexInfo;
import cn.qualelor.cartoon.qcbean.SexInfoObj;
import cn.qualelor.cartoon.widget.ConfirmDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSettingNewActivity extends BaseActivity {

	/**
	 * Shows the area text built in refreshAccountInfo, such as "province city", or an empty string
	 * when no province is stored.
	 */
	private TextView zoneTxt;
	
	private View backLayout;

	private TextView titleTxt;

	private View headerLayout;

	private SimpleDraweeView headerImg;

	private View nicknameSettings;

	private TextView nicknameTxt;

	private LinearLayout sexLayout;

	private ImageView sexImg;

	/**
	 * Shows the login account in black, or the login_platform_set prompt in red when the account
	 * is unbound.
	 */
	private TextView acLoginAccount;

	private View passwordSettings;

	private View accountSettings;

	private View bindPhoneSettings;

	private TextView phoneLoginAccount;

	private LinearLayout areaLayout;

	private LinearLayout propertyLayout;

	private RelativeLayout propertyImgLayout;

	/**
	 * Looked up in bindListeners rather than initViews. refreshAccountInfo fills or clears it, so
	 * it is null until bindListeners has run.
	 */
	private RelativeLayout classifyLayout;
	
	private LinearLayout likeCartoonLayout;
	
	private LinearLayout hobbyLayout;

	/**
	 * Looked up in bindListeners like classifyLayout. It receives the hobby icons (label type 0).
	 */
	private RelativeLayout hobbyTagLayout; 
	protected LinearLayout bindMobileLayout;
	private ImageView bindAccountArrow;
	private ImageView bindMobileArrow;
	
	/**
	 * Assigned in onStart and fetched again in some handlers. refreshData and refreshAccountInfo
	 * read it without a null check, so neither may run before onStart.
	 */
	private AppContext appContext;

	/**
	 * Maps a personality label name to its drawable. Lookup is by exact string, and it is used for
	 * type 1 labels.
	 */
	private Map<String, Integer> personalityIcons = new HashMap<String, Integer>();

	/**
	 * Used for the single sex label image. The key "少年" also appears in categoryIcons with a
	 * different drawable, so each map must be used only for its own label type.
	 */
	private Map<String, Integer> ageIcons = new HashMap<String, Integer>();

	/**
	 * Drawables for favourite-category labels (type 2).
	 */
	private Map<String, Integer> categoryIcons = new HashMap<String, Integer>();

	/**
	 * Drawables for hobby labels (type 0). "同人" also appears in categoryIcons with a different
	 * drawable.
	 */
	private Map<String, Integer> hobbyIcons = new HashMap<String, Integer>();
	
	/**
	 * Scratch margin fields that fillTagIcons overwrites on every call. They carry no state
	 * between calls.
	 */
	private int topMargin;

	private int leftMargin;

	private int secondTopMargin;

	private int secondLeftMargin;

	private RelativeLayout.LayoutParams tagLayoutParams;
	
	private AvatarHelper avatarHelper;
	
	protected TextView bindMobileText;
	
	protected TextView bindMobileTxt;

	/**
	 * Created lazily on the first password click while both phone and platform are unbound, then
	 * reused for later clicks.
	 */
	private ConfirmDialog confirmDialog;
	
	/**
	 * True when the user logged in through a platform or has no login account. It gates the
	 * accountSettings click and its enabled state.
	 */
	private boolean platformUnbound;
	
	/**
	 * True when AppContext reports no bound phone. It picks between the bind and re-register phone
	 * screens and, together with platformUnbound, controls the password click.
	 */
	private boolean phoneUnbound;
	/**
	 * 请求调配器。
	 */
	private RequestQueue requestDispatcher;
	/**
	 * 数据是否已更新。
	 */
	private boolean dataLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("Ac on create....");
		setPageName("AccountSettingNewActivity");
		// The layout must be set before initViews calls findViewById.
		setContentView(R.layout.accountsetting_new);
		// Created here so it exists before onResume triggers the first loadLabels call.
		requestDispatcher = new RequestQueue(activity);
		
		// Keys must match the label names the server returns exactly. Any name not found here gets
		// an icon view with no image in fillTagIcons.
		personalityIcons.put("傲娇", R.drawable.bg_aojiao);
		personalityIcons.put("笨蛋", R.drawable.bg_bendan);
		personalityIcons.put("毒舌", R.drawable.bg_dushe);
		personalityIcons.put("腹黑", R.drawable.bg_fuhei);
		personalityIcons.put("工口", R.drawable.bg_gongkou);
		personalityIcons.put("路痴", R.drawable.bg_luchi);
		personalityIcons.put("三无", R.drawable.bg_sanwu);
		personalityIcons.put("元气", R.drawable.bg_yuanqi);
		personalityIcons.put("天然呆", R.drawable.bg_tianrandai);

		ageIcons.put("少年", R.drawable.bg_shaonian);
		ageIcons.put("乙女", R.drawable.bg_yinv);
		ageIcons.put("萝莉", R.drawable.bg_luoli);
		ageIcons.put("正太", R.drawable.bg_zhentai);
		ageIcons.put("御姐", R.drawable.bg_yujie);
		ageIcons.put("兄贵", R.drawable.bg_xionggui);
		ageIcons.put("软妹", R.drawable.bg_ruanmei);
		ageIcons.put("大叔", R.drawable.bg_dashu);
		ageIcons.put("扶她", R.drawable.bg_futa);
		ageIcons.put("秀吉", R.drawable.bg_xiuji);

		categoryIcons.put("耽美", R.drawable.bg_danmei);
		categoryIcons.put("搞笑", R.drawable.bg_gaoxiao);
		categoryIcons.put("魔幻", R.drawable.bg_mohuan);
		categoryIcons.put("生活", R.drawable.bg_shenhuo);
		categoryIcons.put("动作", R.drawable.bg_dongzuo);
		categoryIcons.put("科幻", R.drawable.bg_kehuan);
		categoryIcons.put("悬疑", R.drawable.bg_xuanyi);
		categoryIcons.put("恐怖", R.drawable.bg_kongbu);
		categoryIcons.put("校园", R.drawable.bg_xiaoyuan);
		categoryIcons.put("玄幻", R.drawable.bg_xuanhuan);
		categoryIcons.put("恋爱", R.drawable.bg_lianai);
		categoryIcons.put("都市", R.drawable.bg_dushi);
		categoryIcons.put("百合", R.drawable.bg_baihe);
		categoryIcons.put("古风", R.drawable.bg_gufen);
		categoryIcons.put("热血", R.drawable.bg_rexue);
		categoryIcons.put("励志", R.drawable.bg_lizhi);
		categoryIcons.put("少女", R.drawable.bg_shaonv);
		categoryIcons.put("少年", R.drawable.bg_shaonian1);
		categoryIcons.put("竞技", R.drawable.bg_jinji);
		categoryIcons.put("同人", R.drawable.bg_tongren1);
		categoryIcons.put("完结", R.drawable.bg_wanjie);

		hobbyIcons.put("cosplay", R.drawable.bg_cos);
		hobbyIcons.put("小说", R.drawable.bg_xiaosuo);
		hobbyIcons.put("游戏", R.drawable.bg_youxi);
		hobbyIcons.put("动漫", R.drawable.bg_dongman);
		hobbyIcons.put("同人", R.drawable.bg_tongren);
		hobbyIcons.put("宅舞", R.drawable.bg_zhaiwu);
		hobbyIcons.put("手办", R.drawable.bg_shouban);
		hobbyIcons.put("绘画", R.drawable.bg_huihua);
		// Runs last, after the maps are filled and the content view is set.
		initViews();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs after onCreate and before onResume, so appContext is ready when onResume
		// calls refreshData.
		appContext = AppUtils.getAppContext((Context) activity);
	}

	/**
	 * 初始化视图。
	 */
	private void initViews() {

		backLayout = this.findViewById(R.id.back_layout);
		titleTxt = (TextView) this.findViewById(R.id.title_txt);
		headerLayout = this.findViewById(R.id.ll_header);
		headerImg = (SimpleDraweeView) this.findViewById(R.id.header_img);
		nicknameSettings = this.findViewById(R.id.nickname_settings);
		nicknameTxt = (TextView) this.findViewById(R.id.nickname_txt);
		sexLayout = (LinearLayout) this.findViewById(R.id.sex_layout);
		sexImg = (ImageView) this.findViewById(R.id.sex_img);
		acLoginAccount = (TextView) this.findViewById(R.id.ac_login_account);
		accountSettings = this.findViewById(R.id.account_settings);
		passwordSettings = this.findViewById(R.id.password_settings);
		bindPhoneSettings = this.findViewById(R.id.bindphone_settings);
		phoneLoginAccount = (TextView) this.findViewById(R.id.phone_login_account);
		bindAccountArrow = (ImageView) findViewById(R.id.bind_account);
		bindMobileText = (TextView) this.findViewById(R.id.bind_mobile);
		bindMobileTxt = (TextView) this.findViewById(R.id.bind_mobile_txt);
		bindMobileLayout = (LinearLayout) this.findViewById(R.id.bind_mobile_layout);
		bindMobileArrow = (ImageView) findViewById(R.id.bind_mobile_arrow);

		areaLayout = (LinearLayout) this.findViewById(R.id.area_layout);
		zoneTxt = (TextView) this.findViewById(R.id.zone_txt);
		propertyLayout = (LinearLayout) this.findViewById(R.id.ll_property);
		propertyImgLayout = (RelativeLayout) this.findViewById(R.id.property_img);
		likeCartoonLayout = (LinearLayout) this.findViewById(R.id.ll_likecartoon);
		hobbyLayout = (LinearLayout) this.findViewById(R.id.ll_hobby);

		// bindListeners also looks up classifyLayout and hobbyTagLayout, so it must run before any
		// refreshAccountInfo call.
		bindListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made on screens pushed from here show up on return.
		refreshData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Ac on destory....");
	}

	/**
	 * 填充数据
	 */
	private void refreshAccountInfo() {
		// When the user is logged out the whole block is skipped, and the flags keep their last
		// values (initially false).
		if(appContext.isLogin()){
			nicknameTxt.setText(appContext.getNickName());
			// A platform login, or no stored login account, shows the set prompt and marks the
			// platform as unbound.
			if(!LoginUtils.isPlatformLogin(this) && appContext.hasLoginAccount()){
				acLoginAccount.setText(appContext.getLoginAccount());
				platformUnbound = false;
			}else{
				acLoginAccount.setText(R.string.login_platform_set);
				platformUnbound = true;
			}
			nicknameTxt.setText(appContext.getNickName());
			String url = appContext.getAvatarUrl();
			// Loads the avatar only for a non-empty URL. Otherwise the image already shown stays.
			if(url!=null&&!url.isEmpty()){
				Uri uri = Uri.parse(url);
				headerImg.setImageURI(uri);
			}
			dataLoaded = true;
			
			String area = "";
			String province = appContext.getProvince();
			String city = appContext.getCity();
			// City is added only after a province. "Guangdong" and "Shenzhen" give "Guangdong
			// Shenzhen", while a city without a province gives "".
			if(province!=null&&!province.isEmpty()){
				area +=province;
				if(city!=null&&!city.isEmpty()){
					area +=" "+city;
				}
			}
			zoneTxt.setText(area);
			
			// Label strings come from loadTagList with a trailing comma, such as "A,B,". An empty
			// string means nothing is checked, and the icons are cleared.
			if(appContext.getPropertyLabels()!=null && !"".equals(appContext.getPropertyLabels())){//性格属性
				fillTagIcons(propertyImgLayout, personalityIcons,appContext.getPropertyLabels());
			}else{
				propertyImgLayout.removeAllViews();
			}
			// The sex label is the string stored by loadLabels. An empty value hides the image.
			if(appContext.getSexLabel()!=null && !"".equals(appContext.getSexLabel())){//性别属性
				sexImg.setVisibility(View.VISIBLE);
				sexImg.setImageResource(ageIcons.get(appContext.getSexLabel()));
			}else{
				sexImg.setVisibility(View.GONE);
			}
			
			if(appContext.getClassifyLabels()!=null && !"".equals(appContext.getClassifyLabels())){//喜欢的漫画分类
				fillTagIcons(classifyLayout, categoryIcons,appContext.getClassifyLabels());
			}else{
				classifyLayout.removeAllViews();;
			}
			
			if(appContext.getHobbyLabels()!=null && !"".equals(appContext.getHobbyLabels())){//爱好
				fillTagIcons(hobbyTagLayout, hobbyIcons,appContext.getHobbyLabels() );
			}else{
				hobbyTagLayout.removeAllViews();
			}
			
			nicknameTxt.setText(appContext.getNickName());
			// Repeats the account check above and also sets the text colour. When an account is
			// bound it hides the bind arrow.
			if(!LoginUtils.isPlatformLogin(this) && appContext.hasLoginAccount()){
				acLoginAccount.setText(appContext.getLoginAccount());
				acLoginAccount.setTextColor(Color.BLACK);
				bindAccountArrow.setVisibility(View.GONE);
				platformUnbound = false;
			}else{
				acLoginAccount.setText(R.string.login_platform_set);
				acLoginAccount.setTextColor(Color.RED);
				platformUnbound = true;
			}
			// The same pattern applies to the phone: red prompt when unbound, the number in black
			// with the arrow hidden when bound.
			if(!appContext.isPhoneBound()){
				phoneLoginAccount.setText(R.string.login_platform_set);
				phoneLoginAccount.setTextColor(Color.RED);
				phoneUnbound = true;
			}else{
				phoneLoginAccount.setText(appContext.getPhone());
				bindMobileArrow.setVisibility(View.GONE);
				phoneLoginAccount.setTextColor(Color.BLACK);
				phoneUnbound = false;
			}
		}
		// Runs even when the user is logged out, so the row is enabled or disabled by the last
		// known platformUnbound value.
		accountSettings.setEnabled(platformUnbound);
	}

	/**
	 * 绑定监听事件
	 */
	private void bindListeners() {
		// Created first because both the header click and onActivityResult use it.
		avatarHelper = new AvatarHelper(this, headerImg);
		
		backLayout.setOnClickListener(AppUtils.getBackClickListener(this));
		titleTxt.setText(R.string.account_settings_title);
		headerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				avatarHelper.showPicker();
			}
		});
		nicknameSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fetches a fresh context so the nickname-changed flag is current. The nickname
				// screen opens only while that flag is false; otherwise a toast is shown.
				appContext = AppUtils.getAppContext((Context) activity);
				if (!appContext.isNickNameChanged()) {
					AppUtils.startActivity(AccountSettingNewActivity.this,ChangeNickNameActivity.class);
				} else {
					AppUtils.showToast(activity, R.string.nick_name_have_changed);
				}
			}
		});
		sexLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Attribute type 3 is the sex picker. 1, 2 and 0 below are personality, category
				// and hobby, matching the loadTagList types.
				openAttrSelect(3);
			}
		});
		passwordSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPasswordClicked();
			}
		});
		accountSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing once a platform account is bound, on top of the row being disabled
				// by refreshAccountInfo.
				if(platformUnbound){
					goToBindPlatform();
				}
			}
		});
		bindPhoneSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An unbound phone goes to binding (regist_from 1), and a bound one goes to the
				// phone screen with regist_from 2.
				if(phoneUnbound){
					goToBindPhone();
				}else{
					goToRegistPhone();
				}
			}
		});
		areaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.startActivity(activity,SelectAreaActivity.class);
			}
		});
		propertyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAttrSelect(1);
			}
		});
		classifyLayout = (RelativeLayout) this.findViewById(R.id.classify_layout);
		likeCartoonLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAttrSelect(2);
			}
		});
		hobbyTagLayout = (RelativeLayout) this.findViewById(R.id.hobby_layout);
		hobbyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAttrSelect(0);
			}
		});
	}

	private void onPasswordClicked() {
		// 手机和平台帐号都未绑定时，提示先绑定
		if(phoneUnbound && platformUnbound){
			if(confirmDialog==null){
				confirmDialog = new ConfirmDialog(activity);
				confirmDialog.setMessage(R.string.bind_platform_hint);
				confirmDialog.setConfirmText(R.string.yes);
				confirmDialog.setCancelText(R.string.no);
				confirmDialog.setListener(new ConfirmDialog.OnDialogListener() {
					
					@Override
					public void onShow(ConfirmDialog dialog) {
					}
					
					@Override
					public void onDismiss(ConfirmDialog dialog) {
					}
					
					@Override
					public void onConfirm(ConfirmDialog dialog) {
						goToBindPhone();
					}
					
					@Override
					public void onCancel(ConfirmDialog dialog) {
					}
				});}
			confirmDialog.show();
		}else{
			AppUtils.startActivity(this, ChangePwdActivity.class,false);
		}
	}

	/**
	 * Clears the container, splits the tags on commas and places the first one to three icons at
	 * 7dp from the top, with left margins of 130dp, 90dp and 50dp, so the first tag sits
	 * rightmost. String.split drops trailing empty pieces, so "A,B," gives two tags. Four or more
	 * pieces match no branch and leave the container empty.
	 */
	private void fillTagIcons(RelativeLayout container,
			Map<String, Integer> map, String tags) {
		appContext = AppUtils.getAppContext((Context) activity);
		String[] tagsArray = tags.split(",");
		container.removeAllViews();
		// One tag: a single icon at 130dp left. At a density of 2.0 that is 260px left and 14px
		// down.
		if (tagsArray.length == 1) {
			ImageView iconImg = new ImageView(activity);
			if (map.get(tagsArray[0]) != null) {
			iconImg.setImageResource(map.get(tagsArray[0]));
			}
			topMargin = AccountSettingNewActivity.dpToPx(activity, 7);
			leftMargin = AccountSettingNewActivity.dpToPx(activity, 130);
			tagLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tagLayoutParams.setMargins(leftMargin, topMargin, 0, 0);
			iconImg.setLayoutParams(tagLayoutParams);
			container.addView(iconImg);
			
		} else if (tagsArray.length == 2) {
			ImageView iconImg = new ImageView(activity);
			if (map.get(tagsArray[0]) != null) {
				iconImg.setImageResource(map.get(tagsArray[0]));
			}
			ImageView secondImg = new ImageView(activity);
			if (map.get(tagsArray[1]) != null) {
				secondImg.setImageResource(map.get(tagsArray[1]));
			}
			RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			topMargin = AccountSettingNewActivity.dpToPx(activity, 7);
			leftMargin = AccountSettingNewActivity.dpToPx(activity, 130);
			firstParams.setMargins(leftMargin, topMargin, 0, 0);
			
			iconImg.setLayoutParams(firstParams);
			container.addView(iconImg);
			secondTopMargin = AccountSettingNewActivity.dpToPx(activity, 7);
			secondLeftMargin = AccountSettingNewActivity.dpToPx(activity, 90);
			RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			secondParams.setMargins(secondLeftMargin, secondTopMargin, 0, 0);
			secondImg.setLayoutParams(secondParams);
			container.addView(secondImg);
		} else if (tagsArray.length == 3) {
			ImageView iconImg = new ImageView(activity);
			if (map.get(tagsArray[0]) != null) {
				iconImg.setImageResource(map.get(tagsArray[0]));
			}
			ImageView secondImg = new ImageView(activity);
			if (map.get(tagsArray[1]) != null) {
				secondImg.setImageResource(map.get(tagsArray[1]));
			}
			ImageView thirdImg = new ImageView(activity);
			if (map.get(tagsArray[2]) != null) {
				thirdImg.setImageResource(map.get(tagsArray[2]));
			}
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			topMargin = AccountSettingNewActivity.dpToPx(activity, 7);
			leftMargin = AccountSettingNewActivity.dpToPx(activity, 130);
			iconParams.setMargins(leftMargin, topMargin, 0, 0);
			iconImg.setLayoutParams(iconParams);
			container.addView(iconImg);
			RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			secondTopMargin = AccountSettingNewActivity.dpToPx(activity, 7);
			secondLeftMargin = AccountSettingNewActivity.dpToPx(activity, 90);
			secondParams.setMargins(secondLeftMargin, secondTopMargin, 0, 0);
			secondImg.setLayoutParams(secondParams);
			container.addView(secondImg);
			
			int thirdTopMargin = AccountSettingNewActivity.dpToPx(activity, 7);
			int thirdLeftMargin = AccountSettingNewActivity.dpToPx(activity, 50);
			RelativeLayout.LayoutParams thirdParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			thirdParams.setMargins(thirdLeftMargin, thirdTopMargin, 0, 0);
			thirdImg.setLayoutParams(thirdParams);
			container.addView(thirdImg);
		}
	}
	
	/**
	 * 跳转到绑定手机页面
	 */
	protected void goToBindPhone() {
		// regist_from 1 marks a bind request from this screen. goToBindPlatform sends the same
		// value to RegistUI.
		Intent intent = new Intent(activity, RegistPhoneUI.class);
		intent.putExtra("regist_from", 1);
		AppUtils.startActivity(activity, RegistPhoneUI.class, intent);
	}
	
	/**
	 * 跳转到绑定平台页面
	 */
	protected void goToBindPlatform() {
		Intent intent = new Intent(activity, RegistUI.class);
		intent.putExtra("regist_from", 1);
		AppUtils.startActivity(activity, RegistUI.class,intent);
	}
	
	
	/**
	 * 跳转到手机页面（已绑定手机时）
	 */
	protected void goToRegistPhone() {
		Intent intent = new Intent(activity, RegistPhoneUI.class);
		// regist_from 2 is sent only when a phone is already bound.
		intent.putExtra("regist_from", 2);
		AppUtils.startActivity(activity,RegistPhoneUI.class, intent);
	}

	private void openAttrSelect(int type) {
		// Every attribute picker uses request code 4, which onActivityResult checks to trigger a
		// reload.
		Intent sexIntent = new Intent(activity, SelectAttrActivity.class);
		sexIntent.putExtra(SelectAttrActivity.EXTRA_ATTR_TYPE, type);
		startActivityForResult(sexIntent, 4);
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Every result is passed to the avatar helper first, whatever its request code.
		avatarHelper.onActivityResult(arg0, arg1, arg2);
		// Reloads whenever request code 4 comes back, whatever the result code, so a cancelled
		// picker also triggers a refresh.
		if(arg0 == 4){
			refreshData();
		}
		
	}

	public void refreshData() {
		// Offline: shows a message and sends no requests. Online but logged out: does nothing.
		if (!appContext.isNetworkConnected()) {
			AppUtils.showMessage(this, "网络连接失败，请检查网络设置", 2000);
		} else if(appContext.isLogin()){
			// Four independent requests. Each success calls refreshAccountInfo, so the screen
			// redraws up to four times, in whatever order the responses arrive.
			loadLabels();
			loadTagList(0);
			loadTagList(1);
			loadTagList(2);
		}
	}
	
	/**
	 * dp转换为像素
	 */
	public static int dpToPx(Context context, float dp) {
		// Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 7dp at a
		// density of 1.5 gives 10.5 + 0.5 = 11px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * 获取性别属性标签.
	 */
	public void loadLabels() {
		// This local variable shadows the field. The callbacks below write to this instance.
		final AppContext appContext = AppUtils.getAppContext((Context) activity);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", uiTag);
		params.put("ui_id", 0);
		params.put("userid", appContext.getUserId());
		HttpRequest2 request = new HttpRequest2(requestDispatcher, activity, ApiUrls2.SEX_LABEL_LIST, 1, params,new TypeToken<BaseBean<SexInfoObj>>() {}.getType(), false, new HttpRequest2.HttpCallback() {
			
			@Override
			public void onSuccess(Object data, String content, int code, int size,
					int dataType) {
				SexInfoObj obj = (SexInfoObj) data;
				List<SexInfo> list = obj.getData();
				String username = obj.getLabelname();
				List<LabelItem> items = new ArrayList<LabelItem>();
				// A label is marked checked when its name equals the label name carried by the
				// response object.
				for (SexInfo info : list) {
					LabelItem item = new LabelItem();
					if(username!=null&&username.equals(info.getLabelname())){
						item.setChecked(1);
					}
					item.setLabelId(info.getLabel_id());
					item.setLabelName(info.getLabelname());
					items.add(item);
				}
				// Checked names are joined with no separator. One match yields that name, and no
				// match yields "", which hides sexImg.
				StringBuffer sbSex=new StringBuffer();
				for (int i = 0; i < items.size(); i++) {
					LabelItem entity = items.get(i);
					if (entity.isChecked()) {
						sbSex.append(entity.getLabelName());
					}else{
						sbSex.append("");
					}
				}
				// The store must happen before refreshAccountInfo, because the redraw reads the
				// sex label back from AppContext.
				appContext.setSexLabel(sbSex+"");
				refreshAccountInfo();
				
			}
			
			@Override
			public void onFailure(HttpResponse err) {
				AppUtils.showMessage(AccountSettingNewActivity.this, "获取标签失败，请稍后重试", 2000);
			}

			@Override
			public void onError(RequestError info) {
				AppUtils.showMessage(AccountSettingNewActivity.this, "获取标签失败，请稍后重试", 2000);
			}
		});
		request.setRequestType(1);
		request.execute();
	}
	
	
	/**
	 * 获取标签.
	 * @param type 标签类型
	 */
	private void loadTagList(final int type){
		final AppContext appContext = AppUtils.getAppContext((Context) activity);
		LabelListRequest request = new LabelListRequest(activity, appContext.getUserId(), appContext.getUserId(), type, true, false);
		request.setUi(uiTag);
		request.setUiId(0);
		request.setCallback(new ApiRequest.ApiCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object obj, Map<String, Object> otherParams,
					Map<String, File> files) {
				List<LabelItem> list = (List<LabelItem>) obj;
				StringBuffer sb=new StringBuffer();
				for (LabelItem entity : list) {
					if (entity.isChecked()) {
						// Each checked name gets a trailing comma, so "A" and "B" give "A,B,".
						// fillTagIcons relies on split dropping the final empty piece.
						sb.append(entity.getLabelName()+",");
					}else{
						sb.append("");
					}
				}
				
				// Type 0 goes to hobbies, 1 to personality and 2 to categories, matching the maps
				// used in refreshAccountInfo.
				if(type==0)
				appContext.setHobbyLabels(sb+"");
				else if(type==1){
				appContext.setPropertyLabels(sb+"");
				}
				else if(type==2){
				appContext.setClassifyLabels(sb+"");
				}
				refreshAccountInfo();
			}

			@Override
			public void onError(AppException err,
					Map<String, Object> otherParams, Map<String, File> files) {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailure(ResultInfo info,
					Map<String, Object> otherParams, Map<String, File> files) {
				
			}
		});
		request.execute();
	}
}
