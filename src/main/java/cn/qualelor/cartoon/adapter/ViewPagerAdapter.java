/*
 * Pages through a fixed list of views. instantiateItem adds the view at the given position to the
 * pager and returns that view itself as the page key, which is why isViewFromObject can compare by
 * identity. destroyItem removes the same view, and no page state is saved or restored.
 */
package cn.qualelor.cartoon.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * Page适配器
 *
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> views;
	
	public ViewPagerAdapter(List<View> views) {
		
		this.views = views;
	}
	
	@Override 
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(views.get(position));
    }
	
	@Override 
	public void finishUpdate(View container) {
		
	}

	@Override
	public int getCount() {
		
		// A null list gives zero pages.
		return views != null ? views.size() : 0;
	}

	@Override 
    public Object instantiateItem(View container, int position) {
        ((ViewPager)container).addView(views.get(position), 0);
        return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		return view == object;
	}
	
	@Override 
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

	@Override
	public Parcelable saveState() {
		
		return null;
	}
	
	@Override
	public void startUpdate(View container) {
		
	}
}
