/*
 * Builds a CategoryBookFragment whose newInstance passes flag, tag and name to setSearchParams
 * with the fixed third argument 2. onCreate sets the page name after the superclass has run.
 */
package cn.qualelor.cartoon.ui.rank;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.qualelor.cartoon.ui.CategoryBookFragment;

public class FinishRankFragment extends CategoryBookFragment {
    public FinishRankFragment() {

    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FragmentFinish");
	}
    
    public static FinishRankFragment newInstance(int flag, int tag, String name)
    {
    	FinishRankFragment instance = new FinishRankFragment();
    	instance.setSearchParams(flag, tag, 2, name);
        return instance;
    }
}
