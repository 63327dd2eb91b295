package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;

public class BookRelatedFragment extends BaseFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setPageName("BookRelatedFragment");
    super.onCreateView(inflater, container, savedInstanceState);
    // With attachToRoot false, the related layout takes container's layout params, and inflate returns
    // the layout root.
    return inflater.inflate(R.layout.book_related_fragment, container, false);
  }
}
