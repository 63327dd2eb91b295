/*
 * Wraps a caller's layout in a collapsing toolbar. It inflates R.layout.collapsing_toolbar, adds
 * the caller's layout to its contentView frame and hands the whole tree back through
 * getContentView. An AppBarLayout offset listener shows the small top title and its divider only
 * while the bar is fully collapsed. The back area finishes the context when it is an Activity, and
 * setTitle writes one string to both the large collapsing title and the top title.
 */
package cn.qualelor.cartoon.widget;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

public class CollapsingToolbarHelper {
    private View mToolbar;
    private Context mContext;
    private CollapsingToolbarLayout collToolBarLayout;
    private TextView collBarTitle;
    private int userLayoutId; // user custom layout
    private FrameLayout userFrameLayout; // container of the user layout
    private AppBarLayout appbar;
    private View collToolBarLine;
    private TextView t_relative;
    private final LayoutInflater mInflater;
    
    // 顶部标题
    private View top_tilte_line;
    private TextView tv_topTitle;
    private FrameLayout fl_back;

    public CollapsingToolbarHelper(Context context, int userLayoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.userLayoutId = userLayoutId;
        // With a null root the layout stays unattached and mToolbar is its own top view.
        initCollapsingToolbarLayout(null);
    }

    /**
     * With a non-null root the inflated layout is attached to root and root itself is returned, so
     * mToolbar and getContentView give the root and the lookups search all of it.
     */
    public CollapsingToolbarHelper(Context context, int userLayoutId, ViewGroup root) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.userLayoutId = userLayoutId;
        initCollapsingToolbarLayout(root);
    }


    private void initCollapsingToolbarLayout(ViewGroup root) {
        mToolbar = mInflater.inflate(R.layout.collapsing_toolbar, root);
        collToolBarLayout = (CollapsingToolbarLayout) mToolbar.findViewById(R.id.collToolBarLayout);
        appbar = (AppBarLayout) mToolbar.findViewById(R.id.appbar);
        top_tilte_line = mToolbar.findViewById(R.id.top_tilte_line);
        collBarTitle = (TextView) mToolbar.findViewById(R.id.collBarTitle);
        tv_topTitle = (TextView) mToolbar.findViewById(R.id.tv_topTitle);
        t_relative = (TextView) mToolbar.findViewById(R.id.t_relative);
        fl_back = (FrameLayout) mToolbar.findViewById(R.id.fl_back);
        collToolBarLine = mToolbar.findViewById(R.id.collToolBarLine);

        userFrameLayout = (FrameLayout) mToolbar.findViewById(R.id.contentView);
        // Because it is inflated with a null parent, the user layout's root layout_ attributes are
        // ignored and the FrameLayout's default params apply.
        userFrameLayout.addView(initUserView(userLayoutId));
        
        appbar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
            	// Only COLLAPSED shows the top title and its line; EXPANDED and every other state
            	// hide them.
            	if (state == State.EXPANDED) {
            		tv_topTitle.setVisibility(View.GONE);
            		top_tilte_line.setVisibility(View.GONE);
            	}else if (state == State.COLLAPSED) {
            		tv_topTitle.setVisibility(View.VISIBLE);
            		top_tilte_line.setVisibility(View.VISIBLE);
            	}else{
            		tv_topTitle.setVisibility(View.GONE); // mIdle
            		top_tilte_line.setVisibility(View.GONE);
            	}
            }
        });
        
        fl_back.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For a context that is not an Activity, the back tap does nothing.
				if(mContext instanceof Activity){
					((Activity)mContext).finish();
				}
			}
		} );
    }

    public void hideCollBarLine() {
        collToolBarLine.setVisibility(View.GONE);
    }

    public void setRelative(String relative) {
        // A null or empty string leaves the previous text in place.
        if (!TextUtils.isEmpty(relative) && t_relative != null) {
            t_relative.setText(relative);
        }
    }

    public void setGone(boolean bool) {
        if (t_relative != null) {
            // true makes the view visible and false sets it to GONE.
            t_relative.setVisibility(bool ? View.VISIBLE : View.GONE);
        }
    }

    public View getRelative() {
        return t_relative != null ? t_relative : null;
    }

    private View initUserView(int userLayoutId) {
        return mInflater.inflate(userLayoutId, null);
    }

    public View getContentView() {
        return mToolbar;
    }

    public void setTitle(String title) {
        collBarTitle.setText(title);
        tv_topTitle.setText(title);
    }

}
