package cn.qualelor.cartoon.ui.newsquare;

/**
 * All tab. Build it with newInstance so number, transfer config and tab type are set before the
 * fragment is attached.
 */
public class SquareAllTabFragment extends CirclePostListFragment {

    public static SquareAllTabFragment newInstance(int circleType, int number, com.transferee.transfer.Transferee transferConfig) {
        SquareAllTabFragment fragment = new SquareAllTabFragment();
        fragment.setThreadConfig(number, transferConfig);
        fragment.setTabType(circleType);
        return fragment;
    }

    @Override
    public void setupData() {

    }

    @Override
    public void setupEvents() {

    }


}
