package cn.qualelor.cartoon.ui.mine;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class FansListActivity$$ViewBinder<T extends FansListActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The view is required; an id missing from the layout fails binding instead of leaving a
    // null field.
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
  }

  @Override
  public void unbind(T target) {
    // Clears the reference so the title view is not held after unbinding.
    target.title_txt = null;
  }
}
