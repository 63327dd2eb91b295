/*
 * Abstract fragment that delays loadData until its view exists and it is visible to the user, then
 * runs it at most once per instance. onActivityCreated and setUserVisibleHint both call lazyLoad,
 * so loading happens on whichever of the two comes second. It also saves and restores its hidden
 * state across recreation and reports page statistics on resume and pause.
 */
package cn.qualelor.cartoon.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.qualelor.cartoon.umeng.UmengPageStats;

import com.wbtech.ums.UmsAgent;

public abstract class LazyFragment extends Fragment {

	protected Activity hostActivity;
    protected String pageName = "BaseFragment";

	private static final String stateKey = "STATE_SAVE_IS_HIDDEN";
	private boolean viewCreated;
	protected boolean visibleToUser;
	/**
	 * True until loadData has run. lazyLoad clears it so later visibility changes do not load
	 * again.
	 */
	private boolean loaded = true;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		hostActivity = (Activity) context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reapplies the hidden or shown state saved in onSaveInstanceState;
		// commitAllowingStateLoss lets this commit run during restoration.
		if(savedInstanceState != null){
			boolean isSupportHidden = savedInstanceState.getBoolean(stateKey);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (isSupportHidden) {
				ft.hide(this);
			} else {
				ft.show(this);
			}
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onActivityCreated(@Nullable
	Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewCreated = true;
		lazyLoad();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		UmengPageStats.onPageStart(pageName);
        UmsAgent.onFragmentResume(getActivity(), pageName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UmengPageStats.onPageEnd(pageName);
        UmsAgent.onPause(getActivity());
	}


	protected void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(getUserVisibleHint()){
			visibleToUser = true;
			lazyLoad();
		}else{
			visibleToUser = false;
			createContentView();
		}
	}

	// 保存Fragment的挂载状态
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(stateKey, isHidden());
	}

	protected void lazyLoad() {
		// Example: if the hint turns true before onActivityCreated, this returns without loading,
		// and the later onActivityCreated call does the load.
		if (viewCreated && visibleToUser){
			if (loaded) {
				loadData();
				loaded = false;
			}
		}
	}
	
	public boolean shouldReload(){
	    return false;
    }

	/**
	 * Called by the host each time this fragment's tab is selected.
	 */
	public void onTabRequest(int position) {
	}

	public abstract void loadData();

	public abstract View createContentView();

}
