/*
 * Lays out adapter items as a grid made of nested LinearLayouts: this vertical layout holds one
 * horizontal row per numColumns items, and each item's image is sized from the view's own width.
 * setAdapter registers an observer, so each notifyDataSetChanged rebuilds every row through
 * dataSetChanged. Until the first layout gives a width and height, a rebuild only sets waitNotify.
 * onLayout then records the size and starts a short thread that posts a message, and the handler
 * for that message calls notifyDataSetChanged again so the grid is built with real dimensions.
 * Item clicks go to the OnItemClickListener, gated by one cooldown shared by all items.
 */
package cn.qualelor.cartoon.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.util.PublishCooldown;

public class GridImageTxtView extends LinearLayout {
	protected OnItemClickListener mListener;
	protected int numColumns;
	protected float aspectRatio;
	protected float widthSpaceRatio;
	protected AdapterDataSetObserver mObserver;
	protected GridImageAdapter mAdapter;
	/**
	 * Last width and height seen in onLayout. Both being zero means no layout has happened yet,
	 * which dataSetChanged uses to defer building.
	 */
	protected int mW, mH;
	/**
	 * Set when a rebuild was skipped for lack of a size, so onLayout knows to request one once the
	 * size is known.
	 */
	protected boolean waitNotify;
	protected Thread mThread;
	protected Handler mHandler;
	protected PublishCooldown mLimit;
	
	public GridImageTxtView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		
	}

	public GridImageTxtView(Context context) {
		super(context);
		init(context, null);
	}
	
	protected void init(Context context, AttributeSet attrs) {
		// Missing attributes fall back to one column, a square image and a spacing ratio of zero.
		// With a zero ratio the computed image width is zero.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GridImageTxtView);
		numColumns = ta.getInt(R.styleable.GridImageTxtView_gitv0NumColumns, 1);
		aspectRatio = ta.getFloat(R.styleable.GridImageTxtView_gitv1AspectRatio, 1.f);
		widthSpaceRatio = ta.getFloat(R.styleable.GridImageTxtView_gitv2WidthSpaceRatio, 0.f);
		
		mLimit = new PublishCooldown();
		// One cooldown object serves the click handler of every item in this grid.
		mLimit.setIntervalMillis(2000L);
	}

	
	public void setAdapter(GridImageAdapter adapter) {
		// Detach the observer from the previous adapter first, so that adapter's later changes no
		// longer rebuild this view.
		if(mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if(mAdapter != null) {
			if(mObserver == null) {
				mObserver = new AdapterDataSetObserver();
			}
			mAdapter.registerDataSetObserver(mObserver);
			// Firing a change right away makes the observer run dataSetChanged, which builds the
			// rows for the new adapter.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@SuppressLint("NewApi")
	protected void dataSetChanged() {
		// Every rebuild discards all rows and recreates the item views from the adapter; no view
		// is recycled.
		this.removeAllViews();
		setOrientation(LinearLayout.VERTICAL);
		if(mAdapter != null) {
			int count = mAdapter.getCount();
			int row;
			if(count < 1 || numColumns < 1)
				return;
			// Before the first layout both sizes are zero, so building is postponed. onLayout
			// clears the flag and triggers the rebuild.
			if(mW == 0 && mH == 0) {
				waitNotify = true;
			} else {
				// The row count is the ceiling of count over numColumns. For 7 items in 3 columns,
				// 2 full rows plus 1 for the remainder gives 3. For 2 items in 3 columns the
				// division gives 0, which is raised to 1.
				row = count / numColumns;
				if(count % numColumns == 0) {
					if(row < 1)
						row = 1;
				} else {
					if(row < 1)
						row = 1;
					else 
						row +=1;
				}
				float leftMar, top, iW, iH;
				float W = mW;
				float H = mH;
				// The width is split into numColumns+1 equal gaps plus numColumns images, each
				// image widthSpaceRatio gaps wide. With width 1000, 3 columns and ratio 4 the
				// divisor is 16, so each gap is 62.5 and each image 250, and 4 gaps plus 3 images
				// fill exactly 1000.
				leftMar = W/(numColumns + 1+numColumns*widthSpaceRatio);
				iW = leftMar * widthSpaceRatio;
				// The aspect ratio is width over height, so a ratio of 2 with width 250 gives a
				// height of 125.
				iH = iW / aspectRatio;
				top = 0.f;
				Context context = getContext();
				for(int i=0; i<row; i++) {
					LinearLayout llyt = new LinearLayout(context);
					llyt.setOrientation(LinearLayout.HORIZONTAL);
					llyt.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					float left = 0.f;
					for(int j=0; j<numColumns; j++) {
						// The last row may be short, so stop once the flat index reaches the item
						// count.
						if(getMaxPos(i, j) >= count)
							break;
						int position = getMaxPos(i, j);
						long itemId = mAdapter.getItemId(position);
						// A null convertView makes the adapter create a fresh view each time. llyt
						// is passed as the parent for the view's layout params.
						View v = mAdapter.getView(position, null, llyt);
						// The view id is the adapter item id cast down to int.
						v.setId((int)itemId);
						ImageView imgV = mAdapter.getImageView(v);
						mAdapter.getTextView(v);
						boolean lastColumn = (j == numColumns-1);
						if(j==0) {
							top += iH;
						} 
						left += leftMar;
						//about item view
						ViewGroup.LayoutParams lp_v = v.getLayoutParams();
						// Each item gets the gap as its left margin, and the last column also gets
						// it on the right so the row ends with a gap. Margins truncate to whole
						// pixels. Params of any other type are left as they are.
						if(lp_v == null) {
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT  ,  LayoutParams.WRAP_CONTENT);
							lp.leftMargin = (int) leftMar;
							if(lastColumn) {
								lp.rightMargin = (int) leftMar;
							}
							v.setLayoutParams(lp);
						} else {
							if(lp_v instanceof LinearLayout.LayoutParams) {
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lp_v;
								lp.leftMargin = (int) leftMar;
								lp.width = LayoutParams.WRAP_CONTENT;
								lp.height = LayoutParams.WRAP_CONTENT;
								if(lastColumn) {
									lp.rightMargin = (int) leftMar;
								}
							}else if(lp_v instanceof RelativeLayout .LayoutParams) {
								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lp_v;
								lp.leftMargin = (int) leftMar;
								lp.width = LayoutParams.WRAP_CONTENT;
								lp.height = LayoutParams.WRAP_CONTENT;
								if(lastColumn) {
									lp.rightMargin = (int) leftMar;
								}
							}
						}
						//about image item
						lp_v = imgV.getLayoutParams();
						// The image is sized exactly only when its params are linear or relative.
						// With no params or another type, it keeps its own size.
						if(lp_v instanceof LinearLayout.LayoutParams) {
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lp_v;
							lp.width = (int) iW;
							lp.height = (int) iH;
							
						}else if(lp_v instanceof RelativeLayout .LayoutParams) {
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lp_v;
							lp.width = (int) iW;
							lp.height = (int) iH;
						}
						left += iW;
						final long itemId_final = itemId;
						final int position_final = position;
						v.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener is called only when the cooldown allows and a
								// listener is set. The position and id passed are the ones fixed
								// when this row was built.
								if(mLimit.tryProceed(v.getContext()) && mListener != null) {
									mListener.onItemClick(v, position_final, itemId_final);
								}
							}
						});
						llyt.addView(v);
					}
					addView(llyt);
				}
				invalidate();
			}
		}
	}
	
	public void setOnItemClickListener (OnItemClickListener l) {
		mListener = l;
	}
	
	/**
	 * Flat adapter index of a cell: with 3 columns, row 1 column 2 is item 5.
	 */
	protected int getMaxPos(int row, int column) {
		return row*numColumns + column;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int nW, nH;
		// Actual size after layout; a change in either dimension counts as a resize.
		nW = this.getWidth();
		nH = this.getHeight();
		boolean change = false;
		if(mW != nW) {
			mW = nW;
			change = true;
		}
		if(mH != nH) {
			mH = nH;
			change = true;
		}
		// Only a resize while a build is pending triggers a rebuild, so later layouts that change
		// the size do nothing more.
		if(change && waitNotify) {
			if(mAdapter != null) {
				waitNotify = false;
				// A Thread can be started only once, so a new one is made unless the stored one
				// has never been started.
				if(mThread == null || mThread.getState() != Thread.State.NEW) {
					mThread = new Thread() {
						@Override
						public void run() {
							super.run();
							mHandler.sendEmptyMessage(1);
						}
					};
				}

				// The handler is created on the thread running onLayout, which is the UI thread,
				// so the rebuild it triggers runs there. It must exist before the thread starts,
				// because run reads mHandler.
				if(mHandler == null) {
					mHandler = new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							super.dispatchMessage(msg);
							if(mAdapter != null)
								mAdapter.notifyDataSetChanged();
						}
					};
				}
				mThread.start();
			}
		}
		
	}
	
	public interface OnItemClickListener {
		void onItemClick(View view, int position, long id);
	}
	
	/**
	 * Besides the usual adapter methods, an adapter must locate the image and text views inside
	 * each item view it creates; the grid resizes the ImageView returned.
	 */
	public static abstract class GridImageAdapter extends BaseAdapter {
		public abstract ImageView getImageView(View itemView);
		public abstract TextView getTextView(View itemView);
		public abstract TextView getLatestView(View itemView);
	}
	
	private class AdapterDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			dataSetChanged();
		}
	}
}
