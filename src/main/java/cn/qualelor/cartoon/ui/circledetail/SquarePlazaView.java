/*
 * Builds the community screen: a ViewPager with three fragments in the fixed order follow, hot and
 * circles, linked to a TabLayout with custom tab views, plus a search entry, a floating publish
 * button and a one-time hint popup. createView inflates and wires the views. setDataSource and
 * then setupPages must follow, since the first two fragments are built with the data source and
 * the tabs exist only after setupPages. The Handler drives the hint, and a shared preference keeps
 * it from reappearing. Public refresh methods reach the hot and circles fragments by pager index
 * and cache them.
 */
package cn.qualelor.cartoon.ui.circledetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.view.BaseView;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.util2.StatusBarUtils;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.newsquare.AttentionFragment;
import cn.qualelor.cartoon.ui.newsquare.CircleSquareFragment;
import cn.qualelor.cartoon.ui.newsquare.HotPostFragment;
import cn.qualelor.cartoon.ui.newsquare.PublishCardActivity;
import cn.qualelor.cartoon.ui.newsquare.ZpCommunitySearchActivity;
import cn.qualelor.cartoon.util.PublishCooldown;

import com.transferee.transfer.Transferee;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class SquarePlazaView implements View.OnClickListener, View.OnTouchListener, BaseView    {

	private ViewPager viewPager;
	private TabLayout tabLayout;

	private FloatingActionButton publishButton;
	private LazyFragment concernPage;
	private LazyFragment circlePage;
	private SquarePagerAdapter pagerAdapter;
	private Context context;
	private TextView searchView;
	private View rootView;
	private PopupWindow hintPopup;
	private boolean isLoaded;
	private ConfirmDialog loadingDialog;

	private AttentionFragment concernCardFragment;
	private AppContext appContext;
	private PublishCooldown permissionChecker;

	private View lineView;
	private int screenWidth;
	boolean hintShown = false;
	private Timer timer;
	private SharedPreferences prefs;
	String[] tabTitles = {"关注","热门","圈子"};
	private boolean hasConcernCard;//有没有关注卡片
	private Transferee dataSource;
	private String hintPrefKey = "IS_SHOW_CONCERN_HINT";
	private boolean showHint = true;
	private EventTracker2 statsTracker;//数据采集
	/**
	 * Set on every page change and read by trackPublishClick to pick the statistics entry; stays 0
	 * until the first change.
	 */
	private int currentTab;//当前所在tab编号  0:关注   1:热门 2:圈子

	/**
	 * Message 0 is sent 500 ms after initViews and shows the hint. Message 1 is sent 3000 ms after
	 * the hint appears and closes it. Both cast context to MainActivity, so the host must be that
	 * activity.
	 */
	private Handler handler = new Handler(){
		@Override
		@RequiresApi(api = 19)
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showHint();
				break;
			case 1:
				((MainActivity)context).setWindowViewVisible(false);
				((MainActivity)context).showConcernHint = false;
				if(hintPopup!=null){
					hintPopup.dismiss();
					hintPopup = null;
					// The handler is cleared only after the hint closes; showHint cannot reach it
					// again because its showHint flag is already false.
					handler = null;
				}
				break;
			}
		};
	};

	@Override
	public void createView(LayoutInflater inflater, ViewGroup container, Context context) {

		this.context = context;
		appContext = AppUtils.getAppContext(context);
		permissionChecker = new PublishCooldown();
		// Inflated without attaching, so the returned view is the layout root itself, not the
		// container.
		rootView = inflater.inflate(R.layout.ac_newsquare,container,false);
		rootView.setOnTouchListener(this);
		initViews(rootView);
		bindEvents();
	}
	
	

	private void initViews(View view) {
		statsTracker = new EventTracker2(context);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		LinearLayout statusBarHolder = (LinearLayout) view.findViewById(R.id.linlayoutbar);
		new StatusBarUtils().applyStatusBarPadding(context, statusBarHolder);
		searchView=(TextView) view.findViewById(R.id.tv_search);
		viewPager=(ViewPager) view.findViewById(R.id.squareViewpager);
		publishButton=(FloatingActionButton) view.findViewById(R.id.iv_publish_img);
		tabLayout=(TabLayout) view.findViewById(R.id.tabLayout);
		lineView =  view.findViewById(R.id.viewLine);
		prefs = AppConstants.getPreferences(context);
		// Defaults to true, so the hint is prepared until showHint writes false.
		showHint = prefs.getBoolean(hintPrefKey, true);
		 if(showHint){
			  hintPopup = new PopupWindow(context);
			  hintPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
			  hintPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			  hintPopup.setTouchInterceptor(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						// Consuming outside and down events keeps taps from closing the popup, so
						// it stays until message 1 dismisses it.
						return (event.getAction()== MotionEvent.ACTION_OUTSIDE||event.getAction()==MotionEvent.ACTION_DOWN);
					}});
			  ImageView imView = new ImageView(context);
			  imView.setImageResource(R.mipmap.icon_follow_hint);
			  hintPopup.setAnimationStyle(R.style.TipsPoPuWindow_anim_style);
			  hintPopup.setFocusable(true);
			  hintPopup.setTouchable(true);
			  hintPopup.setOutsideTouchable(true); 
			  hintPopup.setBackgroundDrawable(new BitmapDrawable());
			  hintPopup.update();		  
			  hintPopup.setContentView(imView);
			  handler.sendEmptyMessageDelayed(0, 500);
		  }
		  else{
			  ((MainActivity)context).setWindowViewVisible(false);
		  }
	}
	

	private void bindEvents() {
		searchView.setOnClickListener(this);
		publishButton.setOnClickListener(this);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Each page change shows the publish button again and stores the tab index for
				// publish statistics.
				publishButton.show();
				currentTab  = position;
				if(position==0){
					// The follow fragment reloads only when the stored flag reports a follow card;
					// the refresh callback in setupPages clears that flag when loading starts.
					hasConcernCard = prefs.getBoolean("IS_HAVE_CORCERN_CARD", false);
					if(hasConcernCard&&concernCardFragment!=null){
						concernCardFragment.reloadData();
					}
					statsTracker.record("社区->关注tab",388);
				}
				else if(position==1)//热门tab
				{
					// plazaTab becomes 0 on the hot tab and 1 on the circles tab; the follow tab
					// leaves it unchanged.
					LockType.plazaTab = 0;

					HashMap<String, String> eventMap = new HashMap<String, String>();
					eventMap.put("广场_热门页", "广场_热门页");
					EventTracker.onEvent(context, eventMap, "event_plaza_circle_home_hot_pv",
							"event_plaza_circle_home_hot_uv",268);

					statsTracker.record("社区->热门tab",389);
				}
				else {
					LockType.plazaTab = 1;

					HashMap<String, String> eventMap = new HashMap<String, String>();
					eventMap.put("广场_我的", "广场_我的");
					EventTracker.onEvent(context, eventMap, "event_plaza_circle_my_pv",
							"event_plaza_circle_my_uv",269);

					statsTracker.record("社区->圈子tab",390);
				}
			}});
	}

	private void setIcon(ImageView imTab, int resId) {
		imTab.setImageResource(resId);
	}

	/**
	 * Requires createView first, since it uses prefs, statsTracker, viewPager and tabLayout.
	 * setDataSource must also come first, because the fragments receive dataSource when built. The
	 * follow fragment is reused across calls.
	 */
	public void setupPages( Context context,FragmentManager fm){
		pagerAdapter=new SquarePagerAdapter(fm);
	if(concernCardFragment == null){
		concernCardFragment = new AttentionFragment(dataSource);
	}
	concernCardFragment.setRefreshCallback(new AttentionFragment.RefreshCallback() {
		@Override
		public void onLoadingChanged(boolean isLoading) {
			// When loading starts, the follow-card flag is cleared, false goes to
			// updateSquareTabIcon and the dot turns white. When loading ends, true goes to
			// updateSquareTabIcon and the dot turns red.
			if(isLoading){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("IS_HAVE_CORCERN_CARD",false);
				editor.commit();
				((MainActivity)SquarePlazaView.this.context).updateSquareTabIcon(false);
				updateCollectPoint(false);
			}else{
				((MainActivity)SquarePlazaView.this.context).updateSquareTabIcon(true);
				updateCollectPoint(true);
			}
		}
	});

	// The add order fixes the indices used by the refresh methods and currentTab: 0 follow, 1 hot,
	// 2 circles.
	pagerAdapter.addFragment(concernCardFragment);//有关注更新卡片
	statsTracker.record("社区->关注tab",388);
	
	pagerAdapter.addFragment(new HotPostFragment(dataSource));// 热门
	pagerAdapter.addFragment(new CircleSquareFragment());//圈子
	viewPager.setAdapter(pagerAdapter);
	//默认显示热门页面
		viewPager.setCurrentItem(1);

	// Custom tab views are set after setupWithViewPager, so the selected look of the default hot
	// tab, index 1, is applied by hand.
	tabLayout.setupWithViewPager(viewPager);
	for(int i = 0 ; i < tabTitles.length;i++){
		TabLayout.Tab tab =tabLayout.getTabAt(i);
		tab.setCustomView(R.layout.tab_custom_collect);
		if(i==1){
			tab.getCustomView().findViewById(R.id.tab_custom_collect_view).setSelected(true);
			((TextView)tab.getCustomView().findViewById(R.id.tab_custom_collect_tv)).setSelected(true);
		}
		((TextView)tab.getCustomView().findViewById(R.id.tab_custom_collect_tv)).setText(tabTitles[i]);
	}

	// With three pages, a limit of 2 keeps every page alive from any current page.
	viewPager.setOffscreenPageLimit(2);
	}
	
	
	public void showHint(){
		 // The flag is cleared first so the hint shows at most once per instance, and the
		 // preference write stops it on later starts. Any exception hides the MainActivity window
		 // view, as when the hint is off.
		 if(hintPopup!=null&&showHint){

				 try {
					 showHint = false;
					 // The x offset is 7/720 of the screen width rounded to four decimals: 0.0097,
					 // so a 1080 px screen gives 10 px. Locale.US keeps a dot separator so
					 // parseFloat accepts the text.
					 Float prop = Float.parseFloat(new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US)).format(7F/720f));
					 int offfset = (int) (prop*screenWidth);
					 hintPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, offfset, (int) DensityUtils.dpToPx(context, 95));
					 SharedPreferences.Editor editor = prefs
							 .edit();
					 editor.putBoolean(hintPrefKey,false);
					 editor.commit();
					 handler.sendEmptyMessageDelayed(1, 3000);
				 }
				 catch (Exception e){
					 ((MainActivity)context).setWindowViewVisible(false);
					 e.printStackTrace();
				 }


			  
		  }
	}

	public void dismissHint() {
		if(hintPopup!=null&&hintPopup.isShowing()){
			hintPopup.dismiss();
		}
		
	}


	/**
	 * Keeps fragments in the order added and ignores nulls; getItem returns the same instance each
	 * time, which the cached casts in the refresh methods rely on.
	 */
	public class SquarePagerAdapter extends FragmentPagerAdapter
	{
		private List<Fragment> fragments = new ArrayList<Fragment>();

		public SquarePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public void addFragment(Fragment fragment)
		{
			if(fragment != null)
			{
				fragments.add(fragment);
			}
		}

		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		public int getCount()
		{
			return fragments.size();
		}
	}



	@Override
	public View getView() {
		return rootView;
	}



	@Override
	public void onClick(View view) {
		 int i = view.getId();
		 if(i == R.id.tv_search) {
			 context.startActivity(new Intent(context,
					 ZpCommunitySearchActivity.class));

		 } else if (i == R.id.iv_publish_img) {

			 // The publish flow stops when the network check returns true, the cooldown refuses,
			 // no user is logged in or the nickname is empty. Statistics are recorded before the
			 // login checks, so taps by logged-out users are counted too.
			 if(appContext.checkNetworkAndTip()){
				 return;
			 }

			if(!permissionChecker.tryProceed(context)) return;


			 trackPublishClick();

			 if(!appContext.isUserLogged()){
				 AppUtils.toLogin(context);
				 return;
			 }
			 if(TextUtils.isEmpty(appContext.getNickname())){
				 AppUtils.toCompleteInfo(context);
				 return;
			 }

			 Intent mIntent = new Intent(context, PublishCardActivity.class);
			 mIntent.putExtra("is_from_home", true);
			 mIntent.putExtra("task", 1);
			 context.startActivity(mIntent);
		 }
	}



	/**
	 * Works only after setupPages, because pagerAdapter is null before it. Page 1 is fetched once
	 * and cached in concernPage; the instanceof test also rejects a null page.
	 */
	public void refreshCircleList(int position,boolean isAdd,int typeId,boolean isDelCard) {
		if(concernPage==null){
			concernPage = (LazyFragment) pagerAdapter.getItem(1);//取第二页
		}

		if(concernPage!=null&&concernPage instanceof HotPostFragment){
			((HotPostFragment)concernPage).updatePraiseState(position, isAdd,typeId,isDelCard);
		}
	}

	/**
	 * filterCircles, updateCircleItem and refreshHotList share one cached reference to page 2.
	 * They forward to it only when it is a CircleSquareFragment.
	 */
	public void filterCircles(int moduleId) {
		if(circlePage==null){
			circlePage = (LazyFragment) pagerAdapter.getItem(2);//取第三页
		}
		if(circlePage!=null&&circlePage instanceof CircleSquareFragment){
			((CircleSquareFragment)circlePage).resetUpNum(moduleId);
		}
	}

	public void updateCircleItem(int cid,int position) {
		if(circlePage==null){
			circlePage = (LazyFragment) pagerAdapter.getItem(2);//取第三页
		}
		if(circlePage!=null&&circlePage instanceof CircleSquareFragment){
			((CircleSquareFragment)circlePage).removeCircleItem(cid,position);
		}
	}

	public void refreshHotList() {
		if(circlePage==null){
			circlePage = (LazyFragment) pagerAdapter.getItem(2);//取第三页
		}
		if(circlePage!=null&&circlePage instanceof CircleSquareFragment){
			((CircleSquareFragment)circlePage).refreshData();
		}
	}



	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returning true consumes every touch that reaches the root itself, so it is not passed up
		// to the parent.
		return true;
	}

	/**
	 * Switches the dot on the follow tab between red and white. Before setupPages the tab or its
	 * custom view is missing, and the resulting NullPointerException is caught.
	 */
	public void updateCollectPoint(boolean isShow){
		try {
			if (isShow) {
				setIcon((ImageView)tabLayout.getTabAt(0).getCustomView()
						.findViewById(R.id.iv_collect_point), R.drawable.shape_new_point_red);

			} else {
				setIcon((ImageView)tabLayout.getTabAt(0).getCustomView()
						.findViewById(R.id.iv_collect_point), R.drawable.shape_new_point_white);
			}
		}catch (NullPointerException e){
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the login state to the follow fragment; does nothing before setupPages creates it.
	 */
	public void setConcernCardVisible(boolean flag) {
		if(concernCardFragment!=null){
			concernCardFragment.setLoginState(flag);
		}
	}





	public void setDataSource(Transferee dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Records the publish-button event, then a per-tab entry chosen by currentTab: 426, 427 or 428
	 * for tabs 0, 1 and 2.
	 */
	private void trackPublishClick() {
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("圈子首页点击发帖按钮", "圈子首页点击发帖按钮");
		EventTracker.onEvent(context, eventMap, "event_plaza_home_sendarticle_but_pv",
				"event_plaza_home_sendarticle_but_uv",314);

		if(statsTracker!=null){
			switch (currentTab){
			case 0:
				statsTracker.record("社区->关注tab->发帖",426);
				break;
			case 1:
				statsTracker.record("社区->热门tab->发帖",427);
				break;
			case 2:
				statsTracker.record("社区->圈子tab->发帖",428);
				break;
			}
		}
	}
	/**
	 * Records the publish-popup event with id 312.
	 */
	private void trackPopupShown() {
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("圈子首页未加圈子点发帖弹窗", "圈子首页未加圈子点发帖弹窗");
		EventTracker.onEvent(context, eventMap, "event_plaza_home_sendarticle_pop_pv",
				"event_plaza_home_sendarticle_pop_uv",312);
	}

	/**
	 * Records the popup's hot-button event with id 313.
	 */
	private void trackHotButtonClick() {
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("圈子首页未加圈子弹窗看热门按钮", "圈子首页未加圈子弹窗看热门按钮");
		EventTracker.onEvent(context, eventMap, "event_plaza_home_sendarticle_hotplaza_but_pv",
				"event_plaza_home_sendarticle_hotplaza_but_uv",313);
	}

}
