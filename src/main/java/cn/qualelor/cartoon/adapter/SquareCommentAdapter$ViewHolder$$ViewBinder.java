/*
 * Connects a comment row's views to SquareCommentAdapter.ViewHolder for ButterKnife: bind looks up
 * each id in the source view and stores it in the matching holder field, and unbind sets every one
 * of those fields back to null.
 */
package cn.qualelor.cartoon.adapter;

import android.view.View;

import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;

/**
 * The view binding ButterKnife.bind(holder, view) looks up for a comment row: its @Bind fields
 * from item_square_comment.
 */
public class SquareCommentAdapter$ViewHolder$$ViewBinder<T extends SquareCommentAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup goes through findRequiredView, so a row layout missing any of these ids fails
   * here with an error naming the field, instead of leaving a null field to surface later.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for each lookup, and the id and the quoted field description are passed
    // only so an error can say which binding failed.
    View view;
    // The fields bound here match the list cleared in unbind below; a field added to the holder
    // needs a line in both methods.
    view = finder.findRequiredView(source, R.id.square_hot_item_headerimg, "field 'headerimg'");
    // castView takes its target type from the field being assigned, so a view in the layout whose
    // class does not match the field's declared type fails here at bind time.
    target.headerimg = finder.castView(view, R.id.square_hot_item_headerimg, "field 'headerimg'");
    view = finder.findRequiredView(source, R.id.square_hot_item_author, "field 'author'");
    target.author = finder.castView(view, R.id.square_hot_item_author, "field 'author'");
    view = finder.findRequiredView(source, R.id.square_hot_item_content, "field 'content'");
    target.content = finder.castView(view, R.id.square_hot_item_content, "field 'content'");
    view = finder.findRequiredView(source, R.id.square_hot_item_praise, "field 'praiseCount'");
    target.praiseCount = finder.castView(view, R.id.square_hot_item_praise, "field 'praiseCount'");
    view = finder.findRequiredView(source, R.id.square_hot_item_comment, "field 'commentCount'");
    target.commentCount = finder.castView(view, R.id.square_hot_item_comment, "field 'commentCount'");
    view = finder.findRequiredView(source, R.id.iv_square_comment_delete, "field 'delete'");
    target.delete = finder.castView(view, R.id.iv_square_comment_delete, "field 'delete'");
    view = finder.findRequiredView(source, R.id.level_img, "field 'level_img'");
    target.level_img = finder.castView(view, R.id.level_img, "field 'level_img'");
    view = finder.findRequiredView(source, R.id.square_comment_floor, "field 'floor'");
    target.floor = finder.castView(view, R.id.square_comment_floor, "field 'floor'");
    view = finder.findRequiredView(source, R.id.square_comment_owner, "field 'owner'");
    target.owner = finder.castView(view, R.id.square_comment_owner, "field 'owner'");
    view = finder.findRequiredView(source, R.id.square_comment_time, "field 'time'");
    target.time = finder.castView(view, R.id.square_comment_time, "field 'time'");
    view = finder.findRequiredView(source, R.id.ll_comment_img, "field 'llImg'");
    target.llImg = finder.castView(view, R.id.ll_comment_img, "field 'llImg'");
    view = finder.findRequiredView(source, R.id.iv_square_comment_comment, "field 'ivComment'");
    target.ivComment = finder.castView(view, R.id.iv_square_comment_comment, "field 'ivComment'");
    view = finder.findRequiredView(source, R.id.ll_square_comment_child, "field 'llReply'");
    target.llReply = finder.castView(view, R.id.ll_square_comment_child, "field 'llReply'");
    view = finder.findRequiredView(source, R.id.tv_square_comment_more, "field 'more'");
    target.more = finder.castView(view, R.id.tv_square_comment_more, "field 'more'");
    view = finder.findRequiredView(source, R.id.square_detail_comment_separation_1, "field 'spt1'");
    target.spt1 = finder.castView(view, R.id.square_detail_comment_separation_1, "field 'spt1'");
    view = finder.findRequiredView(source, R.id.square_detail_comment_separation_2, "field 'spt2'");
    target.spt2 = finder.castView(view, R.id.square_detail_comment_separation_2, "field 'spt2'");
  }

  /**
   * Clears every field that bind set, so the holder keeps no references to the row's views after
   * release; reading any of them afterwards gives null.
   */
  @Override public void unbind(T target) {
    target.headerimg = null;
    target.author = null;
    target.content = null;
    target.praiseCount = null;
    target.commentCount = null;
    target.delete = null;
    target.level_img = null;
    target.floor = null;
    target.owner = null;
    target.time = null;
    target.llImg = null;
    target.ivComment = null;
    target.llReply = null;
    target.more = null;
    target.spt1 = null;
    target.spt2 = null;
  }
}
