/*
 * Hosts a view object of type V in a lazily loading fragment: onCreate builds V by reflection from
 * the class the subclass returns, and onCreateView asks it to create its view with the subclass's
 * context, runs the initViews hook and returns that view. onCreate has to run before onCreateView,
 * because onCreateView uses the instance that onCreate builds.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.view.BaseView;
import cn.qualelor.cartoon.ui.base.LazyFragment;

public abstract class BasePresenterFragment<V extends BaseView> extends LazyFragment {
	
	protected V presenter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			presenter = providePresenterClass().newInstance();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		presenter.createView(inflater, container, provideContext());

		initViews();

		return presenter.getView();
	}

	/**
	 * Hook that runs after presenter has created its view and before that view is returned, so
	 * presenter.getView() is already filled in here.
	 */
	protected void initViews() {

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Gets presenter class.
	 *
	 * @return the presenter class
	 */
	protected abstract Class<V> providePresenterClass();

	/**
	 * Provide context.
	 *
	 * @return the context
	 */
	protected abstract Context provideContext();
}
