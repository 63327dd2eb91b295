/*
 * Shows the details of one weiman work, loaded by a WeiManDetailPresenter built from the id in the
 * intent. The presenter exists only when that id is non-zero, so its release is guarded by a null
 * check. Loaded lists come back through onListLoaded, which calls refresh on the presenter's
 * adapter, and a login reloads page 0 of type 0.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.WeiManDetailAdapter;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.SearchPresenter;
import cn.qualelor.cartoon.presenter.WeiManDetailPresenter;

import java.util.List;

import org.json.JSONObject;

/**
 * 查看微漫详情
 */
public class WeiManDetailActivity extends BaseActivity implements SearchPresenter.SearchListener {
	
	public static final String EXTRA_WEIMAN_ID = "weimanid";
    
	protected WeiManDetailPresenter presenter;
	private View backLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("WeiManDetailActivity");
		
		setContentView(R.layout.weiman_detail_view);
		
		backLayout = this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackListener(this));
		Intent intent = this.getIntent();
		
		
		long weimanId = intent.getLongExtra(EXTRA_WEIMAN_ID, 0);
		// A missing or zero id leaves presenter null and loads nothing.
		if(weimanId!=0){
			presenter = new WeiManDetailPresenter(this,weimanId,this);
			presenter.setType(0);
			presenter.load(0, true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			presenter.release();
		}
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();
		if (presenter != null) {
			presenter.release();
		}
	}


	@Override
	public void onLoginSuccess(UserInfo2 userInfo) {
		presenter.setType(0);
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
		// The presenter owns the adapter; the cast assumes it is a WeiManDetailAdapter.
		WeiManDetailAdapter adapter = (WeiManDetailAdapter) presenter.getAdapter();
		adapter.refresh();
	}

	
}
