/*
 * Binds the twelve views of CommentBox's layout to its fields and clears them again. bind looks up
 * each id with findRequiredView, which throws when the view is missing, then casts it to the
 * field's type. unbind sets every field back to null.
 */
package cn.qualelor.cartoon.tiaoman;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

/**
 * The view binding ButterKnife.bind(this) looks up for CommentBox: its @Bind fields from the layout.
 */
public class CommentBox$$ViewBinder<T extends CommentBox> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the view or activity that the finder searches for the ids.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, and each lookup is assigned straight to its field.
    View view;
    // The description string is only used in the error message when the view cannot be found.
    view = finder.findRequiredView(source, R.id.comment_tip, "field 'comment_tip'");
    // castView casts to the field's declared type. A layout view of another type fails here
    // instead of at first use.
    target.comment_tip = finder.castView(view, R.id.comment_tip, "field 'comment_tip'");
    view = finder.findRequiredView(source, R.id.comment_title, "field 'comment_title'");
    target.comment_title = finder.castView(view, R.id.comment_title, "field 'comment_title'");
    view = finder.findRequiredView(source, R.id.editText, "field 'editText'");
    target.editText = finder.castView(view, R.id.editText, "field 'editText'");
    view = finder.findRequiredView(source, R.id.mEmoticonKeyboard, "field 'mEmoticonKeyboard'");
    target.mEmoticonKeyboard = finder.castView(view, R.id.mEmoticonKeyboard, "field 'mEmoticonKeyboard'");
    view = finder.findRequiredView(source, R.id.share_icon_layout, "field 'share_icon_layout'");
    target.share_icon_layout = finder.castView(view, R.id.share_icon_layout, "field 'share_icon_layout'");
    // The three share checkboxes are bound one by one, and each must exist in the layout.
    view = finder.findRequiredView(source, R.id.qq_checkbox, "field 'qq_checkbox'");
    target.qq_checkbox = finder.castView(view, R.id.qq_checkbox, "field 'qq_checkbox'");
    view = finder.findRequiredView(source, R.id.wx_checkbox, "field 'wx_checkbox'");
    target.wx_checkbox = finder.castView(view, R.id.wx_checkbox, "field 'wx_checkbox'");
    view = finder.findRequiredView(source, R.id.wb_checkbox, "field 'wb_checkbox'");
    target.wb_checkbox = finder.castView(view, R.id.wb_checkbox, "field 'wb_checkbox'");
    view = finder.findRequiredView(source, R.id.iv_emoji, "field 'iv_emoji'");
    target.iv_emoji = finder.castView(view, R.id.iv_emoji, "field 'iv_emoji'");
    view = finder.findRequiredView(source, R.id.blank_layout, "field 'blank_layout'");
    target.blank_layout = finder.castView(view, R.id.blank_layout, "field 'blank_layout'");
    view = finder.findRequiredView(source, R.id.btn_send, "field 'btn_send'");
    target.btn_send = finder.castView(view, R.id.btn_send, "field 'btn_send'");
    view = finder.findRequiredView(source, R.id.close_img, "field 'close_img'");
    target.close_img = finder.castView(view, R.id.close_img, "field 'close_img'");
  }

  /**
   * After unbind every field is null, so code that touches these views must run between bind and
   * unbind.
   */
  @Override public void unbind(T target) {
    target.comment_tip = null;
    target.comment_title = null;
    target.editText = null;
    target.mEmoticonKeyboard = null;
    target.share_icon_layout = null;
    target.qq_checkbox = null;
    target.wx_checkbox = null;
    target.wb_checkbox = null;
    target.iv_emoji = null;
    target.blank_layout = null;
    target.btn_send = null;
    target.close_img = null;
  }
}
