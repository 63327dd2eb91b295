/*
 * Looks up two required views by id in the given source, casts each to its field's type and
 * assigns it to the activity; unbind later clears both fields.
 */
package cn.qualelor.cartoon.ui.pay;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class UserGiveActivity$$ViewBinder<T extends UserGiveActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field description is used only to name the field in the error raised when the id
    // is not found.
    view = finder.findRequiredView(source, R.id.refreshListview, "field 'refreshListview'");
    target.refreshListview = finder.castView(view, R.id.refreshListview, "field 'refreshListview'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
  }

  /**
   * Nulling the fields lets the activity stop holding the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.refreshListview = null;
    target.title_txt = null;
  }
}
