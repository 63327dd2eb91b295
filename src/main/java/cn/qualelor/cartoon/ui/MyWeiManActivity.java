/*
 * Lists the works of one user, either the signed-in user or another user whose id, name and face
 * come in through the intent. A WorksPresenter owns the list and its adapter. The activity only
 * sets its type (0, 1 or 2 from the three tab callbacks) and asks it to reload from page 0.
 * Full-screen load results carry three totals that are copied into the adapter, and the presenter
 * is released on both onFinish and onDestroy.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bitmap.cache.loader.ImageLoader;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.WorksAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.SearchPresenter;
import cn.qualelor.cartoon.presenter.WorksPresenter;

import java.util.List;

import org.json.JSONObject;

/**
 * 用于查看用户自己 / 他人的作品
 */
public class MyWeiManActivity extends BaseActivity implements WorksAdapter.WorksListener,SearchPresenter.SearchListener{

	/**
	 * Intent keys read in onCreate: the target user id, plus the name and face used only when that
	 * id isn't the signed-in user's.
	 */
	public static final String EXTRA_TARGET = "target";
	public static final String EXTRA_TARGET_NAME = "target_name";
	public static final String EXTRA_TARGET_FACE = "target_face";
	
	/**
	 * Tab indexes 0 to 2, matching the three entries of tabIcons and the type values the tab
	 * callbacks pass to the presenter.
	 */
	public static final int TAB_WORKS = 0;
	public static final int TAB_GOOD = 1;
	public static final int TAB_COLLECT = 2;
	
	protected TextView tabLabel;
	protected TextView subtitleText;
	protected ImageView tabIcon;
	
	protected static int[] tabIcons = { R.drawable.icon_shandian,
		    R.drawable.icon_zan, R.drawable.icon_reyi };
	protected String[] tabLabels;
	protected int[] tabIconIds;
	protected PopupWindow filterPopup;

	protected WorksPresenter listPresenter;
	protected TextView titleText;
	protected ImageLoader api;

	protected int targetId;

	private View backLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("MyWeiManActivity");
		api = ApiClient.getImageLoader(this);
		setContentView(R.layout.my_weiman);
		AppContext appcontext = AppUtils.getAppContext(this);
		int uid = appcontext.getUserId();
		
		Intent intent = this.getIntent();
		
		// Without the extra, targetId defaults to the signed-in user's id, so the screen shows
		// that user's own works with the app's stored face and nickname.
		targetId = intent.getIntExtra(EXTRA_TARGET, uid);
		
		titleText = (TextView) findViewById(R.id.title_txt);
		
		String faceStr =appcontext.getUserFace();
		String name = appcontext.getNickname();
		
		// For another user the title changes, and the face and name come from the intent extras
		// instead; either is null if the caller didn't send it.
		if(targetId!=uid){
			titleText.setText(getResources().getString(R.string.ta_works));
			faceStr = intent.getStringExtra(EXTRA_TARGET_FACE);
			name = intent.getStringExtra(EXTRA_TARGET_NAME);
		} 
		listPresenter = new WorksPresenter(this, targetId,this, faceStr, name, this);
		this.backLayout = this.findViewById(R.id.back_layout);
		this.backLayout.setOnClickListener(AppUtils.getBackListener(this));
		// The first tab's type with page 0 starts the list; the tab callbacks and onLoginSuccess
		// repeat the same setType and load pair for their own type.
		listPresenter.setType(0);
		listPresenter.load(0, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		listPresenter.release();
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();
		listPresenter.release();
	}
	/**
	 * pos indexes both tabLabels and tabIcons, so it must be 0, 1 or 2.
	 */
	protected void selectTab(int pos){
		tabLabel.setText(tabLabels[pos]);
		tabIcon.setBackgroundResource(tabIcons[pos]);
	}
	
	
	@Override
	public void onLoginSuccess(UserInfo2 userInfo) {
		// After a login the list goes back to type 0 and reloads from page 0.
		listPresenter.setType(0);
		listPresenter.load(0, true);
	}


	@Override
	public void onLoginFail(Message msg) {
	}

	@Override
	public void onLoadResult(int type, int margin, int count, int pagesize,
			int currentPage, List<SquareWork> list, boolean isFullScreen,
			JSONObject result) {
			      try {
			    	  
			      // Only full-screen results carry the totals. A missing or null key counts as 0,
			      // so a result holding only count 12 gives totals of 12, 0 and 0. A JSON or cast
			      // failure is printed, and any totals after the failing step stay as they were.
			      if(isFullScreen){
			    	int alllikes = result.isNull("count") ? 0 : result.getInt("count");
			        WorksAdapter adapter = (WorksAdapter) listPresenter.getAdapter();
			        adapter.setCount(alllikes);
			    	int maxlikes = result.isNull("god_count") ? 0 : result.getInt("god_count");
			        adapter.setGodCount(maxlikes);
			    	int collects = result.isNull("collect_count") ? 0 : result.getInt("collect_count");
			        adapter.setCollectCount(collects);
			      }
			  	}catch (Exception e) {
		  		e.printStackTrace();
		  	}
				}

		@Override
		public void onAllTabClick(View btn,
				TextView textview) {
			listPresenter.setType(0);
			listPresenter.load(0, true);
		}

		@Override
		public void onGodTabClick(View btn,
				TextView textview) {
			listPresenter.setType(1);
			listPresenter.load(0, true);
		}

		@Override
		public void onCollectTabClick(View btn,
				TextView textview) {
			listPresenter.setType(2);
			listPresenter.load(0, true);
		}

	@Override
	public void onListLoaded(int type, int margin, int count, int pagesize,
			int currentPage, List<SquareWork> list, boolean isFullScreen) {
	}

}
