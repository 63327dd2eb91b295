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
	
	/**
	 * The list is kept by reference. Pages are the list's own views, so each view can be in only
	 * one pager.
	 */
	public ViewPagerAdapter(List<View> lv) {
		
		this.views = lv;
	}
	
	@Override 
    public void destroyItem(View arg0, int arg1, Object arg2) {
        ((ViewPager)arg0).removeView(views.get(arg1));
    }
	
	@Override 
	public void finishUpdate(View arg0) {
		
	}

	@Override
	public int getCount() {
		
		return views != null ? views.size() : 0;
	}

	@Override 
    public Object instantiateItem(View arg0, int arg1) {
        ((ViewPager)arg0).addView(views.get(arg1), 0);
        return views.get(arg1);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		
		return arg0 == arg1;
	}
	
	@Override 
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

	@Override
	public Parcelable saveState() {
		
		// No page state is saved.
		return null;
	}
	
	@Override
	public void startUpdate(View arg0) {
		
	}
}
