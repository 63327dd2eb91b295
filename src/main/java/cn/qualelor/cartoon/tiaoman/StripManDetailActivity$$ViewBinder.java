/*
 * ButterKnife binder for StripManDetailActivity. bind looks up four views by resource id in the
 * given source and casts each one into the matching package-visible field of the target. unbind
 * nulls the same four fields, and the activity calls it from onDestroy.
 */
package cn.qualelor.cartoon.tiaoman;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class StripManDetailActivity$$ViewBinder<T extends StripManDetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with a message that names the field when the id is absent from the
   * source, so every one of these ids must exist in activity_strip_man_detail. castView then
   * converts the View to the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chapter_listview, "field 'chapter_listview'");
    target.chapter_listview = finder.castView(view, R.id.chapter_listview, "field 'chapter_listview'");
    view = finder.findRequiredView(source, R.id.back_layout, "field 'back_layout'");
    target.back_layout = finder.castView(view, R.id.back_layout, "field 'back_layout'");
    view = finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'");
    target.title_txt = finder.castView(view, R.id.title_txt, "field 'title_txt'");
    view = finder.findRequiredView(source, R.id.iv_strip_man_detail_download, "field 'iv_strip_man_detail_download'");
    target.iv_strip_man_detail_download = finder.castView(view, R.id.iv_strip_man_detail_download, "field 'iv_strip_man_detail_download'");
  }

  /**
   * Clears only the four fields that bind set, so after onDestroy the activity no longer holds
   * these views.
   */
  @Override public void unbind(T target) {
    target.chapter_listview = null;
    target.back_layout = null;
    target.title_txt = null;
    target.iv_strip_man_detail_download = null;
  }
}
