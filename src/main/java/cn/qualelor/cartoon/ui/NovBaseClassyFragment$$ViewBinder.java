/*
 * Connects the fragment's three view fields to an inflated layout and clears them again: bind
 * looks up each id as a required view and casts it to that field's type, and unbind sets the same
 * fields back to null.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class NovBaseClassyFragment$$ViewBinder<T extends cn.qualelor.cartoon.ui.NovBaseClassyFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, and the description string names the field in the error ButterKnife
    // raises if source lacks that id.
    view = finder.findRequiredView(source, R.id.nosearch_result_layout, "field 'nosearch_result_layout'");
    target.nosearch_result_layout = finder.castView(view, R.id.nosearch_result_layout, "field 'nosearch_result_layout'");
    view = finder.findRequiredView(source, R.id.nosearch_result_txt, "field 'nosearch_result_txt'");
    target.nosearch_result_txt = finder.castView(view, R.id.nosearch_result_txt, "field 'nosearch_result_txt'");
    view = finder.findRequiredView(source, R.id.book_list, "field 'book_list'");
    target.book_list = finder.castView(view, R.id.book_list, "field 'book_list'");
  }

  @Override public void unbind(T target) {
    target.nosearch_result_layout = null;
    target.nosearch_result_txt = null;
    target.book_list = null;
  }
}
