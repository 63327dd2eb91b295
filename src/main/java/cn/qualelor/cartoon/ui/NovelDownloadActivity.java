/*
 * Sets up the novel download screen: onCreate sets the layout and initViews looks up the download
 * ListView, which is only stored here.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.widget.ListView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;

/***
 * 小说缓存
 */
public class NovelDownloadActivity extends BaseActivity {
    
    private ListView downloadList;
  

	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.activity_novel_download);

	        initViews();
	    }

	 private void initViews() {
		  downloadList = (ListView) findViewById(R.id.novel_download_listview);
		  
	 }

}
