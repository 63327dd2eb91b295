/*
 * Binds the nine views of TiaomanCommentDetailActivity's layout to its fields and clears them
 * again. bind finds each id with findRequiredView, which throws when the view is missing, and
 * casts it to the field's type. unbind nulls every field.
 */
package cn.qualelor.cartoon.tiaoman;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

/**
 * The view binding ButterKnife.bind(this) looks up for TiaomanCommentDetailActivity: its @Bind fields from the layout.
 */
public class TiaomanCommentDetailActivity$$ViewBinder<T extends TiaomanCommentDetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The finder searches source for the ids; for an activity that is its window content.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string only shows up in the error message for a missing view.
    view = finder.findRequiredView(source, R.id.back_layout, "field 'back_layout'");
    target.back_layout = finder.castView(view, R.id.back_layout, "field 'back_layout'");
    view = finder.findRequiredView(source, R.id.header_layout, "field 'header_layout'");
    target.header_layout = finder.castView(view, R.id.header_layout, "field 'header_layout'");
    view = finder.findRequiredView(source, R.id.tip_img, "field 'tip_img'");
    target.tip_img = finder.castView(view, R.id.tip_img, "field 'tip_img'");
    view = finder.findRequiredView(source, R.id.tip_txt, "field 'tip_txt'");
    target.tip_txt = finder.castView(view, R.id.tip_txt, "field 'tip_txt'");
    view = finder.findRequiredView(source, R.id.tip_layout, "field 'tip_layout'");
    target.tip_layout = finder.castView(view, R.id.tip_layout, "field 'tip_layout'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
    view = finder.findRequiredView(source, R.id.comment_btn_txt, "field 'comment_btn_txt'");
    target.comment_btn_txt = finder.castView(view, R.id.comment_btn_txt, "field 'comment_btn_txt'");
    // The cast follows the field's declared type, so the layout's refreshListView must be of a
    // compatible class.
    view = finder.findRequiredView(source, R.id.refreshListView, "field 'refreshListView'");
    target.refreshListView = finder.castView(view, R.id.refreshListView, "field 'refreshListView'");
    view = finder.findRequiredView(source, R.id.send_comment_layout, "field 'send_comment_layout'");
    target.send_comment_layout = finder.castView(view, R.id.send_comment_layout, "field 'send_comment_layout'");
  }

  /**
   * Fields are nulled in the same order they were bound. Any use after this point sees null.
   */
  @Override public void unbind(T target) {
    target.back_layout = null;
    target.header_layout = null;
    target.tip_img = null;
    target.tip_txt = null;
    target.tip_layout = null;
    target.title_txt = null;
    target.comment_btn_txt = null;
    target.refreshListView = null;
    target.send_comment_layout = null;
  }
}
