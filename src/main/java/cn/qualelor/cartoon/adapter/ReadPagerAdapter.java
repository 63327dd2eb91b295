/*
 * Supplies a fixed three-page pager of catalog, bookmark and illustration fragments. Each fragment
 * is created on first request and kept in a field, so later getItem calls for the same position
 * return the same instance.
 */
package cn.qualelor.cartoon.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.qualelor.cartoon.qcRead.BookmarkFragment;
import cn.qualelor.cartoon.qcRead.CatalogFragment;
import cn.qualelor.cartoon.qcRead.IllustrationFragment;
import cn.qualelor.cartoon.ui.base.BaseFragment;

public class ReadPagerAdapter extends FragmentPagerAdapter {
    CatalogFragment fragmentOne;
    BookmarkFragment fragmentTwo;
    IllustrationFragment fragmentThree;

    public ReadPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 to 2 return null; getCount limits the pager to those three pages.
        BaseFragment fragment = null;
        if (position == 0) {
            if (fragmentOne == null) {
                fragmentOne = new CatalogFragment();
            }
            fragment = fragmentOne;
        } else if (position == 1) {
            if (fragmentTwo == null) {
                fragmentTwo = new BookmarkFragment();
            }
            fragment = fragmentTwo;
        } else if (position == 2) {
            if (fragmentThree == null) {
                fragmentThree = new IllustrationFragment();
            }
            fragment = fragmentThree;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

}
