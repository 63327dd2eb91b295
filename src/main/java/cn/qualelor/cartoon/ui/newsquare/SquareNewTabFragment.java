/*
 * A CirclePostListFragment tab made through newInstance with a thread config and tab type;
 * setupData and setupEvents do nothing here, and onCreate only calls the base class.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class SquareNewTabFragment extends CirclePostListFragment {

    /**
     * number and the Transferee go to setThreadConfig before tabType is set.
     */
    public static SquareNewTabFragment newInstance(int tabType, int number, com.transferee.transfer.Transferee transferConfig) {
        SquareNewTabFragment fragment = new SquareNewTabFragment();
        fragment.setThreadConfig(number, transferConfig);
        fragment.setTabType(tabType);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupData() {

    }

    @Override
    public void setupEvents() {

    }

}
