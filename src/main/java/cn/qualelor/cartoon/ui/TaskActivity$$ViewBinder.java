/*
 * Generated ButterKnife binder for TaskActivity. bind looks up each view by id in source, casts it
 * to the field's type, assigns it, and attaches the click handler on the bill text. unbind clears
 * those fields again. TaskActivity's ButterKnife.bind call drives it, so the ids and field names
 * here must match the @Bind annotations there.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class TaskActivity$$ViewBinder<T extends TaskActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when an id is absent, with the description string in its message, so
   * all twelve views must exist in the bound layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.now_level_img, "field 'now_level_img'");
    target.now_level_img = finder.castView(view, R.id.now_level_img, "field 'now_level_img'");
    view = finder.findRequiredView(source, R.id.now_level_name, "field 'now_level_name'");
    target.now_level_name = finder.castView(view, R.id.now_level_name, "field 'now_level_name'");
    view = finder.findRequiredView(source, R.id.progressbar, "field 'progressbar'");
    target.progressbar = finder.castView(view, R.id.progressbar, "field 'progressbar'");
    view = finder.findRequiredView(source, R.id.exp_txt, "field 'exp_txt'");
    target.exp_txt = finder.castView(view, R.id.exp_txt, "field 'exp_txt'");
    view = finder.findRequiredView(source, R.id.next_level_img, "field 'next_level_img'");
    target.next_level_img = finder.castView(view, R.id.next_level_img, "field 'next_level_img'");
    view = finder.findRequiredView(source, R.id.next_level_name, "field 'next_level_name'");
    target.next_level_name = finder.castView(view, R.id.next_level_name, "field 'next_level_name'");
    view = finder.findRequiredView(source, R.id.one_row_layout, "field 'one_row_layout'");
    target.one_row_layout = finder.castView(view, R.id.one_row_layout, "field 'one_row_layout'");
    view = finder.findRequiredView(source, R.id.two_row_layout, "field 'two_row_layout'");
    target.two_row_layout = finder.castView(view, R.id.two_row_layout, "field 'two_row_layout'");
    view = finder.findRequiredView(source, R.id.next_one_row_layout, "field 'next_one_row_layout'");
    target.next_one_row_layout = finder.castView(view, R.id.next_one_row_layout, "field 'next_one_row_layout'");
    view = finder.findRequiredView(source, R.id.task_refreshListView, "field 'task_refreshListView'");
    target.task_refreshListView = finder.castView(view, R.id.task_refreshListView, "field 'task_refreshListView'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
    // The description names both the field and the click method, because this one view serves both
    // bindings.
    view = finder.findRequiredView(source, R.id.bill_txt, "field 'bill_txt' and method 'toDPointBillActivity'");
    target.bill_txt = finder.castView(view, R.id.bill_txt, "field 'bill_txt'");
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
    // handled, so a rapid double tap calls toDPointBillActivity once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.toDPointBillActivity();
        }
      });
  }

  /**
   * Nulls the same twelve fields that bind set; the click listener stays attached to the view.
   */
  @Override public void unbind(T target) {
    target.now_level_img = null;
    target.now_level_name = null;
    target.progressbar = null;
    target.exp_txt = null;
    target.next_level_img = null;
    target.next_level_name = null;
    target.one_row_layout = null;
    target.two_row_layout = null;
    target.next_one_row_layout = null;
    target.task_refreshListView = null;
    target.title_txt = null;
    target.bill_txt = null;
  }
}
