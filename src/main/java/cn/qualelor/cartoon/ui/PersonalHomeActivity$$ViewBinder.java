/*
 * Binds the works list view for PersonalHomeActivity: bind finds the required view with id
 * ta_works_listview in source, casts it and stores it in the target's field, and unbind sets that
 * field back to null.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class PersonalHomeActivity$$ViewBinder<T extends PersonalHomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ta_works_listview, "field 'ta_works_listview'");
    target.ta_works_listview = finder.castView(view, R.id.ta_works_listview, "field 'ta_works_listview'");
  }

  @Override public void unbind(T target) {
    target.ta_works_listview = null;
  }
}
