/*
 * Binds NovelCategorySearchActivity's annotated fields to views looked up by id in the source
 * through ButterKnife's Finder, which throws with the given description if a required view is
 * missing. The three tab views also get DebouncingOnClickListener instances that call selectRenqi,
 * selectNew and selectFinish, so rapid repeated taps count once. unbind sets the same eight fields
 * back to null.
 */
package cn.qualelor.cartoon.ui.novel;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class NovelCategorySearchActivity$$ViewBinder<T extends NovelCategorySearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.back_layout, "field 'back_layout'");
    target.back_layout = finder.castView(view, R.id.back_layout, "field 'back_layout'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
    view = finder.findRequiredView(source, R.id.vp_category, "field 'vp_category'");
    target.vp_category = finder.castView(view, R.id.vp_category, "field 'vp_category'");
    view = finder.findRequiredView(source, R.id.square_imgTransTab, "field 'imgTransTab'");
    target.imgTransTab = finder.castView(view, R.id.square_imgTransTab, "field 'imgTransTab'");
    view = finder.findRequiredView(source, R.id.rl_tabLayout, "field 'rl_tabLayout'");
    target.rl_tabLayout = finder.castView(view, R.id.rl_tabLayout, "field 'rl_tabLayout'");
    // One lookup serves both the field and the click handler, and the description names both for
    // the failure message.
    view = finder.findRequiredView(source, R.id.square_all, "field 'tv_renqi' and method 'selectRenqi'");
    target.tv_renqi = finder.castView(view, R.id.square_all, "field 'tv_renqi'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.selectRenqi();
      }
    });
    view = finder.findRequiredView(source, R.id.square_new, "field 'tv_new' and method 'selectNew'");
    target.tv_new = finder.castView(view, R.id.square_new, "field 'tv_new'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.selectNew();
      }
    });
    // The square_hot view becomes tv_finish and calls selectFinish; the id and the field use
    // different names.
    view = finder.findRequiredView(source, R.id.square_hot, "field 'tv_finish' and method 'selectFinish'");
    target.tv_finish = finder.castView(view, R.id.square_hot, "field 'tv_finish'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.selectFinish();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.back_layout = null;
    target.title_txt = null;
    target.vp_category = null;
    target.imgTransTab = null;
    target.rl_tabLayout = null;
    target.tv_renqi = null;
    target.tv_new = null;
    target.tv_finish = null;
  }
}
