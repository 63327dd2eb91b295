/*
 * Variant of NovelCategorySearchFragment that gives its filter the mode value 2 and sets its own
 * page name in onCreate.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class NovelEndFragment extends NovelCategorySearchFragment{

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("NovFragmentEnd");
	}

	public static NovelEndFragment newInstance(int fl, int andgenre) {
		NovelEndFragment fragment = new NovelEndFragment();
		// Passes mode 2; the Hint and New variants differ only in this value (1 and 0) and in
		// their page names.
		fragment.setFilter(fl, andgenre, 2);
		Bundle args = new Bundle();
		args.putInt("label", fl);
		args.putInt("category", andgenre);
		fragment.setArguments(args);
		return fragment;
	}

}
