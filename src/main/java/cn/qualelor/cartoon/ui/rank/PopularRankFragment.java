/*
 * Builds a CategoryBookFragment whose newInstance passes flag, tag and name to setSearchParams
 * with the fixed third argument 1. onCreate names the page once the superclass's onCreate has
 * finished.
 */
package cn.qualelor.cartoon.ui.rank;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.qualelor.cartoon.ui.CategoryBookFragment;

public class PopularRankFragment extends CategoryBookFragment {
    public PopularRankFragment() {
		
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FragmentPopuLar");
	}
    
    public static PopularRankFragment newInstance(int flag, int tag, String name)
    {
    	PopularRankFragment instance = new PopularRankFragment();
        instance.setSearchParams(flag, tag, 1, name);
        return instance;
    }
}
