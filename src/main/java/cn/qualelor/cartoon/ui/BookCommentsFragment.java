package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;

public class BookCommentsFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setPageName("BookCommentsFragment");
    super.onCreateView(inflater, container, savedInstanceState);
    // With attachToRoot false, the comments layout is not added to container, and the layout's
    // root view is what gets returned.
    return inflater.inflate(R.layout.book_comments_fragment, container, false);
  }
}
