/*
 * Shows a single NovelRecommendFragment in the fl_novel_layout container. setupFragment looks the
 * fragment up by tag and adds a new one only when none is found, so a fragment restored after
 * recreation is reused rather than added twice.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;

public class NovelHomePagerActivity extends BaseActivity {
	private FrameLayout layout;
	private FragmentManager fragmentManager;
	private NovelRecommendFragment homeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_home_pager);
		setupFragment();
	}

	private void setupFragment() {
		layout = (FrameLayout) findViewById(R.id.fl_novel_layout);
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction tx = fragmentManager.beginTransaction();
		homeFragment = (NovelRecommendFragment) fragmentManager.findFragmentByTag("NovelHomeFragment");
		if (homeFragment == null) {
			homeFragment = new NovelRecommendFragment();
			tx.add(R.id.fl_novel_layout, homeFragment,"NovelHomeFragment");
		}
		// Allowing state loss lets the commit go through even after state was saved, but then this
		// add may be lost on restore.
		tx.commitAllowingStateLoss();
	}
}
