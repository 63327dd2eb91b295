/*
 * Hosts the four bottom tabs as fragments in one container and switches between them by showing
 * one and hiding the rest. onCreate first reuses fragments the FragmentManager restored under each
 * tab's tag and creates the missing ones. It then selects a tab, routes the incoming link, the
 * target kept in preferences and the splash jump target, and starts the update check. onNewIntent
 * repeats the tab choice and jump handling for a later launch. The collect fragment's edit state
 * and the public methods let child pages hide the bottom bar, the mask or the square red point.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.cartoon.ZpNewHomeFragment;
import cn.qualelor.cartoon.ui.collect.CollectFragment;
import cn.qualelor.cartoon.ui.mine.FragmentMineNew;
import cn.qualelor.cartoon.ui.newsquare.NewSquareHomeFragment;
import cn.qualelor.cartoon.update.UpdateManager;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;
import cn.qualelor.cartoon.util2.DeepLinkHandler;
import cn.qualelor.cartoon.util2.LockType;

/**
 * 主界面：底部四个标签，首页、社区、书架、我的。
 * 启动时按 LockType.KEY_JUMP_TYPE / KEY_JUMP_VALUE 打开闪屏广告指向的内容（isone 为真时只打开一次），
 * 并打开外部链接保存下来的书籍；square 为真时切到社区标签；并检查新版本。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Tab indices; they must match the order of tabViews, the fragments array and the tag suffix.
	 */
	private static final int TAB_HOME = 0;
	private static final int TAB_SQUARE = 1;
	private static final int TAB_COLLECT = 2;
	private static final int TAB_MINE = 3;

	/** 夜间模式切换（我的页面的夜间模式开关使用） */
	public BrightnessHelper nightModeController;

	/** 社区关注提示是否还会显示 */
	public boolean showConcernHint = true;

	private View bottomBar;
	private View windowView;
	private View squarePoint;
	private View[] tabViews;
	private LazyFragment[] fragments = new LazyFragment[4];
	/**
	 * -1 means nothing is shown yet, so the first selectTab call always runs its transaction.
	 */
	private int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("MainActivity");
		setContentView(R.layout.activity_main);
		// Exposes the zpNightMode controller under a public field that the mine page's night
		// switch reads.
		nightModeController = zpNightMode;

		bottomBar = findViewById(R.id.ll_main_bottom_bar);
		windowView = findViewById(R.id.view_window_mask);
		squarePoint = findViewById(R.id.iv_square_point);
		// The order must follow the TAB_ constants, because onClick uses a view's array index as
		// the tab index.
		tabViews = new View[] { findViewById(R.id.tab_home_Layout),
				findViewById(R.id.tab_square_Layout),
				findViewById(R.id.tab_collect_Layout),
				findViewById(R.id.tab_mine_Layout) };
		for (View tab : tabViews) {
			tab.setOnClickListener(this);
		}

		// After the activity is recreated, added fragments come back by tag; looking them up first
		// keeps a second instance from being added under the same tag.
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = (LazyFragment) fm.findFragmentByTag(tabTag(i));
		}
		// Only tabs that were not restored get a new fragment.
		if (fragments[TAB_HOME] == null) {
			fragments[TAB_HOME] = new ZpNewHomeFragment();
		}
		if (fragments[TAB_SQUARE] == null) {
			fragments[TAB_SQUARE] = new NewSquareHomeFragment();
		}
		if (fragments[TAB_COLLECT] == null) {
			fragments[TAB_COLLECT] = new CollectFragment();
		}
		if (fragments[TAB_MINE] == null) {
			fragments[TAB_MINE] = new FragmentMineNew();
		}
		// 书架进入编辑状态时隐藏底部栏，让出位置给删除栏
		((CollectFragment) fragments[TAB_COLLECT])
				.setEditStateListener(new CollectFragment.EditStateListener() {
					@Override
					public void onEditStateChanged(boolean isEditing) {
						// Editing passes 0, which hides the bar; leaving edit mode passes 1, which
						// shows it.
						applyBottomBarVisibility(isEditing ? 0 : 1);
					}
				});

		selectTab(getIntent().getBooleanExtra("square", false) ? TAB_SQUARE : TAB_HOME);

		DeepLinkHandler linkHandler = new DeepLinkHandler(this);
		linkHandler.handleLinkedMeIntent();
		linkHandler.openFromPreferences();
		openJumpTarget(getIntent());
		new UpdateManager(this).startUpdate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the first launch
		// intent.
		setIntent(intent);
		if (intent.getBooleanExtra("square", false)) {
			selectTab(TAB_SQUARE);
		}
		openJumpTarget(intent);
	}

	/**
	 * 打开闪屏广告指向的内容：1 漫画，2 小说，3 网页，4 条漫，5 帖子
	 */
	private void openJumpTarget(Intent intent) {
		// isone gates the jump; clearing it on the intent means handling the same intent again
		// opens nothing.
		if (!intent.getBooleanExtra("isone", false)) {
			return;
		}
		intent.putExtra("isone", false);
		int type = intent.getIntExtra(LockType.KEY_JUMP_TYPE, 0);
		String value = intent.getStringExtra(LockType.KEY_JUMP_VALUE);
		// Explicit ids override the jump value: type 1 with int extra id 42 becomes value "42",
		// and type 2 with string extra bookid uses that string.
		if (type == 1 && intent.hasExtra("id")) {
			value = String.valueOf(intent.getIntExtra("id", 0));
		} else if (type == 2 && intent.hasExtra("bookid")) {
			value = intent.getStringExtra("bookid");
		}
		new DeepLinkHandler().openTarget(type, value, this);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity, so the loop index is the tab index; a view not in
		// tabViews is ignored.
		for (int i = 0; i < tabViews.length; i++) {
			if (tabViews[i] == v) {
				selectTab(i);
				// Collect also gets the clicked view's id, even when it was already the selected
				// tab.
				if (i == TAB_COLLECT) {
					((CollectFragment) fragments[TAB_COLLECT]).onTabClicked(v.getId());
				}
				return;
			}
		}
	}

	private void selectTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		// Reselecting the current tab skips the transaction, but onTabRequest below still runs.
		if (index != currentTab) {
			FragmentTransaction ft = fm.beginTransaction();
			for (int i = 0; i < fragments.length; i++) {
				LazyFragment fragment = fragments[i];
				if (i == index) {
					// Each fragment is added with its tag only the first time it is shown; later
					// switches only show and hide it.
					if (!fragment.isAdded()) {
						ft.add(R.id.fl_main_content, fragment, tabTag(i));
					}
					ft.show(fragment);
				} else if (fragment.isAdded()) {
					ft.hide(fragment);
				}
				tabViews[i].setSelected(i == index);
			}
			// Allowing state loss lets a switch after onSaveInstanceState go through instead of
			// throwing.
			ft.commitAllowingStateLoss();
			// Runs the transaction now, so the fragment is already added and shown before it is
			// told it is visible.
			fm.executePendingTransactions();
			currentTab = index;
			fragments[index].setUserVisibleHint(true);
		}
		fragments[index].onTabRequest(index);
	}

	/**
	 * Yields "main_tab_0" to "main_tab_3"; the same tag is used for the lookup in onCreate and for
	 * the add in selectTab.
	 */
	private static String tabTag(int index) {
		return "main_tab_" + index;
	}

	/**
	 * 显示或隐藏提示框下面的遮罩
	 */
	public void setWindowViewVisible(boolean visible) {
		windowView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 社区标签上的红点
	 */
	public void updateSquareTabIcon(boolean show) {
		squarePoint.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Top edge of the bottom bar within its parent; it reads 0 before the first layout.
	 */
	public int getBottomBarTop() {
		return bottomBar.getTop();
	}

	/**
	 * @param mode 1 显示底部栏，其它值隐藏
	 */
	public void applyBottomBarVisibility(int mode) {
		bottomBar.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
	}
}
