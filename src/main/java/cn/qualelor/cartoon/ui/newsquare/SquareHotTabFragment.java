/*
 * A CirclePostListFragment tab made through newInstance, which sets the thread config and tab
 * type; its own setupData and setupEvents are empty, and onCreate only calls the base class.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class SquareHotTabFragment extends CirclePostListFragment {

    /**
     * circleType goes to setTabType, as tabType does in the other tab factories.
     */
    public static SquareHotTabFragment newInstance(int circleType, int number, com.transferee.transfer.Transferee transferConfig) {
        SquareHotTabFragment fragment = new SquareHotTabFragment();
        fragment.setThreadConfig(number, transferConfig);
        fragment.setTabType(circleType);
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
