/*
 * Looks up the four views of a theme cell in the item view and stores them in the holder's fields;
 * unbind clears those fields again. Each lookup uses findRequiredView, so a layout lacking any of
 * these ids fails at bind time instead of leaving a null field.
 */
package cn.qualelor.cartoon.adapter;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

/**
 * The view binding ButterKnife.bind(holder, itemView) looks up for a theme cell: its @Bind
 * fields from the item layout.
 */
public class SquareNewHotAdapter$ViewHolder$$ViewBinder<T extends SquareNewHotAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is found first and then cast to the field's declared type; the message string names
   * the field in any failure.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mine_img, "field 'iv'");
    target.iv = finder.castView(view, R.id.mine_img, "field 'iv'");
    view = finder.findRequiredView(source, R.id.tv_square_theme_item, "field 'tv'");
    target.tv = finder.castView(view, R.id.tv_square_theme_item, "field 'tv'");
    view = finder.findRequiredView(source, R.id.mine_img_fl, "field 'mineImgFl'");
    target.mineImgFl = finder.castView(view, R.id.mine_img_fl, "field 'mineImgFl'");
    view = finder.findRequiredView(source, R.id.ll_theme_item, "field 'llThemeItem'");
    target.llThemeItem = finder.castView(view, R.id.ll_theme_item, "field 'llThemeItem'");
  }

  /**
   * Clears every field bound above so the holder no longer refers to the item views.
   */
  @Override public void unbind(T target) {
    target.iv = null;
    target.tv = null;
    target.mineImgFl = null;
    target.llThemeItem = null;
  }
}
