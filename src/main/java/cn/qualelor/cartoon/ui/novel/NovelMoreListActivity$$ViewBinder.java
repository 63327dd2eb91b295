/*
 * Binds two views from a layout into fields of a NovelMoreListActivity for Butter Knife, then
 * clears them on unbind.
 */
package cn.qualelor.cartoon.ui.novel;

import android.view.View;

import cn.qualelor.cartoon.R;

public class NovelMoreListActivity$$ViewBinder<T extends NovelMoreListActivity> implements butterknife.ButterKnife.ViewBinder<T> {

  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the field in the error raised when the id is absent from the source.
    view = finder.findRequiredView(source, R.id.book_list, "field 'book_list'");
    target.book_list = finder.castView(view, R.id.book_list, "field 'book_list'");
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scroll_view, "field 'scrollView'");
  }

  @Override public void unbind(T target) {
    // Nulling both fields drops the activity's references to the bound views.
    target.book_list = null;
    target.scrollView = null;
  }
}
