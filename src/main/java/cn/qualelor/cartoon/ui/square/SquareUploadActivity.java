/*
 * Sets up a screen with a pull-to-refresh list that has pulling turned off. A header is inflated
 * from the works-detail item layout and a SquareHotAdapter2 is attached with an empty list;
 * nothing here loads data into it.
 */
package cn.qualelor.cartoon.ui.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareHotAdapter2;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;

public class SquareUploadActivity extends BaseActivity {

    private PullToRefreshListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageName = "SquareUploadActivity";
        setContentView(R.layout.activity_square_upload);
        initView();
    }

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.square_search_list);

        listView.setPullRefreshEnabled(false);

        ListView list = listView.getRefreshableView();

        LayoutInflater inflater = mThis.getLayoutInflater();
        // Inflated with a null parent, so layout params on the root of the item layout are not
        // applied.
        View headerView = inflater.inflate(R.layout.item_square_works_detail, null);

        // The header is added before setAdapter, which ListView requires on older Android
        // versions.
        list.addHeaderView(headerView);

        SquareHotAdapter2 adapter = new SquareHotAdapter2(this, new ArrayList<>());
        list.setAdapter(adapter);
    }

}
