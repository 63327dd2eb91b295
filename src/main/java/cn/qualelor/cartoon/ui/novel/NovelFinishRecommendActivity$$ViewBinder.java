/*
 * Binds the four view fields and four click handlers of NovelFinishRecommendActivity to views
 * found in the source, through ButterKnife's finder. bind looks each view up by resource id, casts
 * it into its field, and wraps click targets in debouncing listeners that call the activity's
 * package-visible methods; unbind later clears the fields.
 */
package cn.qualelor.cartoon.ui.novel;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class NovelFinishRecommendActivity$$ViewBinder<T extends NovelFinishRecommendActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws if the id is absent from the source, and the quoted text names
        // the field or method in that error message.
        view = finder.findRequiredView(source, R.id.lv_novel_finish_favor, "field 'lvFavor'");
        target.lvFavor = finder.castView(view, R.id.lv_novel_finish_favor, "field 'lvFavor'");
        view = finder.findRequiredView(source, R.id.tv_novel_finish_collect, "field 'storebtn' and method 'collect'");
        target.storebtn = finder.castView(view, R.id.tv_novel_finish_collect, "field 'storebtn'");
        // A debounced listener ignores clicks on every debounced view until a posted reset runs on
        // the main thread, so a quick double tap calls collect only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.collect();
            }
        });
        view = finder.findRequiredView(source, R.id.tv_cartoon_toushi, "field 'tv_cartoon_toushi'");
        target.tv_cartoon_toushi = finder.castView(view, R.id.tv_cartoon_toushi, "field 'tv_cartoon_toushi'");
        view = finder.findRequiredView(source, R.id.rl_toushi, "field 'rl_toushi'");
        target.rl_toushi = finder.castView(view, R.id.rl_toushi, "field 'rl_toushi'");
        view = finder.findRequiredView(source, R.id.tv_novel_finish_go_comments, "method 'goComments'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.goComments();
            }
        });
        view = finder.findRequiredView(source, R.id.iv_novel_finish_refresh, "method 'onRefresh'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onRefresh();
            }
        });
        view = finder.findRequiredView(source, R.id.back_layout, "method 'onBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onBack();
            }
        });
    }

    /**
     * Only the four fields are nulled here; the click listeners stay on their views.
     */
    @Override public void unbind(T target) {
        target.lvFavor = null;
        target.storebtn = null;
        target.tv_cartoon_toushi = null;
        target.rl_toushi = null;
    }
}
