/*
 * A CirclePostListFragment tab whose factory sets the thread config and tab type, with setupData
 * and setupEvents left empty.
 */
package cn.qualelor.cartoon.ui.newsquare;

public class SquareFollowTabFragment extends CirclePostListFragment {

    /**
     * Applies number and the Transferee through setThreadConfig, then tabType, on a fresh
     * instance.
     */
    public static SquareFollowTabFragment newInstance(int tabType, int number, com.transferee.transfer.Transferee transferConfig) {
        SquareFollowTabFragment fragment = new SquareFollowTabFragment();
        fragment.setThreadConfig(number, transferConfig);
        fragment.setTabType(tabType);
        return fragment;
    }

    @Override
    public void setupData() {

    }

    @Override
    public void setupEvents() {

    }


}
