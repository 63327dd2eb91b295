/*
 * Shows the reported items of one circle in two titled tabs, each backed by a ReportListFragment:
 * type 0 first, type 1 second. The circle id comes from the "circleid" extra and must be read
 * before setupTabs, because buildTabs passes it to both fragments. setupTabs fills the title and
 * fragment lists, puts them in a TitledFragmentAdapter on the ViewPager, and links the TabLayout
 * so that selecting or reselecting a tab moves the pager.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.TitledFragmentAdapter;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

public class ZpToReportActivity extends BaseActivity implements
		View.OnClickListener {
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private List<Fragment> fragments = null;
	private List<String> titles = null;
	private ReportListFragment pendingFragment = null;
	private ReportListFragment deletedFragment = null;
	private int circleId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zp_to_report_activity);
		// Order matters: the id must be known before buildTabs, and the views must exist before
		// setupTabs uses tabLayout and viewPager.
		readCircleId();
		initViews();
		setupTabs();
	}

	private void readCircleId() {
		if (getIntent() != null) {
			// A missing extra leaves circleId at 0, and the fragments receive that value.
			circleId = getIntent().getIntExtra("circleid", 0);
		}
	}

	public void initViews() {
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		RelativeLayout back = (RelativeLayout) findViewById(R.id.back_layout);
		RelativeLayout options = (RelativeLayout) findViewById(R.id.rl_go_home_right);
		TextView title = (TextView) findViewById(R.id.title_txt);
		title.setText(R.string.square_toreport_list);
		back.setOnClickListener(this);
		options.setOnClickListener(this);
		title.setOnClickListener(this);
	}

	public void setupTabs() {
		buildTabs();
		tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)));
		tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));
		TitledFragmentAdapter adapter = new TitledFragmentAdapter(
				getSupportFragmentManager(), fragments, titles);
		viewPager.setAdapter(adapter);
		// Starts on the first page, the type 0 list.
		viewPager.setCurrentItem(0);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout
				.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {

					}

					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						viewPager.setCurrentItem(tab.getPosition());
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
						viewPager.setCurrentItem(tab.getPosition());
					}
				});
	}

	/**
	 * Appends to the lists, so titles and fragments share indices: 0 is the type 0 tab and 1 is
	 * the type 1 tab.
	 */
	public void buildTabs() {
		if (titles == null) {
			titles = new ArrayList<String>();
		}
		titles.add("待处理");
		titles.add("已删除");
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
		}
		// Each fragment is created only while its field is null, and gets its type and the circle
		// id before it is added.
		if (pendingFragment == null) {
			pendingFragment = new ReportListFragment();
			pendingFragment.setType(0);
			pendingFragment.setTargetId(circleId);
		}
		if (deletedFragment == null) {
			deletedFragment = new ReportListFragment();
			deletedFragment.setType(1);
			deletedFragment.setTargetId(circleId);
		}
		fragments.add(pendingFragment);
		fragments.add(deletedFragment);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.title_txt:
			intent.setClass(ZpToReportActivity.this,
					ZpMembersManagementActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpClient.getInstance().cancelTag(this);
		// Both lists are cleared and set to null after the HTTP requests tagged with this activity
		// are cancelled.
		if (fragments != null) {
			fragments.clear();
			fragments = null;
		}
		if (titles != null) {
			titles.clear();
			titles = null;
		}
	}

}
