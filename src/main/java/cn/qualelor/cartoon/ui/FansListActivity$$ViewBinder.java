package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.widget.RefreshListView;

public class FansListActivity$$ViewBinder<T extends FansListActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Both views are required; an id missing from the layout fails binding instead of leaving a
    // null field.
    view = finder.findRequiredView(source, R.id.fans_listview, "field 'fans_listview'");
    target.fans_listview = finder.castView(view, R.id.fans_listview, "field 'fans_listview'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
  }

  @Override
  public void unbind(T target) {
    // Clears the references so the list and title views are not held after unbinding.
    target.fans_listview = null;
    target.title_txt = null;
  }
}
