/*
 * Binds the contribution rank screen for ButterKnife. bind finds the title text and the
 * pull-to-refresh list by id, casts them into the activity's fields, and hooks a debounced click
 * on the back layout to onBack. unbind clears the two fields again.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

import com.lee.pullrefresh.ui.PullToRefreshListView;

public class ContributionRankActivity$$ViewBinder<T extends ContributionRankActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field or method description if the id is not in the
    // layout.
    view = finder.findRequiredView(source, R.id.title_txt, "field 'titleTxt'");
    target.titleTxt = finder.castView(view, R.id.title_txt, "field 'titleTxt'");
    view = finder.findRequiredView(source, R.id.lv_contribution_rank, "field 'mRefreshView'");
    target.mRefreshView = finder.castView(view, R.id.lv_contribution_rank, "field 'mRefreshView'");
    view = finder.findRequiredView(source, R.id.back_layout, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView) {
          target.onBack();
        }
      });
  }

  @Override public void unbind(T target) {
    target.titleTxt = null;
    target.mRefreshView = null;
  }
}
