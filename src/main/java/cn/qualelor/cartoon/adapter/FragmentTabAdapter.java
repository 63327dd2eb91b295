/*
 * Feeds a fixed set of lazy fragments to a view pager as tabs. destroyItem is overridden with an
 * empty body, so pages the pager lets go are never detached from the FragmentManager and keep
 * their state.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.qualelor.cartoon.ui.base.LazyFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {

    private Context context;
    private List<LazyFragment> fragments;

    public FragmentTabAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        fragments = new ArrayList<LazyFragment>();
    }

    public void addFragment(LazyFragment fragment) {
        // Null is ignored, and notifyDataSetChanged is not called, so the pager is not told about
        // fragments added after it has read the count.
        if (fragment != null) {
            fragments.add(fragment);
        }
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * super is not called, so nothing is removed from the FragmentManager when a page leaves the
     * pager's window.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
