/*
 * Shows the novel rank screen. The shared search bar is hidden, the title is set to the novel_rank
 * string, and the back button finishes the activity. One NovelRankFragment is placed in fl_layout;
 * it is looked up by tag first and added only when absent, so a restored fragment is not added
 * again.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;

public class NovelRankActivity extends BaseActivity {
	private FrameLayout layout;
	private FragmentManager fragmentManager;
	private NovelRankFragment rankFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_rank);
		setupRankViews();
	}

	private void setupRankViews() {
		layout = (FrameLayout) findViewById(R.id.fl_layout);
		LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search_layout);
		llSearch.setVisibility(View.GONE);
		TextView tvTitle = (TextView) findViewById(R.id.tv_tiitle);
		tvTitle.setText(R.string.novel_rank);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction tx = fragmentManager.beginTransaction();
		rankFragment = (NovelRankFragment) fragmentManager.findFragmentByTag("NovelRankFragment");
		if (rankFragment == null) {
			rankFragment = new NovelRankFragment();
			tx.add(R.id.fl_layout, rankFragment,"NovelRankFragment");
		}
		// Committing with state loss allowed means this add may be dropped if state was already
		// saved.
		tx.commitAllowingStateLoss();
	}
}
