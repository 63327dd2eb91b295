/*
 * Fragment whose view is the square tab layout, inflated without any behaviour or data loading.
 */
package cn.qualelor.cartoon.tiaoman;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;

public class SquareFragment extends BaseFragment {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so no parent layout params are applied to its
        // root.
        return inflater.inflate(R.layout.tiaoman_square_fragment, null);
    }
}
