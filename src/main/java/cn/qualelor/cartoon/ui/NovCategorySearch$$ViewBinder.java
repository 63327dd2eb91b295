/*
 * Finds the four required views of a NovCategorySearch by id, casts each to its field type and
 * stores it in the target; unbind sets the same fields back to null. The text passed with each
 * lookup names the field in the error ButterKnife raises when the view is absent or of the wrong
 * type.
 */
package cn.qualelor.cartoon.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

public class NovCategorySearch$$ViewBinder<T extends NovCategorySearch> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.tab_FindFragment_title = (TabLayout) finder.castView((View) finder.findRequiredView(source, R.id.tab_FindFragment_title, "field 'tab_FindFragment_title'"), R.id.tab_FindFragment_title, "field 'tab_FindFragment_title'");
        target.back_layout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.back_layout, "field 'back_layout'"), R.id.back_layout, "field 'back_layout'");
        target.title_txt = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title_txt, "field 'title_txt'"), R.id.title_txt, "field 'title_txt'");
        target.vp_category = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.vp_category, "field 'vp_category'"), R.id.vp_category, "field 'vp_category'");
    }

    @Override
    public void unbind(final T target) {
        // Runs through ButterKnife.unbind in onDestroy, dropping the activity's references to its
        // views.
        target.tab_FindFragment_title = null;
        target.back_layout = null;
        target.title_txt = null;
        target.vp_category = null;
    }
}
