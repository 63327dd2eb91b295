/*
 * Sets up a list screen with pull refresh turned off, a work-detail layout inflated as the list
 * header, and an adapter that starts with an empty list.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.widget.ListView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.UploadWorksAdapter;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;

public class SquareUploadActivity extends BaseActivity {
	
	private PullToRefreshListView worksList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityName = "SquareUploadActivity";
        setContentView(R.layout.activity_square_upload);
        initViews();
	}
	
    private void initViews() {
    	worksList = (PullToRefreshListView) findViewById(R.id.square_search_list);
    	worksList.setPullRefreshEnabled(false);
    	ListView listView = worksList.getRefreshableView();
    	// The header is added before setAdapter, which older ListView versions require.
    	listView.addHeaderView(activity.getLayoutInflater().inflate(R.layout.item_square_works_detail, null));
    	UploadWorksAdapter worksAdapter = new UploadWorksAdapter(this, new ArrayList<>());
    	listView.setAdapter(worksAdapter);
    }

}
