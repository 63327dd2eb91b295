/*
 * Shows a three-tab message screen. The "msg_type" extra chooses the pages, and the tab badges
 * show the per-category counts from the "msg_num" extra. onCreate reads both extras and sums the
 * counts into totalMsgCount, then builds views before tabs, since initTabs needs the pager and tab
 * layout that initViews finds. A RefreshEvent clears one category's count and badge and lowers the
 * total, and selecting a page hides that page's badge. On back, setResultAndFinish sends the
 * counts and total back to the caller with result code 400.
 */
package cn.qualelor.cartoon.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.FragmentTabAdapter;
import cn.qualelor.cartoon.bean.SquareMsgNum;
import cn.qualelor.cartoon.event.RefreshEvent;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MsgCommentActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
	private TabLayout tabLayout;
	private ViewPager viewPager;

	private String[] tabTitles;

	private FragmentTabAdapter pagerAdapter;
	private AppContext appContext;
	private Intent intent;
	private SquareMsgNum msgNum;
	private TextView titleView;
	/**
	 * These values are matched against RefreshEvent.getType(): 1 clears the 社区 tab (index 2), 2
	 * the 漫画 tab (0) and 3 the 小说 tab (1).
	 */
	private int typeWorks = 1; //为typeWorks的时候标示该条消息已读，下同
	private int typeCartoon = 2;
	private int typeStory = 3;
	/**
	 * Starts as the sum of the three counts and goes down as events clear categories. It stays 0
	 * when no msg_num extra was passed, and it is returned as msg_all_num.
	 */
	public int totalMsgCount;
	private int msgType; // 传入的消息type，决定标题和各页内容
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_comment);
		EventBus.getDefault().register(this);
		appContext = AppUtils.getAppContext(mThis);
		intent = getIntent();
		msgNum = (SquareMsgNum) intent.getSerializableExtra("msg_num");
		// Defaults to 1 when absent; any other value selects the praise pages and the square
		// title.
		msgType = intent.getIntExtra("msg_type",  1);
		// Without msg_num the badges stay hidden, refresh events are ignored and no result is set
		// on exit.
		if (msgNum != null) {
			totalMsgCount = msgNum.getWorks() + msgNum.getCartoon() + msgNum.getStory();
		}
		tabTitles = new String[]{"漫画", "小说", "社区"};
		initViews();
		initTabs();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_txt);
		if(msgType == 1){
			titleView.setText(getResources().getString(R.string.square_work_item_comment));
		} else {
			titleView.setText(getResources().getString(R.string.square_title));
		}
		tabLayout = (TabLayout) findViewById(R.id.msgTabLayout);
		viewPager = (ViewPager)  findViewById(R.id.msgViewPager);
		viewPager.setOnPageChangeListener(this);
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setResultAndFinish only stores the result, so finish is still needed to close
				// the screen.
				setResultAndFinish();
				finish();
			}
		});
	}

	/**
	 * Writes the possibly reduced counts under msgInfo and the running total under msg_all_num
	 * onto the launch intent, and returns it with code 400. It does nothing when msgNum is null.
	 */
	public void setResultAndFinish() {
		if (msgNum != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("msgInfo", msgNum);
			intent.putExtra("msg_all_num", totalMsgCount);
			intent.putExtras(bundle);
			setResult(400, intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, including after the back key has set the result and
		// finished the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResultAndFinish();
			finish();
		}
		return false;
	}

	private void initTabs() {
		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), mThis);
		// msg_type 1 gives the square message, notice and comment pages; any other value gives
		// praise lists 1 and 2 and the thumb-up page, under the same tab titles.
		if(msgType == 1){
			pagerAdapter.addFragment(new SquareMessageFragment());
			pagerAdapter.addFragment(new SquareNoticeFragment());
			pagerAdapter.addFragment(new CommentMessageFragment());
		} else {
			pagerAdapter.addFragment(PraiseListFragment.newInstance(1));
			pagerAdapter.addFragment(PraiseListFragment.newInstance(2));
			pagerAdapter.addFragment(new ThumbUpMessageFragment());
		}
		viewPager.setAdapter(pagerAdapter);
		// setupWithViewPager makes one tab per adapter page, and the loop then swaps in custom
		// views. The adapter and tabTitles must both hold three entries, or getTabAt returns null.
		tabLayout.setupWithViewPager(viewPager);
		for (int i = 0; i < tabTitles.length; i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			View view = AppUtils.getInflater(mThis).inflate(R.layout.tab_msg_custom_view, null);
			tab.setCustomView(view);

			TextView tv = (TextView) view.findViewById(R.id.tab_custom_tv);
			TextView num = (TextView) view.findViewById(R.id.tab_custom_number_tv);
			// A badge shows only for a positive count, and INVISIBLE keeps its space. Tab 0 shows
			// the cartoon count, tab 1 story and tab 2 works.
			if (i == 0) {   //漫画
				if (msgNum != null && msgNum.getCartoon() > 0) {
					num.setVisibility(View.VISIBLE);
					num.setText("" + msgNum.getCartoon());
				}else{
					num.setVisibility(View.INVISIBLE);
				}
			} else if (i == 1) {  //小说
				if (msgNum != null && msgNum.getStory() > 0) {
					num.setVisibility(View.VISIBLE);
					num.setText("" + msgNum.getStory());
				} else {
					num.setVisibility(View.INVISIBLE);
				}
			} else if (i == 2) {  // 社区
				// The third tab's custom view starts in the selected state.
				view.setSelected(true);
				tv.setSelected(true);
				if (msgNum != null && msgNum.getWorks() > 0) {
					num.setVisibility(View.VISIBLE);
					num.setText("" + msgNum.getWorks());
				} else {
					num.setVisibility(View.INVISIBLE);
				}
			}
			tv.setText(tabTitles[i]);
		}
		// Keeps the custom views' selected state in step with the tab selection and moves the
		// pager to the chosen tab.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tab_custom_number_tv);
				tab.getCustomView().findViewById(R.id.tab_custom_view).setSelected(true);
				tab.getCustomView().findViewById(R.id.tab_custom_tv).setSelected(true);
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				tab.getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
				tab.getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	/**
	 * Uses GONE, so unlike setTabBadgeVisible the hidden badge frees its space. The position must
	 * name an existing tab.
	 */
	public void hideTabBadge(int position){
		View msgBadge = tabLayout.getTabAt(position).getCustomView().findViewById(R.id.tab_custom_number_tv);
		msgBadge.setVisibility(View.GONE);
	}

	// 收到消息刷新事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshMsgEvent(RefreshEvent event) {
		// Example: works 3, cartoon 2 and story 0 give a total of 5. A type-2 event hides tab 0's
		// badge, lowers the total to 3 and zeroes cartoon. A repeated type-2 event then changes
		// only msg_type.
		if(msgNum != null){
			int type = event.getType();
			if (event.isNewMsg()) {
				// msg_type 1 marks the event as new, otherwise 2; the value goes back to the
				// caller inside msgInfo.
				msgNum.setMsg_type(1);
			} else {
				msgNum.setMsg_type(2);
			}
			if (type == typeWorks) {
				setTabBadgeVisible(2, false);
				if (msgNum.getWorks() > 0) {
					totalMsgCount -= msgNum.getWorks();
					msgNum.setWorks(0);
				}
			} else if (type == typeCartoon) {
				setTabBadgeVisible(0, false);
				if (msgNum.getCartoon() > 0) {
					totalMsgCount -= msgNum.getCartoon();
					msgNum.setCartoon(0);
				}
			} else if (type == typeStory) {
				setTabBadgeVisible(1, false);
				if (msgNum.getStory() > 0) {
					totalMsgCount -= msgNum.getStory();
					msgNum.setStory(0);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register in onCreate so the destroyed activity stops receiving events.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int pos) {
		// Opening a page hides its badge, but leaves its count in msgNum and in totalMsgCount
		// unchanged.
		TextView tv = (TextView) tabLayout.getTabAt(pos).getCustomView().findViewById(R.id.tab_custom_number_tv);
		if (tv.getVisibility() == View.VISIBLE) {
			tv.setVisibility(View.GONE);
		}
		tabLayout.getTabAt(pos).getCustomView().findViewById(R.id.tab_custom_view).setSelected(true);
		tabLayout.getTabAt(pos).getCustomView().findViewById(R.id.tab_custom_tv).setSelected(true);
		tabLayout.getTabAt(pos).getCustomView().findViewById(R.id.tab_custom_number_tv).setSelected(true);
		viewPager.setCurrentItem(tabLayout.getTabAt(pos).getPosition());

		// Clears the selected state of the other two tabs. The last branch covers position 2, so
		// this code assumes exactly three tabs.
		if (pos == 0) {
			tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
			tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
			tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_custom_number_tv).setSelected(false);

			tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
			tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
			tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_custom_number_tv).setSelected(false);
		} else if (pos == 1) {
			tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
			tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
			tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_number_tv).setSelected(false);

			tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
			tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
			tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_custom_number_tv).setSelected(false);
		} else {
			tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
			tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
			tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_custom_number_tv).setSelected(false);

			tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
			tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
			tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_number_tv).setSelected(false);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * 显示或隐藏tab的角标
	 *
	 * @param pos     tab的下标
	 * @param visible true显示 false隐藏
	 */
	public void setTabBadgeVisible(int pos, boolean visible) {
		// A NullPointerException, such as one from a position with no tab, is caught and printed
		// instead of ending the activity.
		try {
			if (visible) {
				((TextView) tabLayout.getTabAt(pos).getCustomView().findViewById(R.id.tab_custom_number_tv)).setVisibility(View.VISIBLE);
			} else {
				((TextView) tabLayout.getTabAt(pos).getCustomView().findViewById(R.id.tab_custom_number_tv)).setVisibility(View.INVISIBLE);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

}
