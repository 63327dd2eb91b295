/*
 * Connects PayPlatformActivity's layout to it: bind looks up each required view in the source,
 * stores three of them in the target's text fields, and attaches click handlers that forward the
 * back, Alipay and WeChat rows to the target's methods. unbind clears only those three fields; the
 * listeners stay on their views.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

public class PayPlatformActivity$$ViewBinder<T extends PayPlatformActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is absent, so the layout must
    // contain every id used here.
    view = finder.findRequiredView(source, R.id.title_txt, "field 'titleTxt'");
    target.titleTxt = finder.castView(view, R.id.title_txt, "field 'titleTxt'");
    view = finder.findRequiredView(source, R.id.tv_pay_num, "field 'tvPayNum'");
    target.tvPayNum = finder.castView(view, R.id.tv_pay_num, "field 'tvPayNum'");
    view = finder.findRequiredView(source, R.id.tv_connect, "field 'tv_connect'");
    target.tv_connect = finder.castView(view, R.id.tv_connect, "field 'tv_connect'");
    view = finder.findRequiredView(source, R.id.back_layout, "method 'onBack'");
    // ButterKnife's debouncing listener ignores further clicks until the current one has been
    // processed, so a quick double tap on a row calls the target method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBack();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_alipay, "method 'onAlipay'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAlipay();
      }
    });
    view = finder.findRequiredView(source, R.id.rl_weixin, "method 'onWeixin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onWeixin();
      }
    });
  }

  @Override public void unbind(T target) {
    target.titleTxt = null;
    target.tvPayNum = null;
    target.tv_connect = null;
  }
}
