/*
 * Shows the category list held by the app context as an expandable list, under a back button and a
 * fixed title. The categories feed a FilterGroupAdapter, and every group starts out expanded.
 * Group clicks and the search button are handled by their own listener classes, each of which is
 * given this activity.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.adapter.FilterGroupAdapter;
import cn.qualelor.cartoon.api2.SelectorModel;

import java.util.List;

public class ClassifyActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleText;


    List<SelectorModel> categories;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ClassifyActivity");
        setContentView(R.layout.pop_filter_dialog);
        backButton = (ImageView) findViewById(R.id.filter_dialog_back);
        backButton.setOnClickListener(AppUtils.getBackClickListener(this));

        titleText =  (TextView) findViewById(R.id.filter_dialog_head_title);
        titleText.setText("分类");
        /**
         * 分类项
         */
        categories = AppUtils.getAppContext(this).getCategories();

        ExpandableListView groupList = (ExpandableListView)findViewById(R.id.expand_ctv);

        groupList.setAdapter(new FilterGroupAdapter(categories,this));

        // Expanding each index from 0 to size minus 1 opens every group; an empty list opens none.
        int gCount = categories.size();
        for(int i = 0; i < gCount; i++) {
            //默认全部展开
            groupList.expandGroup(i);
        }
        groupList.setOnGroupClickListener(new GroupClickListener(this));
        Button searchBtn =  (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new SearchClickListener(this));//查询
    }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
