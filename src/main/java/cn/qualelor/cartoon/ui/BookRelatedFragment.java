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
    // With attachToRoot true, the related layout is attached to container, and inflate returns
    // container.
    View view =  inflater.inflate(R.layout.book_related_fragment, container, true);
    return view;
  }
}
