/*
 * Shows comments as rows in a plain LinearLayout instead of a recycling list. Each row is kept in
 * viewMap under its comment id, so the same comment is never added twice and a row can be removed
 * by id. buildItemView inflates the rows, which are either appended in batches or inserted at the
 * top, and a load-more footer can be added and removed separately. A row shows a delete action for
 * the current user's own comments, behind a cooldown, a login check and one shared confirmation
 * dialog. Other users' comments show a report action behind a reason picker. Results go to the
 * OnCommentItemListener.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.CommentDeleteTask;
import cn.qualelor.cartoon.request.ReportCommentTask;
import cn.qualelor.cartoon.util.PublishCooldown;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

public class LinearLayoutForListView extends LinearLayout{

	/**
	 * Maps each comment id to its row view. The key check in the add methods is what keeps the ids
	 * unique.
	 */
	private HashMap<Integer, View> viewMap = new HashMap<Integer, View>();
	private Context mContext;
    /**
     * Created once in buildItemView and shared by all rows. Each delete click replaces its prompt
     * listener, so confirm acts on the comment clicked last.
     */
    private PromptDialog mDialog;
    private OnCommentItemListener mListener;
    private View loadMoreView = null;
    /**
     * Report reasons for the picker. The field is read each time a report dialog opens, so
     * whatever it holds at that moment is what the user sees.
     */
    private String[] report_str;

    

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public LinearLayoutForListView(Context context) {
		super(context);
		mContext = context;
	}
	
	public void AddLoadMoreView() {
		// The footer is inflated and measured only once and reused on later calls.
		if(loadMoreView == null) {
			loadMoreView = AppUtils.getInflater(mContext).inflate(R.layout.pull_to_load_footer, null);
			// Zero specs are UNSPECIFIED, so the footer measures at its natural height before
			// being attached.
			loadMoreView.measure(0, 0);
			int loadMoreViewHeight = loadMoreView.getMeasuredHeight(); 
			// A negative top padding of twice its height shifts the footer's content upward. A
			// height of 60 gives a padding of -120.
			loadMoreView.setPadding(0, -2 * loadMoreViewHeight, 0, 0);
		}
		if(loadMoreView != null)
			this.addView(loadMoreView);
	}
	
	public void RemoveLoadMoreView() {
		if(loadMoreView != null)
			this.removeView(loadMoreView);
		
	}
	
	/**
	 * add the comment to tail
	 */
	public void AddCommentViewToTail(List<Comment> comments) {
		for(int i=0; i<comments.size(); i++) {
			Comment g = comments.get(i);
			int iGid = g.getId();
			// Comments already shown are skipped, so reloading a page that overlaps the current
			// rows adds nothing twice.
			if(!this.viewMap.containsKey(iGid)) {
			  View view = buildItemView(g);
			  if (view != null) {
				  this.viewMap.put(iGid, view);
				  this.addView(view);
			  }
			}
		}
	}
	
	/**
	 * add comment to the header
	 */
	public void AddCommentViewToHeader(Comment g) {
		int iGid = g.getId();
		if(!this.viewMap.containsKey(iGid)) {
			View view = buildItemView(g);
			if(view != null) {
				this.viewMap.put(iGid, view);
				// Index 0 puts the new comment above all existing rows, which shifts every child
				// index used by scrollToItem.
				this.addView(view, 0);
			}
		}
	}
	
	public void RemoveCommentView(int commentId) {
		// An unknown id does nothing. Otherwise the row leaves both the layout and the map, so
		// that id can be added again.
		if(this.viewMap.containsKey(commentId)) {
			View view = this.viewMap.get(commentId);
			this.removeView(view);
			this.viewMap.remove(commentId);
		}
	}
	
	/** 让外层的滚动视图把第 position 行滚进屏幕 */
	public void scrollToItem(int position) {
		// The position is a child index, so it also counts the footer and any rows inserted at the
		// top. An out-of-range index returns null and nothing scrolls.
		View row = getChildAt(position);
		if (row != null) {
			// The rectangle is in the row's own coordinates. Passing true asks the ancestors to
			// scroll immediately rather than animate.
			row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
		}
	}

	public void setOnCommentItemListener(OnCommentItemListener listener) {
		this.mListener = listener;
	}
	
	public void setReportString(int resId) {
		// Replaces any earlier array. Rows built earlier read the field at click time, so they see
		// the new one.
		String[] str_array = mContext.getResources().getStringArray(resId);
		report_str = str_array;
	}
	
	/**
	 * Holds the row's subviews only while buildItemView fills them in; the row's tag is the
	 * Comment, not this holder.
	 */
	private class CommentItemViewHolder {
		public SimpleDraweeView head_comment_img;
		public View comment_layout;
		public TextView name_comment_txt;
		public TextView time_comment_txt;
		public  TextView comment_txt;
		public TextView comment_num_txt;
		public View edit_layout;
		
		public View delete_comment;
		public View report_comment;
	}
	
	public interface OnCommentItemListener {
		void clickComment(int commentId);
		void delComment(int commentId, int size);
	}
	
	public View buildItemView(Comment g) {
		View view_c = null;
		CommentItemViewHolder holder = null;
		
		if(mDialog == null) {
			mDialog = new PromptDialog(mContext, true);
			mDialog.setCancelText(R.string.no);
			mDialog.setConfirmText(R.string.yes);
			mDialog.setPromptText(R.string.del_comment_confirm);
		}
		
		final int nCommentId = g.getId();
		// view_c is always null at this point, so each call inflates a fresh row.
		if(view_c == null) {
        	view_c = AppUtils.getInflater(mContext).inflate(R.layout.book_comment_item, null);
        	holder = new CommentItemViewHolder();
			holder.head_comment_img = (SimpleDraweeView) view_c.findViewById(R.id.head_comment_img);
   			holder.comment_layout = view_c.findViewById(R.id.comment_layout);
   			holder.name_comment_txt = (TextView) view_c.findViewById(R.id.name_comment_txt);
   			holder.time_comment_txt = (TextView) view_c.findViewById(R.id.time_comment_txt);
   			holder.comment_txt = (TextView) view_c.findViewById(R.id.comment_txt);
   			holder.comment_num_txt = (TextView) view_c.findViewById(R.id.comment_num_txt);		
			holder.edit_layout = view_c.findViewById(R.id.edit_layout);
			holder.delete_comment = view_c.findViewById(R.id.delete_comment);
   			holder.report_comment = view_c.findViewById(R.id.report_comment);
   			// Tagging the row with its Comment lets the click handler read the id back from the
   			// clicked view.
   			view_c.setTag(g);
   			view_c.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Comment cm = (Comment) v.getTag();
					if(mListener != null)
					   mListener.clickComment(cm.getId());
				}	
   			});
		} 
		// The cooldown comes from the comment itself, so the delete rate limit is tied to each
		// comment.
		final PublishCooldown limit = g.getCooldown();
		Uri uri = Uri.parse(g.getAvatarUrl());
		holder.head_comment_img.setImageURI(uri);
		holder.name_comment_txt.setText(g.getName());
		String time = CartoonHelper.formatTimestamp(g.getTime());
		holder.time_comment_txt.setText(time);
		holder.comment_txt.setText(g.getContent());
		// Concatenating with an empty string passes text. setText with a bare int would look up a
		// string resource instead.
		holder.comment_num_txt.setText(g.getReplyCount()+"");
		final AppContext appContext = AppUtils.getAppContext(mContext);
		// Rows for the user's own comments show delete and hide report; all other rows do the
		// reverse.
		if(appContext.getUserId() == g.getUserId()) {
			holder.delete_comment.setVisibility(View.VISIBLE);
			holder.report_comment.setVisibility(View.GONE);
			holder.delete_comment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click goes on only if this comment's cooldown allows it and the user is
					// logged in; otherwise nothing happens.
					if(limit.tryProceed(mContext)) {
						if(appContext.isUserLogged()) {
							mDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
								@Override
								public void confirm(PromptDialog dialog) {
									CommentDeleteTask task = new CommentDeleteTask(mContext, appContext.getUserId(), nCommentId,
											new CommentDeleteTask.Callback() {
										// viewMap.size() is read when the deletion succeeds. No
										// row is removed here, so the deleted one is still
										// counted.
										@Override
										public void success(int uid,	int delId, boolean hasMore) {
											// The task reports the user id first and the deleted
											// comment's id second; the number of comment rows shown
											// is passed as the listener's second argument.
											if(mListener != null)
												mListener.delComment(delId, viewMap.size());
										}
										});
									task.start();
								}
								@Override
								public void dismiss(PromptDialog dialog) {}
								@Override
								public void createDialog(PromptDialog dialog) {}
								@Override
								public void cancel(PromptDialog dialog) {}
							});
							mDialog.show();
						}
					}
				}				
			});
		} else {
			holder.delete_comment.setVisibility(View.GONE);
			holder.report_comment.setVisibility(View.VISIBLE);
			holder.report_comment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reporting goes ahead only when AppUtils.checkLogin returns true.
					if(AppUtils.checkLogin(mContext)) {
						// A new picker is built on every click. This local mDialog hides the
						// shared delete dialog field.
						PromptSelectTextDialog mDialog = new PromptSelectTextDialog(mContext, -1, report_str, new PromptSelectTextDialog.OnPromptSelectDialogListener() {
							@Override
							public void back() {
								
							}
					
							@Override
							public void autoChangeSelected(int position) {
								// The chosen reason's index in report_str is sent along with the
								// comment id and the current user's id.
								ReportCommentTask task = new ReportCommentTask(mContext, appContext.getUserId(), nCommentId, position);
								task.start2();
							}
						});
						mDialog.setTitleTxt(R.string.report_title);
						mDialog.show();
					}
				}
			});
		}
		return view_c;
	}
}
