/*
 * Serves a fixed list of fragments to a ViewPager, returning the fragment at each position and
 * using the list size as the page count.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
	
	private List<Fragment> fragments;
	
	public FragmentListAdapter (FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	public int getCount() {
		return fragments.size();
	}

}
