/*
 * Hosts one StripFragment in a collapsing-toolbar screen titled 条漫, with the toolbar's divider
 * line hidden.
 */
package cn.qualelor.cartoon.tiaoman;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;

public class TiaomanHomePagerActivity extends CollapsingToolbarActivity {
	private StripFragment tiaomanFragment;
	private FragmentManager fragmentManager;
	private FrameLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tiaoman_home_pager);
		hideCollToolBarLine();
		setTitle("条漫");
		initFragment();
	}

	private void initFragment() {
		container = (FrameLayout) findViewById(R.id.fl_tiaoman_layout);
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fTransaction = fragmentManager.beginTransaction();
		String tag = "TiaomanFragment";
		// After a recreation, the fragment manager may already hold the fragment under this tag,
		// so it is reused instead of being added a second time.
		tiaomanFragment = (StripFragment) fragmentManager.findFragmentByTag(tag);
		if (tiaomanFragment == null) {
			tiaomanFragment = new StripFragment();
			fTransaction.add(R.id.fl_tiaoman_layout, tiaomanFragment, tag);
		}
		// commitAllowingStateLoss does not throw if the state has already been saved; the
		// transaction is committed even when it adds nothing.
		fTransaction.commitAllowingStateLoss();
	}

}
