/*
 * Shows the main weiman list with a sort button, a search filter, and buttons for making, own
 * works, collections and messages, each wired to its own listener class. A SearchPresenter created
 * with SORT_ALL loads page 0 in onCreate and again after login, when the sort button is also
 * reset. selectSort keeps the sort button's icon and label in step with a sort index. The
 * presenter is released on both onFinish and onDestroy.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.SearchFilterHelper;
import cn.qualelor.cartoon.presenter.SearchPresenter;

import java.util.List;

import org.json.JSONObject;

/**
 * 微漫列表
 */
public class WeiManViewActivity extends BaseActivity implements SearchPresenter.SearchListener {
	
	/**
	 * Sort indexes 0 to 2; selectSort uses them to index sortIcons and sortLabels.
	 */
	public static final int SORT_ALL = 0;
	public static final int SORT_HOT = 1;
	public static final int SORT_NEW = 2;
	protected String[] sortLabels;
	protected int[] sortIconIds;
	protected PopupWindow sortPopup;
	protected static int[] sortIcons = { R.drawable.icon_shandian,
		    R.drawable.icon_zan, R.drawable.icon_reyi };
	
	public int sortType;

	SearchPresenter presenter;
	private View backLayout;

	// 菜单按钮
	private RadioButton sortButton;
	private RadioButton myButton;
	private RadioButton collectButton;
	private RadioButton messageButton;
	private Button makeButton;
	private Button searchButton;
	/** 筛选帮助类 **/
	private SearchFilterHelper filterHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("WeiManViewActivity");
		
		setContentView(R.layout.weiman_view);
		sortType = WeiManViewActivity.SORT_ALL;
		presenter = new SearchPresenter(this,sortType,0,this);
		backLayout = this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackListener(this));
		makeButton = (Button) findViewById(R.id.make_btn);
		makeButton.setOnClickListener(new WeiManMakeClickListener(this));
		sortLabels = getResources().getStringArray(R.array.weiman_filter);
		// sortIconIds holds a second icon set in the same 0-to-2 order as sortIcons; selectSort
		// itself only reads sortIcons.
		sortIconIds = new int[3];
		sortIconIds[0] = R.drawable.icon_shandianx;
		sortIconIds[1] = R.drawable.icon_zanx;
		sortIconIds[2] = R.drawable.icon_reyix;
		searchButton = (Button) findViewById(R.id.search_btn);
		// The helper is tied to the search button with the value 1 and the default filter; its
		// results come back through WeiManSearchFilterListener.
		filterHelper = new SearchFilterHelper(this,
				searchButton,1
					,SearchFilterHelper.DEFAULT_FILTER
					,new WeiManSearchFilterListener(this));
		filterHelper.init(null);
		
		sortButton = (RadioButton) findViewById(R.id.sort_btn);
		sortButton.setOnClickListener(new WeiManSortClickListener(this));
		myButton = (RadioButton) findViewById(R.id.my_btn);
		myButton.setOnClickListener(new WeiManMyClickListener(this));
		collectButton = (RadioButton) findViewById(R.id.collect_btn);
		collectButton.setOnClickListener(new WeiManCollectClickListener(this));
		messageButton = (RadioButton) findViewById(R.id.message_btn);
		messageButton.setOnClickListener(new WeiManMessageClickListener(this));
		// 作品列表
		presenter.setType(WeiManViewActivity.SORT_ALL);
		presenter.load(0, true);
	}
	/**
	 * pos picks both the button drawable and its text, so it must be 0, 1 or 2, and sortLabels
	 * must have at least pos + 1 entries.
	 */
	protected void selectSort(int pos){
		sortButton.setButtonDrawable(sortIcons[pos]);
		sortButton.setText(sortLabels[pos]);
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.release();
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();
		presenter.release();
	}
	


	@Override
	public void onLoginSuccess(UserInfo2 userInfo) {
		 // After login the list goes back to SORT_ALL from page 0 and the button shows the first
		 // sort again.
		 presenter.setType(WeiManViewActivity.SORT_ALL);
		 presenter.load(0, true);
		 selectSort(WeiManViewActivity.SORT_ALL);
	}
	@Override
	public void onLoginFail(Message msg) {
	}


	@Override
	public void onLoadResult(int type, int margin, int count, int pagesize,
			int currentPage, List<SquareWork> list, boolean isFullScreen,
			JSONObject result) {
		  // Compares the presenter's type with currentPage and, when they differ, redraws the sort
		  // button for index currentPage, so currentPage must be 0 to 2 here. For example, type 0
		  // with currentPage 2 shows the third icon and label.
		  if(presenter.getType()!=currentPage){
			selectSort(currentPage);
		  }
	}


	@Override
	public void onListLoaded(int type, int margin, int count, int pagesize,
			int currentPage, List<SquareWork> list, boolean isFullScreen) {
		
	}
}
