/*
 * Shows a list of creative projects. onCreate sets the layout, creates the request queue and
 * attaches a NovelProjectAdapter to the RefreshListView. loadData then sends one request to
 * tagBookUrl with type 0, and NovelListCallback handles the result.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.adapter.NovelProjectAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.util.HashMap;
import java.util.Map;
import com.netlib.http.core.RequestQueue;

/**
 * 创作项目
 */
public class NovelProjectActivity extends BaseActivity {
	private RefreshListView listView;
	NovelProjectAdapter adapter;
	private RequestQueue httpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_project);
		httpClient = new RequestQueue(this);
		// The list gets its adapter before the request starts.
		initListView();
		loadData();
	}

	private void initListView() {
		listView = (RefreshListView) this.findViewById(R.id.novel_project_listview);
		adapter=new NovelProjectAdapter(this);
		listView.setAdapter(adapter);
	}

	private void loadData() {
		if(httpClient == null){
			httpClient = new RequestQueue(this);
		}
		final AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ui",0);
			params.put("ui_id", 0);
			// Guests send user id 0 instead of an id.
			params.put("userid", ac.isUserLogged() ? ac.getUserId() : 0);
			params.put("type", 0);
			new HttpRequest3(httpClient, NovelProjectActivity.this, ApiEndpoints.tagBookUrl, 1, params,
					new ListTypeHolder(NovelProjectActivity.this).getType(), false, 
					new NovelListCallback(NovelProjectActivity.this)).execute();
		}
	}
}
