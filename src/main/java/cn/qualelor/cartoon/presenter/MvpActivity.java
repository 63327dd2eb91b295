/*
 * Base activity whose content comes from a class supplied by the subclass. onCreate builds an
 * instance through its no-argument constructor, asks it to create its view with the activity's
 * inflater and context, sets that view as the content, then calls onViewCreated. onCreate is
 * final, so subclasses hook in through onViewCreated. Reflection failures are only printed, and
 * the activity then has no content view set.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.os.Bundle;

import cn.qualelor.cartoon.view.BaseView;
import cn.qualelor.cartoon.ui.base.BaseActivity;

/**
 * Description:MVP模式Activity基础类
 */
public abstract class MvpActivity<V extends BaseView> extends BaseActivity {
    protected V presenter;
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            presenter = getPresenterClass().newInstance();
            presenter.createView(getLayoutInflater(), null, getContext());

            setContentView(presenter.getView());
            onViewCreated();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    protected abstract Class<V> getPresenterClass();

    protected abstract Context getContext();

    protected void onViewCreated() {
    }

}
