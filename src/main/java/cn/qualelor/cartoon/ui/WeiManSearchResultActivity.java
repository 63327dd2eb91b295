/*
 * Shows search results for a keyword passed in the intent under EXTRA_SEARCH. A SearchPresenter
 * built with source type 2 gets the keyword and loads page 0 at creation, and again after a login.
 * Both load callbacks here are empty, so results aren't used in this class.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.SearchPresenter;

import java.util.List;

import org.json.JSONObject;

/**
 * 微漫搜索结果
 */
public class WeiManSearchResultActivity extends BaseActivity implements SearchPresenter.SearchListener {
	
	public static final String EXTRA_SEARCH = "search";
	
	protected SearchPresenter presenter;
	protected int sourceType;
	private View backLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("WeiManSearchResultActivity");
		setContentView(R.layout.weiman_search);
		backLayout = this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackListener(this));
		Intent intent = this.getIntent();
		
		
		String search = intent.getStringExtra(EXTRA_SEARCH);
		// 作品列表
		sourceType = 2;
		presenter = new SearchPresenter(this,sourceType,0,this);
		presenter.setKeyword(search);
		presenter.load(0, true);
	}


	@Override
	public void onLoginSuccess(UserInfo2 userInfo) {
		presenter.load(0, true);
	}


	@Override
	public void onLoginFail(Message msg) {
	}


	@Override
	public void onLoadResult(int type, int margin, int count, int pagesize,
			int currentPage, List<SquareWork> list, boolean isFullScreen,
			JSONObject result) {
	}


	@Override
	public void onListLoaded(int type, int margin, int count, int pagesize,
			int currentPage, List<SquareWork> list, boolean isFullScreen) {
		
	}
}
