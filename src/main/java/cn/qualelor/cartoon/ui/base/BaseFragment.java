/*
 * Base fragment that keeps references to its host activity and its arguments. On resume and pause
 * it reports page start and end to two statistics libraries under mPageName. newInstance builds a
 * fragment by reflection and attaches the given arguments.
 */
package cn.qualelor.cartoon.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import cn.qualelor.cartoon.umeng.UmengPageStats;

import com.wbtech.ums.UmsAgent;

public class BaseFragment extends Fragment {

	protected Activity mBaseAc;
	protected Bundle args;
    protected String mPageName = "BaseFragment";

	@Override
	public void onCreate(@Nullable
	Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read once here; later setArguments calls do not update args.
		args = getArguments();	
	}
	
	protected void setPageName(String pageName) {
		mPageName = pageName;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mBaseAc = activity;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		UmengPageStats.onPageStart(mPageName);
        UmsAgent.onFragmentResume(mBaseAc, mPageName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UmengPageStats.onPageEnd(mPageName);
        UmsAgent.onPause(getActivity());
	}
	
	public boolean onBackPress() {
		return false;
	}
	
	/**
	 * Needs a class with an accessible no-argument constructor. The result is cast unchecked to
	 * the caller's type, so a wrong T fails only where the result is used.
	 */
	public static <T extends Fragment> T newInstance(Class cls, Bundle args) {
		Fragment fragment = null;
		try {
			fragment = (Fragment) cls.newInstance();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		fragment.setArguments(args);
		return ((T) fragment);
	}

}
