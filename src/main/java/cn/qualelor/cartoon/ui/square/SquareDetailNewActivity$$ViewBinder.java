/*
 * Connects SquareDetailNewActivity to its layout through ButterKnife. bind finds six required
 * views by id and casts five of them into the activity's fields. It also attaches listeners that
 * pass clicks and check changes to the activity's handler methods. unbind clears those fields
 * again.
 */
package cn.qualelor.cartoon.ui.square;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class SquareDetailNewActivity$$ViewBinder<T extends SquareDetailNewActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the field in the error raised when the id is not in the
        // layout.
        view = (View) finder.findRequiredView(source, R.id.title_txt, "field 'titleTxt'");
        target.titleTxt = finder.castView(view, R.id.title_txt, "field 'titleTxt'");
        view = (View) finder.findRequiredView(source, R.id.rv_square_detail_content, "field 'rvContent'");
        target.rvContent = finder.castView(view, R.id.rv_square_detail_content, "field 'rvContent'");
        view = (View) finder.findRequiredView(source, R.id.rl_square_detail, "field 'rlRoot'");
        target.rlRoot = finder.castView(view, R.id.rl_square_detail, "field 'rlRoot'");
        view = (View) finder.findRequiredView(source, R.id.blur_view, "field 'blur' and method 'hideInput'");
        // The blur field is typed as plain View, so it is stored without a cast before its click
        // handler is attached.
        target.blur = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hideInput();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.iv_square_detail_more, "field 'ivMore' and method 'more'");
        target.ivMore = finder.castView(view, R.id.iv_square_detail_more, "field 'ivMore'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.more();
            }
        });
        // Any change of the checked state, whether by a tap or in code, calls onSelectOwner, which
        // reads the new state back from the field.
        view = (View) finder.findRequiredView(source, R.id.cb_select_owner, "field 'cbOwner' and method 'onSelectOwner'");
        target.cbOwner = finder.castView(view, R.id.cb_select_owner, "field 'cbOwner'");
        ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onSelectOwner();
            }
        });
        // The back row is looked up only to attach onBack and has no field.
        view = (View) finder.findRequiredView(source, R.id.back_layout, "method 'onBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBack();
            }
        });
    }

    @Override 
    public void unbind(T target) {
        // Only the fields are cleared; the listeners set in bind stay on the views.
        target.titleTxt = null;
        target.rvContent = null;
        target.rlRoot = null;
        target.blur = null;
        target.ivMore = null;
        target.cbOwner = null;
    }
}
