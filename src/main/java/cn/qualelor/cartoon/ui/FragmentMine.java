/*
 * Shows the user's own page. When someone is signed in it fills in their name, avatar, area, tag
 * images, sex icon and mobile-binding state; otherwise it shows a login prompt. onCreateView
 * inflates the layout, fills the tag-name-to-drawable maps and caches the views, and setListeners
 * gives each click handler this fragment. onResume redraws everything from the local AppContext
 * through refreshUserInfo and showTags. Any activity result calls refreshAll, which reloads the
 * profile and three tabs from the server. The loggedIn and needBind fields hold whatever state
 * refreshUserInfo last saw.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.UserTaskState;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.request.CollectTask;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;

import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的功能类
 */
public class FragmentMine extends BaseFragment {

	private ImageButton settingButton;
	// 用户头像
	private SimpleDraweeView avatarImage;
	// 用户昵称
	private TextView titleText;
	// 积分数值
	protected Map<String, TextView> integrationTexts = new HashMap<String, TextView>();
	// 性别
	private ImageView sexImage;
	// 我的作品
	private ImageView myWorkImage;
	// 心情
	private TextView signText;

	// 签到
	private RelativeLayout signLayout;
	//属性
	private RelativeLayout attrLayout;
	//性别
	private RelativeLayout sexLayout;
	// 分类
	private RelativeLayout classifyLayout;
	// 喜欢
	private RelativeLayout interestLayout;

	// 有未读消息
	private ImageView redPoint;

	/**
	 * Used as the page name, as the "ui" request parameter in loadMineInfo and as the CollectTask
	 * page name.
	 */
	protected String tag = "FragmentMine";

	private Activity activity;
	// 我的关注
	private LinearLayout attentionLayout;

	/**
	 * Header view whose background resetBackground sets from bgResIds and which opens
	 * MineInfoClickListener when tapped.
	 */
	View mineInfo;
	// 我的书架未读标签
	private ImageView bookRedPoint;
	// 书架
	private LinearLayout bookshelfLayout;
	/**
	 * False until refreshUserInfo first runs; read by listeners through isLoggedIn.
	 */
	protected boolean loggedIn;
	/**
	 * Index into bgResIds, so it is valid only from 0 to 6; resetBackground puts it back to 0 on
	 * every resume.
	 */
	int bgIndex = 0;
	int[] bgResIds = { R.mipmap.mine_bg_1, R.mipmap.mine_bg_2,
			R.mipmap.mine_bg_3, R.mipmap.mine_bg_4, R.mipmap.mine_bg_5,
			R.mipmap.mine_bg_6, R.mipmap.mine_bg_7 };
	// 性格标签
	private Map<String, Integer> attrIcons = new HashMap<String, Integer>();
	// 性别标签
	private Map<String, Integer> ageIcons = new HashMap<String, Integer>();
	// 爱好1
	private Map<String, Integer> categoryIcons = new HashMap<String, Integer>();
	// 爱好2
	private Map<String, Integer> typeIcons = new HashMap<String, Integer>();
	// 标签
	private TextView checkLabel;

	protected Button loginButton, mobileLoginButton;
	protected View unloginLayout, loggedInLayout, bindMobileLayout;
	protected TextView bindMobileText, bindMobileTxt, areaText;
	protected ImageView bindMobileArrow;

	/**
	 * True when AppContext reports no bound mobile number; set at the end of every refreshUserInfo
	 * call.
	 */
	boolean needBind;
	/**
	 * Created in onCreateView and used for the HttpRequest3 in loadMineInfo.
	 */
	private RequestQueue httpClient;

	/**
	 * The maps are filled on each view creation, and put replaces an existing key, so a recreated
	 * view does not duplicate entries.
	 */
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup parent,
			Bundle savedInstanceState) {
		setPageName(tag);
		View v = inflator.inflate(R.layout.fragmentmine, parent, false);
		httpClient = new RequestQueue(getActivity());
		attrIcons.put("傲娇", R.drawable.bg_aojiao);
		attrIcons.put("笨蛋", R.drawable.bg_bendan);
		attrIcons.put("毒舌", R.drawable.bg_dushe);
		attrIcons.put("腹黑", R.drawable.bg_fuhei);
		attrIcons.put("工口", R.drawable.bg_gongkou);
		attrIcons.put("路痴", R.drawable.bg_luchi);
		attrIcons.put("三无", R.drawable.bg_sanwu);
		attrIcons.put("元气", R.drawable.bg_yuanqi);
		attrIcons.put("天然呆", R.drawable.bg_tianrandai);
		// 年龄标签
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
		// 爱好标签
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
		// 爱好标签1
		categoryIcons.put("少女", R.drawable.bg_shaonv);
		// "少年" is also a key in ageIcons and "同人" also in typeIcons; the maps are separate, so
		// each keeps its own drawable.
		categoryIcons.put("少年", R.drawable.bg_shaonian1);
		categoryIcons.put("竞技", R.drawable.bg_jinji);
		categoryIcons.put("同人", R.drawable.bg_tongren1);

		categoryIcons.put("完结", R.drawable.bg_wanjie);

		typeIcons.put("cosplay", R.drawable.bg_cos);
		typeIcons.put("小说", R.drawable.bg_xiaosuo);
		typeIcons.put("游戏", R.drawable.bg_youxi);
		typeIcons.put("动漫", R.drawable.bg_dongman);

		typeIcons.put("同人", R.drawable.bg_tongren);
		typeIcons.put("宅舞", R.drawable.bg_zhaiwu);
		typeIcons.put("手办", R.drawable.bg_shouban);
		typeIcons.put("绘画", R.drawable.bg_huihua);
		redPoint = (ImageView) v.findViewById(R.id.red_point);
		bookRedPoint = (ImageView) v.findViewById(R.id.book_red_point);
		settingButton = (ImageButton) v.findViewById(R.id.ibtn_setting);

		mineInfo = v.findViewById(R.id.mine_info);
		avatarImage = (SimpleDraweeView) v.findViewById(R.id.mine_img);
		titleText = (TextView) v.findViewById(R.id.mine_title);
		bindMobileText = (TextView) v.findViewById(R.id.bind_mobile);
		bindMobileTxt = (TextView) v.findViewById(R.id.bind_mobile_txt);
		bindMobileLayout = v.findViewById(R.id.bind_mobile_layout);
		loggedInLayout = v.findViewById(R.id.logined_layout);
		unloginLayout = v.findViewById(R.id.ll_unlogin);
		loginButton = (Button) v.findViewById(R.id.login_btn_lg);
		mobileLoginButton = (Button) v.findViewById(R.id.login_btn_mobile);
		bindMobileArrow = (ImageView) v.findViewById(R.id.bind_mobile_arrow);
		areaText = (TextView) v.findViewById(R.id.area_txt);
		signLayout = (RelativeLayout) v.findViewById(R.id.sign_layout);
		signText = (TextView) v.findViewById(R.id.textview_sign);

		// The key indices run 0, 2, 1 against the views one, tow, three: index 2 goes to the
		// second view and index 1 to the third.
		integrationTexts.put(UserTaskState.getKeyName(0),
				(TextView) v.findViewById(R.id.integrtionTxtone));
		integrationTexts.put(UserTaskState.getKeyName(2),
				(TextView) v.findViewById(R.id.integrtionTxttow));
		integrationTexts.put(UserTaskState.getKeyName(1),
				(TextView) v.findViewById(R.id.integrtionTxtthree));

		checkLabel = (TextView) v.findViewById(R.id.check_label);
		attentionLayout = (LinearLayout) v.findViewById(R.id.myattention);
		bookshelfLayout = (LinearLayout) v.findViewById(R.id.bookshelf_layout);
		sexImage = (ImageView) v.findViewById(R.id.sex_img);

		// Must come after the findViewById calls above, because setListeners dereferences those
		// fields. It also looks up sexLayout, attrLayout, classifyLayout and interestLayout, which
		// refreshUserInfo needs on resume.
		setListeners(v);

		return v;
	}

	/**
	 * Every listener receives this fragment, so handlers can call back into startLogin,
	 * openSelectAttr, goToBindMobile and the others.
	 */
	public void setListeners(View v) {

		attentionLayout.setOnClickListener(new AttentionClickListener(this));
		// 设置点击事件
		settingButton.setOnClickListener(new SettingClickListener(this));

		// 头像点击事件
		avatarImage.setOnClickListener(new AvatarClickListener(this));

		bindMobileLayout
				.setOnClickListener(new BindMobileClickListener(this));
		loginButton.setOnClickListener(new LoginClickListener(this));
		mobileLoginButton
				.setOnClickListener(new MobileLoginClickListener(this));

		// 性别点击事件
		sexLayout = (RelativeLayout)v.findViewById(R.id.sex_layout);
		sexLayout.setOnClickListener(new SexClickListener2(this));
		
		//性格点击时间
		attrLayout = (RelativeLayout) v.findViewById(R.id.attr_layout);

		attrLayout.setOnClickListener(new AttrClickListener(this));

		// 区域点击事件
		v.findViewById(R.id.area_layout).setOnClickListener(
				new AreaClickListener(this));
		// 分类事件
		classifyLayout = (RelativeLayout) v.findViewById(R.id.classify_layout);
		classifyLayout.setOnClickListener(new ClassifyClickListener(this));

		interestLayout = (RelativeLayout) v
				.findViewById(R.id.interest_layout);
		interestLayout.setOnClickListener(new InterestClickListener(this));

		// 我的作品
		myWorkImage = (ImageView) v.findViewById(R.id.mywook_img);
		LinearLayout linlay = (LinearLayout) v.findViewById(R.id.mywork_linlay);
		linlay.setOnClickListener(new MyWorkClickListener(this));

		// 信息点击事件
		ImageView messageImage = (ImageView) v.findViewById(R.id.message_img);
		// The linlay local is reused for the message row once the work row has its listener.
		linlay = (LinearLayout) v.findViewById(R.id.message_linlay);
		linlay.setOnClickListener(new MessageClickListener(this));

		AppUtils.getAppContext(getActivity());

		mineInfo.setOnClickListener(new MineInfoClickListener(this));
		bookshelfLayout.setOnClickListener(new BookshelfClickListener(this));
	}

	

	/**
	 * Uses request code 4, the same code as openSelectAttr; onActivityResult treats both alike.
	 */
	public void startLogin() {
		Intent intent = new Intent(getActivity(), LoginUI.class);
		startActivityForResult(intent, 4);
	}

	/**
	 * Redraws from locally stored user data on every resume; server data is fetched only in
	 * refreshAll.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshUserInfo();
		resetBackground();
	}

	public void resetBackground() {
		bgIndex = 0;
		mineInfo.setBackgroundResource(bgResIds[bgIndex]);
	}

	/**
	 * refreshUserInfo reads AppContext and colour resources through this saved activity rather
	 * than through getActivity().
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * 设置红点是否可见
	 * 
	 * @param visible
	 */
	public void setRedPointVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden dot takes no layout space.
		if (visible) {
			redPoint.setVisibility(View.VISIBLE);
		} else {
			redPoint.setVisibility(View.GONE);
		}
	}

	public void setBookRedPointVisible(boolean visible) {
		if (visible) {
			bookRedPoint.setVisibility(View.VISIBLE);
		} else {
			bookRedPoint.setVisibility(View.GONE);
		}
	}

	public void refreshUserInfo() {
		AppContext ac = AppUtils.getAppContext(activity);
		if (ac.isUserLogged()) {
			UserInfo2 userInfo = ac.buildUserBean();
			titleText.setText(userInfo.getUserName());
			String path = userInfo.getUserFace();
			// The avatar changes only for a non-empty path; otherwise the previous image stays on
			// screen.
			if (path != null && !path.isEmpty()) {
				Uri uri = Uri.parse(path);
				avatarImage.setImageURI(uri);
			}
			loggedIn = true;
			loggedInLayout.setVisibility(View.VISIBLE);
			unloginLayout.setVisibility(View.GONE);

			// City comes first, then the province after a space. For example, city "A" with
			// province "B" gives "A B", city "A" alone gives "A", and province "B" with no city
			// gives "".
			String area = "";
			String city = ac.getLabelTwo();
			String provice = ac.getLabelOne();

			if (city != null && !city.isEmpty()) {
				area += city;
				if (provice != null && !provice.isEmpty()) {
					area += " " + provice;
				}
			}
			areaText.setText(area);
			// Tag slot 1 is drawn into attrLayout with attrIcons, slot 2 into classifyLayout with
			// categoryIcons, slot 0 into interestLayout with typeIcons, and slot 3 picks the sex
			// image from ageIcons. Only an empty slot 1 hides checkLabel here.
			if (ac.getTagNames(1) != null && !"".equals(ac.getTagNames(1))) {
				showTags(attrLayout, attrIcons, ac.getTagNames(1));

			} else {
				checkLabel.setVisibility(View.GONE);
				attrLayout.removeAllViews();
			}
			if (ac.getTagNames(2) != null && !"".equals(ac.getTagNames(2))) {
				showTags(classifyLayout, categoryIcons, ac.getTagNames(2));
			} else {
				classifyLayout.removeAllViews();
			}
			if (ac.getTagNames(0) != null && !"".equals(ac.getTagNames(0))) {
				showTags(interestLayout, typeIcons, ac.getTagNames(0));
			} else {
				interestLayout.removeAllViews();
			}
			if (ac.getTagNames(3) != null && !"".equals(ac.getTagNames(3))) {
				sexImage.setVisibility(View.VISIBLE);
				// The slot 3 name must be one of the ageIcons keys, because the looked-up Integer
				// is unboxed to an int resource id.
				sexImage.setImageResource(ageIcons.get(ac.getTagNames(3)));
				
			} else {
				sexImage.setVisibility(View.GONE);
			}
		} else {
			// Signed-out state: default avatar and prompt text, area and label cleared. The tag
			// layouts keep whatever views they held.
			titleText.setText(R.string.nologintxt);
			loggedIn = false;
			avatarImage.setImageResource(R.drawable.icon_mine_avatar);
			loggedInLayout.setVisibility(View.GONE);
			unloginLayout.setVisibility(View.VISIBLE);
			areaText.setText("");
			checkLabel.setVisibility(View.GONE);
			checkLabel.setText("");
		}
		// This part runs whether or not the user is logged in. hasMobile() true means the mobile number is
		// bound and getMobile() is shown in its place.
		boolean bindMobile = !ac.hasMobile();
		if (bindMobile) {
			bindMobileText.setText(R.string.gotobind);
			bindMobileText.setTextColor(activity.getResources().getColor(
					R.color.red));
			bindMobileTxt.setTextColor(activity.getResources().getColor(
					R.color.red));
			bindMobileArrow.setImageResource(R.drawable.icon_mine_arrow_1);
			needBind = true;
		} else {
			bindMobileText.setTextColor(activity.getResources().getColor(
					R.color.my_data_color));
			bindMobileTxt.setTextColor(activity.getResources().getColor(
					R.color.my_data_color));
			bindMobileText.setText(ac.getMobile());
			bindMobileArrow.setImageResource(R.drawable.icon_mine_arrow);
			needBind = false;
		}

	}

	/**
	 * Draws up to three tag images at fixed dp offsets inside relayout. A name missing from the
	 * given map still gets an empty ImageView. The parameter attrIcons hides the field of the same
	 * name, so each caller's map is used.
	 */
	public void showTags(RelativeLayout relayout,
			Map<String, Integer> attrIcons, String text) {
		AppContext ac = AppUtils.getAppContext(getActivity());
		checkLabel.setVisibility(View.VISIBLE);
		// String.split drops trailing empty strings, so "傲娇," gives one element and "傲娇,毒舌" gives
		// two.
		String[] atrandicon = text.split(",");
		ImageView attrimg;
		RelativeLayout.LayoutParams layoutParams;
		// Cleared first so repeated refreshes do not stack images. A list of four or more names
		// therefore leaves the layout empty.
		relayout.removeAllViews();
		if (atrandicon.length == 1) {
			attrimg = new ImageView(getActivity());
			if (attrIcons.get(atrandicon[0]) != null) {
				attrimg.setImageResource(attrIcons.get(atrandicon[0]));

			}

			// A single tag sits at 30dp from the left and 25dp from the top; dp2px converts this
			// for the screen density.
			int top = dp2px(getActivity(), 25);
			int left = dp2px(getActivity(), 30);
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(left, top, 0, 0);
			attrimg.setLayoutParams(layoutParams);
			relayout.addView(attrimg);
		} else if (atrandicon.length == 2) {
			attrimg = new ImageView(getActivity());
			if (attrIcons.get(atrandicon[0]) != null) {
				attrimg.setImageResource(attrIcons.get(atrandicon[0]));

			}
			ImageView attrimg1 = new ImageView(getActivity());
			if (attrIcons.get(atrandicon[1]) != null) {
				attrimg1.setImageResource(attrIcons.get(atrandicon[1]));
			}
			int top = dp2px(getActivity(), 20);
			int left = dp2px(getActivity(), 20);
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(left, top, 0, 0);
			attrimg.setLayoutParams(layoutParams);
			relayout.addView(attrimg);

			top = dp2px(getActivity(), 40);
			left = dp2px(getActivity(), 40);
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(left, top, 0, 0);
			attrimg1.setLayoutParams(layoutParams);
			relayout.addView(attrimg1);
		} else if (atrandicon.length == 3) {
			attrimg = new ImageView(getActivity());
			if (attrIcons.get(atrandicon[0]) != null) {
				attrimg.setImageResource(attrIcons.get(atrandicon[0]));

			}
			ImageView attrimg1 = new ImageView(getActivity());
			if (attrIcons.get(atrandicon[1]) != null) {
				attrimg1.setImageResource(attrIcons.get(atrandicon[1]));
			}
			ImageView attrimg2 = new ImageView(getActivity());
			if (attrIcons.get(atrandicon[2]) != null) {
				attrimg2.setImageResource(attrIcons.get(atrandicon[2]));
			}
			int top = dp2px(getActivity(), 20);
			int left = dp2px(getActivity(), 15);
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(left, top, 0, 0);
			attrimg.setLayoutParams(layoutParams);
			relayout.addView(attrimg);

			top = dp2px(getActivity(), 15);
			left = dp2px(getActivity(), 45);
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(left, top, 0, 0);
			attrimg1.setLayoutParams(layoutParams);
			relayout.addView(attrimg1);
			top = dp2px(getActivity(), 45);
			left = dp2px(getActivity(), 30);
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(left, top, 0, 0);
			attrimg2.setLayoutParams(layoutParams);
			relayout.addView(attrimg2);
		}
		// This is always the attribute text from getTagNames(1), even when drawing classify or interest tags.
		checkLabel.setText(ac.getTagNames(1));
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * The only difference from goToRegist is the regist_from extra: 1 here, 2 there.
	 */
	protected void goToBindMobile() {
		Intent intent = new Intent(getActivity(), RegistPhoneUI.class);
		intent.putExtra("regist_from", 1);
		AppUtils.startActivity(getActivity(), RegistPhoneUI.class, intent);
	}

	protected void goToRegist() {
		Intent intent = new Intent(getActivity(), RegistPhoneUI.class);
		intent.putExtra("regist_from", 2);
		AppUtils.startActivity(getActivity(), RegistPhoneUI.class, intent);
	}

	/**
	 * The argument i goes to SelectAttrActivity as EXTRA_FROM_TYPE. The slide-up animation is
	 * applied after the start, as overridePendingTransition requires.
	 */
	protected void openSelectAttr(int i) {
		Intent intent = new Intent(getActivity(), SelectAttrActivity.class);
		intent.putExtra(SelectAttrActivity.EXTRA_FROM_TYPE, i);
		startActivityForResult(intent, 4);
		getActivity().overridePendingTransition(R.anim.mine_push_bottom_in,
				R.anim.mine_push_bottom_out);
	}

	/**
	 * Ignores the request and result codes, so returning from any started activity, even by
	 * cancelling, triggers a full server reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		refreshAll();
	}

	/**
	 * Does nothing for a guest. Otherwise it starts four independent requests, the profile plus
	 * tab types 0, 1 and 2, each finishing through its own callback.
	 */
	public void refreshAll() {
		// 检测账号状态，是否已经登录
		AppContext ac = AppUtils.getAppContext(getActivity());
		if (ac.isUserLogged()) {
			// 加载个人页信息
			loadMineInfo();
			// 加载tab信息
			loadTabData(0);
			loadTabData(1);
			loadTabData(2);
		}
	

	}

	/**
	 * 将long型的时间信息转化成日期格式
	 * 
	 * @param time
	 *            long型的时间
	 * @return 日期字符串
	 */
	private String formatDate(long time) {
		// The pattern uses the default time zone, so 0 becomes "1970-01-01" only where the zone
		// offset is zero or positive.
		Date d = new Date(time);
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/**
	 * 检测会员是否将要过期
	 */
	private boolean isExpired(AppContext ac) {
		// Returns whatever StringUtils.isSameDay reports for the score task's login time and the
		// current moment.
		UserTaskState us = ac.getScoreTask();

		long current = System.currentTimeMillis();

		// getLoginTime() is in seconds. The 1000L keeps the product a long: 1,500,000,000 s × 1000 overflows
		// an int.
		return StringUtils.isSameDay(us.getLoginTime() * 1000L, current);

	}

	/**
	 * dp转px
	 */
	public static int dp2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 25dp at
		// density 1.5 is 37.5 + 0.5 = 38px, and at density 2.0 it is 50.5, truncated to 50px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * px转dp
	 */
	public static int px2dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The inverse of dp2px with the same rounding: 75px at density 1.5 is 50 + 0.5, truncated
		// to 50dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public void loadTabData(final int type) {
		final AppContext ac = AppUtils.getAppContext(getActivity());
		// The user id fills both id arguments. The request asks for page index 0, the first page,
		// and is tagged with this page's name.
		CollectTask collectTask = new CollectTask(this.getActivity(), ac.getUserId(), ac.getUserId(), type, true, false);
		collectTask.setPageName(tag);
		collectTask.setPageIndex(0);
		// The callback gets type, so each tab's result is handled for its own index.
		collectTask.setCallback(new TabDataCallback(this, type, ac));
		collectTask.execute();
	}

	public void loadMineInfo() {
		final AppContext ac = AppUtils.getAppContext(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", tag);
		// The userid comes from getUserId() without a login check; refreshAll only calls this when isUserLogged() is
		// true.
		params.put("ui_id", 0);
		// With "ui" set to the tag string and "ui_id" 0, this identifies the calling page
		// alongside the user.
		params.put("userid", ac.getUserId());
		HttpRequest3 request = new HttpRequest3(httpClient, this.getActivity(),
				ApiUrls.USER_INFO, 1, params, new MineInfoTypeToken(
						this).getType(), false, new MineInfoCallback(
						this, ac));
		// Priority 1 is set on the request before execute queues it on httpClient.
		request.setPriority(1);
		request.execute();

	}

}
