/*
 * Binds SquareDetailNewActivity's views for ButterKnife. bind looks up each required id under
 * source, casts the view into the matching target field, and attaches listeners that call the
 * target's handler methods. unbind clears the same six fields.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class SquareDetailNewActivity$$ViewBinder<T extends SquareDetailNewActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so each of these
    // views must exist in the layout.
    view = finder.findRequiredView(source, R.id.title_txt, "field 'titleTxt'");
    target.titleTxt = finder.castView(view, R.id.title_txt, "field 'titleTxt'");
    view = finder.findRequiredView(source, R.id.rv_square_detail_content, "field 'rvContent'");
    target.rvContent = finder.castView(view, R.id.rv_square_detail_content, "field 'rvContent'");
    view = finder.findRequiredView(source, R.id.rl_square_detail, "field 'rlRoot'");
    target.rlRoot = finder.castView(view, R.id.rl_square_detail, "field 'rlRoot'");
    view = finder.findRequiredView(source, R.id.blur_view, "field 'blur' and method 'hideInput'");
    target.blur = view;
    // DebouncingOnClickListener drops a click that follows another too closely, so hideInput is
    // not run twice for one tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.hideInput();
      }
    });
    view = finder.findRequiredView(source, R.id.iv_square_detail_more, "field 'ivMore' and method 'more'");
    target.ivMore = finder.castView(view, R.id.iv_square_detail_more, "field 'ivMore'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.more();
      }
    });
    view = finder.findRequiredView(source, R.id.cb_select_owner, "field 'cbOwner' and method 'onSelectOwner'");
    target.cbOwner = finder.castView(view, R.id.cb_select_owner, "field 'cbOwner'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          // Called on every check change whatever isChecked is; onSelectOwner reads cbOwner's
          // state itself.
          target.onSelectOwner();
        }
      });
    // back_layout is bound only to a method, so no field is set for it and unbind has nothing to
    // clear.
    view = finder.findRequiredView(source, R.id.back_layout, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
  }

  /**
   * Only the fields are nulled; the listeners attached in bind stay on the views.
   */
  @Override
  public void unbind(T target) {
    target.titleTxt = null;
    target.rvContent = null;
    target.rlRoot = null;
    target.blur = null;
    target.ivMore = null;
    target.cbOwner = null;
  }
}
