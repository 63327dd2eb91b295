/*
 * Binds CategorySearchActivity's eight view fields for ButterKnife. bind finds each view by
 * resource id in the given source, casts it to the field's declared type and assigns it on the
 * target activity. unbind clears those same fields. The fields stay unset until bind has run.
 */
package cn.qualelor.cartoon.ui.search;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class CategorySearchActivity$$ViewBinder<T extends CategorySearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the inflated layout, so binding stops at
    // the first missing view.
    view = finder.findRequiredView(source, R.id.vp_category, "field 'vp_category'");
    // castView casts the found view to the field's type, so a layout view of an unexpected class
    // fails here while binding rather than later in the activity.
    target.vp_category = finder.castView(view, R.id.vp_category, "field 'vp_category'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
    view = finder.findRequiredView(source, R.id.rl_tabLayout, "field 'rl_tabLayout'");
    target.rl_tabLayout = finder.castView(view, R.id.rl_tabLayout, "field 'rl_tabLayout'");
    view = finder.findRequiredView(source, R.id.square_imgTransTab, "field 'imgTransTab'");
    target.imgTransTab = finder.castView(view, R.id.square_imgTransTab, "field 'imgTransTab'");
    // The quoted text names the target field, not the id, so square_hot fills tv_finish and
    // square_all fills tv_renqi, and error messages report those field names.
    view = finder.findRequiredView(source, R.id.square_hot, "field 'tv_finish'");
    target.tv_finish = finder.castView(view, R.id.square_hot, "field 'tv_finish'");
    view = finder.findRequiredView(source, R.id.square_new, "field 'tv_new'");
    target.tv_new = finder.castView(view, R.id.square_new, "field 'tv_new'");
    view = finder.findRequiredView(source, R.id.square_all, "field 'tv_renqi'");
    target.tv_renqi = finder.castView(view, R.id.square_all, "field 'tv_renqi'");
    view = finder.findRequiredView(source, R.id.back_layout, "field 'back_layout'");
    target.back_layout = finder.castView(view, R.id.back_layout, "field 'back_layout'");
  }

  @Override public void unbind(T target) {
    // Every bound field is nulled so the activity holds no view references after unbind.
    target.vp_category = null;
    target.title_txt = null;
    target.rl_tabLayout = null;
    target.imgTransTab = null;
    target.tv_finish = null;
    target.tv_new = null;
    target.tv_renqi = null;
    target.back_layout = null;
  }
}
