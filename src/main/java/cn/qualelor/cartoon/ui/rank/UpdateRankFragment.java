/*
 * Builds a CategoryBookFragment whose newInstance passes flag, tag and name to setSearchParams
 * with the fixed third argument 0. onCreate sets the page name right after the superclass call.
 */
package cn.qualelor.cartoon.ui.rank;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.qualelor.cartoon.ui.CategoryBookFragment;

public class UpdateRankFragment extends CategoryBookFragment {
    public UpdateRankFragment() {
		
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FragmentUpdate");
	}
    
    public static UpdateRankFragment newInstance(int flag, int tag, String name)
    {
    	UpdateRankFragment instance = new UpdateRankFragment();
    	 instance.setSearchParams(flag, tag, 0, name);
        return instance;
    }
}
