/*
 * Binds NovelFinishRecommendActivity's annotated views and click handlers for ButterKnife: bind
 * looks up each view by id, assigns four fields and attaches five debounced click listeners that
 * call the activity's methods, and unbind clears those fields again.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

/**
 * ButterKnife 绑定
 */
public class NovelFinishRecommendActivity$$ViewBinder<T extends NovelFinishRecommendActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the field if the id is absent from the layout,
    // so layout and annotations must stay in sync.
    view = finder.findRequiredView(source, R.id.lv_novel_finish_favor, "field 'lvFavor'");
    target.lvFavor = finder.castView(view, R.id.lv_novel_finish_favor, "field 'lvFavor'");
    view = finder.findRequiredView(source, R.id.tv_novel_finish_collect, "field 'storebtn' and method 'collect'");
    target.storebtn = finder.castView(view, R.id.tv_novel_finish_collect, "field 'storebtn'");
    // Clicks on storebtn go to collect(); DebouncingOnClickListener drops repeated clicks that
    // arrive too close together.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.collect();
      }
    });
    // Only the field is bound here; the click listener for tv_cartoon_toushi is set by the
    // activity in initViews.
    view = finder.findRequiredView(source, R.id.tv_cartoon_toushi, "field 'tv_cartoon_toushi'");
    target.tv_cartoon_toushi = finder.castView(view, R.id.tv_cartoon_toushi, "field 'tv_cartoon_toushi'");
    view = finder.findRequiredView(source, R.id.rl_toushi, "field 'rl_toushi'");
    target.rl_toushi = finder.castView(view, R.id.rl_toushi, "field 'rl_toushi'");
    // This view, like the three after it, is bound only for its click method and is not stored in
    // a field.
    view = finder.findRequiredView(source, R.id.tv_novel_finish_go_comments, "method 'goComments'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goComments();
      }
    });
    view = finder.findRequiredView(source, R.id.iv_novel_finish_refresh, "method 'onRefresh'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRefresh();
      }
    });
    view = finder.findRequiredView(source, R.id.iv_finish_back_home, "method 'backHome'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.backHome();
      }
    });
    view = finder.findRequiredView(source, R.id.back_layout, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBack();
      }
    });
  }

  /**
   * Only the four field references are cleared; listeners set in bind stay attached to their
   * views.
   */
  @Override public void unbind(T target) {
    target.lvFavor = null;
    target.storebtn = null;
    target.tv_cartoon_toushi = null;
    target.rl_toushi = null;
  }
}
