/*
 * Connects clicks for the square fragment's views: bind looks up the search field and the editor
 * icon in the source and sends their clicks to the target's goSearch and goEditor. Each click goes
 * through a debouncing listener, so rapid repeated taps give one call. unbind has nothing to
 * release because no view references are stored on the target.
 */
package cn.qualelor.cartoon.ui.square;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class FragmentNewSquare$$ViewBinder<T extends FragmentNewSquare> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.et_square_search, "method 'goSearch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goSearch();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.iv_square_editor, "method 'goEditor'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goEditor();
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
