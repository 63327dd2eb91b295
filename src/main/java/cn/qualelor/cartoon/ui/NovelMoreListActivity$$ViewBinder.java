package cn.qualelor.cartoon.ui;

import android.view.View;

import cn.qualelor.cartoon.R;

public class NovelMoreListActivity$$ViewBinder<T extends cn.qualelor.cartoon.ui.NovelMoreListActivity> implements butterknife.ButterKnife.ViewBinder<T> {

  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.book_list, "field 'book_list'");
    target.book_list = finder.castView(view, R.id.book_list, "field 'book_list'");
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scroll_view, "field 'scrollView'");
    view = finder.findRequiredView(source, R.id.back_layout, "method 'back'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.back();
        }
      });
  }

  /**
   * Only the view fields are cleared here. The click listener stays on the back view.
   */
  @Override public void unbind(T target) {
    target.book_list = null;
    target.scrollView = null;
  }
}
