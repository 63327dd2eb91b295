// Stand-in for SlidingMenu's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app),
// which no registry serves: a FragmentActivity that lays a SlidingMenu over its content.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		// setContentView empties the content frame, so the menu is put back whenever it was taken out.
		if (slidingMenu.getParent() == null) {
			((ViewGroup) findViewById(android.R.id.content)).addView(slidingMenu,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return slidingMenu;
	}

	// The screens have no action bar, so there is nothing to slide with the content.
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}
}
