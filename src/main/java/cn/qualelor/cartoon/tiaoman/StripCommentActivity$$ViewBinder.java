/*
 * Wires the views of a StripCommentActivity to its fields and clears them again. bind looks up
 * each required view by resource id in the given source, casts it to the field's type and stores
 * it on the target. unbind sets the same eight fields back to null, so the activity must not use
 * them after unbind until bind runs again.
 */
package cn.qualelor.cartoon.tiaoman;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

import com.lee.pullrefresh.ui.PullToRefreshListView;

public class StripCommentActivity$$ViewBinder<T extends cn.qualelor.cartoon.tiaoman.StripCommentActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails with the given field description when the id is missing from the
        // layout, and castView reports a type mismatch the same way. A layout change therefore
        // surfaces at bind time rather than as a later null view.
        target.title_txt = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'"), R.id.title_txt, "field 'title_txt'");

        target.back_layout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.back_layout, "field 'back_layout'"), R.id.back_layout, "field 'back_layout'");
        target.comments_list = (PullToRefreshListView) finder.castView((View) finder.findRequiredView(source, R.id.comments_list, "field 'comments_list'"), R.id.comments_list, "field 'comments_list'");
        target.send_comment_layout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.send_comment_layout, "field 'send_comment_layout'"), R.id.send_comment_layout, "field 'send_comment_layout'");
        target.tip_layout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.tip_layout, "field 'tip_layout'"), R.id.tip_layout, "field 'tip_layout'");
        target.header_layout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.header_layout, "field 'header_layout'"), R.id.header_layout, "field 'header_layout'");
        target.tip_img = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.tip_img, "field 'tip_img'"), R.id.tip_img, "field 'tip_img'");
        target.tip_txt = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tip_txt, "field 'tip_txt'"), R.id.tip_txt, "field 'tip_txt'");
    }

    @Override
    public void unbind(T target) {
        // Each field cleared here must match one assigned in bind, or the activity would keep
        // holding a released view.
        target.title_txt = null;
        target.back_layout = null;
        target.comments_list = null;
        target.send_comment_layout = null;
        target.tip_layout = null;
        target.header_layout = null;
        target.tip_img = null;
        target.tip_txt = null;
    }
}
