/*
 * Wires ten views from a layout source into fields of a PropsRewardActivity (or subclass) and
 * later releases them. Each view goes through a lookup step and a cast step. bind must run before
 * the activity reads any of these fields. unbind clears the same ten fields that bind fills.
 */
package cn.qualelor.cartoon.ui.pay;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

/**
 * ButterKnife binder for PropsRewardActivity. It assigns the fields directly, so they must stay
 * non-private and in this package.
 */
public class PropsRewardActivity$$ViewBinder<T extends PropsRewardActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The finder decides how source is searched for ids. Fields are filled in the order shown. If
   * one lookup or cast throws, binding stops there, and only the fields before it are set.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout lacks the id, so every bound id must exist in
    // activity_props_reward.
    view = finder.findRequiredView(source, R.id.props_RecyclerView, "field 'props_RecyclerView'");
    // castView's result type is inferred from the field it is assigned to. Changing a field's type
    // in the activity therefore changes the cast here without editing this line.
    target.props_RecyclerView = finder.castView(view, R.id.props_RecyclerView, "field 'props_RecyclerView'");
    view = finder.findRequiredView(source, R.id.blank_area, "field 'blank_area'");
    target.blank_area = finder.castView(view, R.id.blank_area, "field 'blank_area'");
    view = finder.findRequiredView(source, R.id.close_img, "field 'close_img'");
    target.close_img = finder.castView(view, R.id.close_img, "field 'close_img'");
    view = finder.findRequiredView(source, R.id.tv_mycoin, "field 'tv_mycoin'");
    target.tv_mycoin = finder.castView(view, R.id.tv_mycoin, "field 'tv_mycoin'");
    view = finder.findRequiredView(source, R.id.my_coin_or_score_txt, "field 'my_coin_or_score_txt'");
    target.my_coin_or_score_txt = finder.castView(view, R.id.my_coin_or_score_txt, "field 'my_coin_or_score_txt'");
    view = finder.findRequiredView(source, R.id.tip, "field 'tip'");
    target.tip = finder.castView(view, R.id.tip, "field 'tip'");
    view = finder.findRequiredView(source, R.id.confirm_btn, "field 'confirm_btn'");
    target.confirm_btn = finder.castView(view, R.id.confirm_btn, "field 'confirm_btn'");
    view = finder.findRequiredView(source, R.id.tv_mysocre, "field 'tv_mysocre'");
    target.tv_mysocre = finder.castView(view, R.id.tv_mysocre, "field 'tv_mysocre'");
    view = finder.findRequiredView(source, R.id.tv_xiaohao, "field 'tv_xiaohao'");
    target.tv_xiaohao = finder.castView(view, R.id.tv_xiaohao, "field 'tv_xiaohao'");
    view = finder.findRequiredView(source, R.id.tv_danwei, "field 'tv_danwei'");
    target.tv_danwei = finder.castView(view, R.id.tv_danwei, "field 'tv_danwei'");
  }

  /**
   * Clears every bound field. Callbacks that run after unbinding would then see null views.
   */
  @Override public void unbind(T target) {
    // Clears exactly the ten fields that bind sets, so any field added to bind should also be
    // cleared here.
    target.props_RecyclerView = null;
    target.blank_area = null;
    target.close_img = null;
    target.tv_mycoin = null;
    target.my_coin_or_score_txt = null;
    target.tip = null;
    target.confirm_btn = null;
    target.tv_mysocre = null;
    target.tv_xiaohao = null;
    target.tv_danwei = null;
  }
}
