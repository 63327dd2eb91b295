/*
 * Binds two click handlers for FragmentNewSquare: one on the search view and one on the editor
 * icon. Each is wrapped in a DebouncingOnClickListener, so a burst of rapid taps runs the target
 * method only once.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class FragmentNewSquare$$ViewBinder<T extends FragmentNewSquare> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_square_search, "method 'goSearch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v
      ) {
        target.goSearch();
      }
    });
    view = finder.findRequiredView(source, R.id.iv_square_editor, "method 'goEditor'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v
      ) {
        target.goEditor();
      }
    });
  }

  /**
   * unbind does nothing, so the click listeners set in bind stay attached to the views.
   */
  @Override
  public void unbind(T target) {
  }
}
