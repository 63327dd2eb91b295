/*
 * Variant of NovelCategorySearchFragment that gives its filter the mode value 1 and sets its own
 * page name in onCreate.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class NovelHintFragment extends NovelCategorySearchFragment{
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("NovFragmentHint");
	}

	public static NovelHintFragment newInstance(int fl, int andgenre) {
		NovelHintFragment fragment = new NovelHintFragment();
		// The filter is set directly on the new object; the label and category are also saved as
		// arguments under "label" and "category".
		fragment.setFilter(fl, andgenre, 1);
		Bundle args = new Bundle();
		args.putInt("label", fl);
		args.putInt("category", andgenre);
		fragment.setArguments(args);
		return fragment;
	}

}
