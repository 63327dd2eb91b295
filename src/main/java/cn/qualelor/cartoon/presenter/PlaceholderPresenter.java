/*
 * Presenter with no behaviour: the constructor keeps neither argument and refresh does nothing.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.view.PlaceholderView;

public class PlaceholderPresenter {
	
	public PlaceholderPresenter(Context context, PlaceholderView placeholderView){
	}

	public void refresh() {
	}
}
