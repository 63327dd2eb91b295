/*
 * Pages a list of fragments in a ViewPager, each titled by the entry at the same index of a
 * parallel titles list.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TitledFragmentAdapter extends FragmentPagerAdapter {
	
	private List<Fragment> fragments;

	private List<String> titles;
	
	public TitledFragmentAdapter (FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}
	public int getCount() {
		// A null fragment list yields zero pages instead of throwing.
		return fragments != null ? fragments.size() : 0;
	}
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

}
