/*
 * Connects PayActivity's fields and click handlers to its layout. bind looks up each required view
 * by resource id in the source, casts it into the matching field of the target, and attaches
 * debounced click listeners that call the target's toPointBill, onBack and onConfirm methods.
 * unbind sets the same view fields back to null but leaves the click listeners on the views. bind
 * must run before any bound field is read. PayActivity calls bind in onCreate and unbind in
 * onDestroy.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.qualelor.cartoon.R;

/**
 * The type bound lets this binder fill PayActivity or any subclass of it, because every field and
 * method it touches is declared on PayActivity.
 */
public class PayActivity$$ViewBinder<T extends cn.qualelor.cartoon.ui.PayActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The target is final so the anonymous click listeners below can capture it. Each description
   * string names the field or method in the error ButterKnife raises when a required view is
   * missing from the source.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. Each lookup must be followed by its cast or listener
    // before the next lookup overwrites it.
    View view;
    // castView casts the found view to the declared type of the field. If the layout holds a view
    // of another type under this id, the cast fails.
    view = finder.findRequiredView(source, R.id.title_txt, "field 'titleTxt'");
    target.titleTxt = finder.castView(view, R.id.title_txt, "field 'titleTxt'");
    // tv_pay_bill backs both a field and a click method, so a single lookup serves both, and its
    // description lists both.
    view = finder.findRequiredView(source, R.id.tv_pay_bill, "field 'payBillTxt' and method 'toPointBill'");
    target.payBillTxt = finder.castView(view, R.id.tv_pay_bill, "field 'payBillTxt'");
    // DebouncingOnClickListener ignores clicks that come before the previous click's reset, so a
    // rapid double tap runs the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.toPointBill();
      }
    });
    view = finder.findRequiredView(source, R.id.scrollview, "field 'scrollview'");
    target.scrollview = finder.castView(view, R.id.scrollview, "field 'scrollview'");
    view = finder.findRequiredView(source, R.id.iv_no_net, "field 'iv_no_net'");
    target.iv_no_net = finder.castView(view, R.id.iv_no_net, "field 'iv_no_net'");
    view = finder.findRequiredView(source, R.id.tv_balance, "field 'tv_balance'");
    target.tv_balance = finder.castView(view, R.id.tv_balance, "field 'tv_balance'");
    view = finder.findRequiredView(source, R.id.ll_bindphone, "field 'll_bindphone'");
    target.ll_bindphone = finder.castView(view, R.id.ll_bindphone, "field 'll_bindphone'");
    view = finder.findRequiredView(source, R.id.ll_money_0, "field 'll_money_0'");
    target.ll_money_0 = finder.castView(view, R.id.ll_money_0, "field 'll_money_0'");
    view = finder.findRequiredView(source, R.id.ll_money_1, "field 'll_money_1'");
    target.ll_money_1 = finder.castView(view, R.id.ll_money_1, "field 'll_money_1'");
    view = finder.findRequiredView(source, R.id.ll_money_2, "field 'll_money_2'");
    target.ll_money_2 = finder.castView(view, R.id.ll_money_2, "field 'll_money_2'");
    view = finder.findRequiredView(source, R.id.ll_money_3, "field 'll_money_3'");
    target.ll_money_3 = finder.castView(view, R.id.ll_money_3, "field 'll_money_3'");
    view = finder.findRequiredView(source, R.id.ll_money_4, "field 'll_money_4'");
    target.ll_money_4 = finder.castView(view, R.id.ll_money_4, "field 'll_money_4'");
    view = finder.findRequiredView(source, R.id.ll_money_5, "field 'll_money_5'");
    target.ll_money_5 = finder.castView(view, R.id.ll_money_5, "field 'll_money_5'");
    view = finder.findRequiredView(source, R.id.tv_chongbi_0, "field 'tv_chongbi_0'");
    target.tv_chongbi_0 = finder.castView(view, R.id.tv_chongbi_0, "field 'tv_chongbi_0'");
    view = finder.findRequiredView(source, R.id.tv_chongbi_1, "field 'tv_chongbi_1'");
    target.tv_chongbi_1 = finder.castView(view, R.id.tv_chongbi_1, "field 'tv_chongbi_1'");
    view = finder.findRequiredView(source, R.id.tv_chongbi_2, "field 'tv_chongbi_2'");
    target.tv_chongbi_2 = finder.castView(view, R.id.tv_chongbi_2, "field 'tv_chongbi_2'");
    view = finder.findRequiredView(source, R.id.tv_chongbi_3, "field 'tv_chongbi_3'");
    target.tv_chongbi_3 = finder.castView(view, R.id.tv_chongbi_3, "field 'tv_chongbi_3'");
    view = finder.findRequiredView(source, R.id.tv_chongbi_4, "field 'tv_chongbi_4'");
    target.tv_chongbi_4 = finder.castView(view, R.id.tv_chongbi_4, "field 'tv_chongbi_4'");
    view = finder.findRequiredView(source, R.id.tv_chongbi_5, "field 'tv_chongbi_5'");
    target.tv_chongbi_5 = finder.castView(view, R.id.tv_chongbi_5, "field 'tv_chongbi_5'");
    view = finder.findRequiredView(source, R.id.tv_money_0, "field 'tv_money_0'");
    target.tv_money_0 = finder.castView(view, R.id.tv_money_0, "field 'tv_money_0'");
    view = finder.findRequiredView(source, R.id.tv_money_1, "field 'tv_money_1'");
    target.tv_money_1 = finder.castView(view, R.id.tv_money_1, "field 'tv_money_1'");
    view = finder.findRequiredView(source, R.id.tv_money_2, "field 'tv_money_2'");
    target.tv_money_2 = finder.castView(view, R.id.tv_money_2, "field 'tv_money_2'");
    view = finder.findRequiredView(source, R.id.tv_money_3, "field 'tv_money_3'");
    target.tv_money_3 = finder.castView(view, R.id.tv_money_3, "field 'tv_money_3'");
    view = finder.findRequiredView(source, R.id.tv_money_4, "field 'tv_money_4'");
    target.tv_money_4 = finder.castView(view, R.id.tv_money_4, "field 'tv_money_4'");
    view = finder.findRequiredView(source, R.id.tv_money_5, "field 'tv_money_5'");
    target.tv_money_5 = finder.castView(view, R.id.tv_money_5, "field 'tv_money_5'");
    view = finder.findRequiredView(source, R.id.tv_needpay, "field 'tv_needpay'");
    target.tv_needpay = finder.castView(view, R.id.tv_needpay, "field 'tv_needpay'");
    // The same castView call yields an EditText here because the cast target is inferred from the
    // field's type.
    view = finder.findRequiredView(source, R.id.et_other_money, "field 'et_other_money'");
    target.et_other_money = finder.castView(view, R.id.et_other_money, "field 'et_other_money'");
    view = finder.findRequiredView(source, R.id.tv_diertiao, "field 'tv_diertiao'");
    target.tv_diertiao = finder.castView(view, R.id.tv_diertiao, "field 'tv_diertiao'");
    // back_layout has no field, so the view is found only to attach its click listener.
    view = finder.findRequiredView(source, R.id.back_layout, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBack();
      }
    });
    // The confirm button is also bound only for its click, which goes to onConfirm.
    view = finder.findRequiredView(source, R.id.btn_pay_confirm, "method 'onConfirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onConfirm();
      }
    });
  }

  /**
   * Clears all 27 view fields set by bind so the activity stops referencing the views. Any read of
   * these fields after this call gets null.
   */
  @Override public void unbind(T target) {
    target.titleTxt = null;
    target.payBillTxt = null;
    target.scrollview = null;
    target.iv_no_net = null;
    target.tv_balance = null;
    target.ll_bindphone = null;
    target.ll_money_0 = null;
    target.ll_money_1 = null;
    target.ll_money_2 = null;
    target.ll_money_3 = null;
    target.ll_money_4 = null;
    target.ll_money_5 = null;
    target.tv_chongbi_0 = null;
    target.tv_chongbi_1 = null;
    target.tv_chongbi_2 = null;
    target.tv_chongbi_3 = null;
    target.tv_chongbi_4 = null;
    target.tv_chongbi_5 = null;
    target.tv_money_0 = null;
    target.tv_money_1 = null;
    target.tv_money_2 = null;
    target.tv_money_3 = null;
    target.tv_money_4 = null;
    target.tv_money_5 = null;
    target.tv_needpay = null;
    target.et_other_money = null;
    target.tv_diertiao = null;
  }
}
