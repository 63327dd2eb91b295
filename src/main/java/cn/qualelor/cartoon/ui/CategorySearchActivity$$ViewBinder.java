package cn.qualelor.cartoon.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class CategorySearchActivity$$ViewBinder<T extends CategorySearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the inflated layout, so binding stops at
    // the first missing view.
    view = finder.findRequiredView(source, R.id.tab_FindFragment_title, "field 'tab_FindFragment_title'");
    target.tab_FindFragment_title = finder.castView(view, R.id.tab_FindFragment_title, "field 'tab_FindFragment_title'");
    view = finder.findRequiredView(source, R.id.back_layout, "field 'back_layout'");
    target.back_layout = finder.castView(view, R.id.back_layout, "field 'back_layout'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
    view = finder.findRequiredView(source, R.id.vp_category, "field 'vp_category'");
    target.vp_category = finder.castView(view, R.id.vp_category, "field 'vp_category'");
  }

  @Override public void unbind(T target) {
    // Every bound field is nulled so the activity holds no view references after unbind.
    target.tab_FindFragment_title = null;
    target.back_layout = null;
    target.title_txt = null;
    target.vp_category = null;
  }
}
