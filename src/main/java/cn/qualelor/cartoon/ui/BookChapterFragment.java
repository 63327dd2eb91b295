package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;

public class BookChapterFragment extends BaseFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setPageName("BookChapterFragment");
    super.onCreateView(inflater, container, savedInstanceState);
    // With attachToRoot false, inflate returns the layout's root without adding it to container,
    // leaving that to the fragment manager.
    return inflater.inflate(R.layout.book_chapter_fragment, container, false);
  }
}
