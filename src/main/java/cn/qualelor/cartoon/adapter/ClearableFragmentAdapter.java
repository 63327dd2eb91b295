/*
 * Holds an ordered list of fragments for a view pager and lets the whole set be swapped out. Item
 * ids are offset by baseId. getItemPosition reports any fragment no longer in the list as gone, so
 * after a clear the pager rebuilds its pages from the new list.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.qualelor.cartoon.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ClearableFragmentAdapter extends FragmentPagerAdapter {

    private Context context;
    private List<BaseFragment> fragments;
    /**
     * Added to every item id; it only grows, by the number of fragments removed on each clear.
     */
    private long baseId;

    public ClearableFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        fragments = new ArrayList<BaseFragment>();
    }

    public void addFragment(BaseFragment fragment) {
        // Nulls and fragments already attached to a FragmentManager are skipped, and each accepted
        // add redraws the pager.
        if (fragment != null && !fragment.isAdded()) {
            fragments.add(fragment);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list. FragmentPagerAdapter finds fragments in the FragmentManager by item id, so
     * the ids move past the cleared ones and the fragments added next are shown, not the old pages.
     */
    public void clearFragments() {
        if (fragments != null) {
            // With three fragments cleared, baseId goes from 0 to 3, so the next fragment added at
            // position 0 gets id 3 instead of 0.
            baseId += fragments.size();
            fragments.clear();
            notifyDataSetChanged();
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

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages whose fragment was cleared get POSITION_NONE, which makes the pager destroy and
        // re-fetch them.
        return fragments.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
