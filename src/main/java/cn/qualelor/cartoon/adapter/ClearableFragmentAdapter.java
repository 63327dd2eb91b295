package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.qualelor.cartoon.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a list of BaseFragment that can be emptied and refilled.
 */
public class ClearableFragmentAdapter extends FragmentPagerAdapter {

    private Context context;
    private List<BaseFragment> fragments;

    public ClearableFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        fragments = new ArrayList<BaseFragment>();
    }

    /**
     * Null fragments and fragments already added to a manager are skipped.
     */
    public void addFragment(BaseFragment fragment) {
        if (fragment != null && !fragment.isAdded()) {
            fragments.add(fragment);
        }
    }

    /**
     * This only empties the list. FragmentPagerAdapter finds fragments by position in the
     * FragmentManager, so pages already created there may be reused.
     */
    public void clearFragments() {
        if (fragments != null) {
            fragments.clear();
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
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
