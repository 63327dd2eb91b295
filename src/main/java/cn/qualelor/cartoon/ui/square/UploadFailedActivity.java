/*
 * Lists the current user's locally stored works whose upload failed, and lets the user upload each
 * one again or delete it. The records are read through ApiClient on a background thread and copied
 * into the list the adapter shows; the adapter's upload and delete actions call back with a list
 * position. Resubmitting queues a new WorkUploader for the saved image folder and closes the
 * screen. Deleting removes the record and the folder in the background and then drops the row. The
 * back button returns RESULT_OK only if at least one delete has completed.
 */
package cn.qualelor.cartoon.ui.square;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api2.WorkUploader;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.SquareUploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传失败的作品
 */
public class UploadFailedActivity extends BaseActivity {

	private ListView listView;
	private List<SquareNewstInfo> items;
	private SquareAdapter adapter;
	/**
	 * Set once a delete completes; the back button reads it to decide whether to report RESULT_OK.
	 */
	private boolean dataChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("UploadFailedActivity");
		setContentView(R.layout.activity_upload_failed);
		
		// initViews must run first, because it creates items and the adapter that the loaded
		// result is copied into.
		initViews();
		
		loadFailedWorks();
	}
	
	private void initViews() {
		TextView title_txt =(TextView)findViewById(R.id.title_txt);
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataChanged) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		title_txt.setText("上传失败作品");
		listView = (ListView)findViewById(R.id.lv_upload_failed);
		items = new ArrayList<>();
		adapter = new SquareAdapter(mThis, items);
		listView.setAdapter(adapter);
		adapter.setActionListener(new SquareAdapter.SquareActionListener(){

			@Override
			public void onUpload(int position) {
				resubmitItem(position);
			}

			@Override
			public void onDelete(int position) {
				deleteItem(position);
			}});
	}
	
	/**
	 * Before changing anything, checks that the work's path is set and that the folder exists and
	 * holds at least one entry; either failure shows a toast and keeps the record. Otherwise the
	 * local record is removed, the images in the folder are handed to SquareUploadManager as a new
	 * upload task, and the activity closes.
	 */
	private void resubmitItem(int position) {
		SquareNewstInfo newstInfo = items.get(position);
		String savePath = newstInfo.getPath();
		if (TextUtils.isEmpty(savePath)) {
			Toast.makeText(mThis, "数据获取失败", Toast.LENGTH_LONG).show();
			return;
		}
		File folder = new File(savePath);
		if ((!folder.exists()) || folder.list().length == 0) {//图片不存在，不能上传
			Toast.makeText(mThis, "文件不存在", Toast.LENGTH_LONG).show();
			return;
		}
		AppContext context = AppUtils.getAppContext(mThis);
		ApiClient client = context.getApiClient();
		client.removeLocalWork(newstInfo.getRowId());
		// The default title is the last path segment including its leading separator: for
		// /x/works/w1 it is /w1.
		String defTitle = savePath.substring(savePath.lastIndexOf(File.separator), savePath.length());
		ArrayList<String> filePaths = EditorFileUtils.listImagePaths(savePath);// 获取保存的图片文件
		WorkUploader workUploader = new WorkUploader(getApplicationContext());
		workUploader.setUserAndTheme(newstInfo.getUserid(), newstInfo.getContent(), newstInfo.getThemeId());
		workUploader.setImages(filePaths, savePath, defTitle);
		workUploader.setCategory(newstInfo.getId());
		SquareUploadManager.getInstance(mThis).addUploadTask(workUploader);
		finish();
	}
	
	private void deleteItem(final int position) {
		// The item is captured before the task starts, so the row removed later is this object
		// even if positions shift in the meantime.
		final SquareNewstInfo clicked = items.get(position);
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return deleteInBackground(params);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				onDeleted(result);
			}
			
			// Runs off the UI thread: removes the stored record, then deletes the work folder
			// recursively. It always returns true.
			protected Boolean deleteInBackground(Void... params) {
				AppContext context = AppUtils.getAppContext(mThis);
				ApiClient client = context.getApiClient();
				SquareNewstInfo info = clicked;
				client.removeLocalWork(info.getRowId());
				File file = new File(info.getPath());//从文件系统删除
				EditorFileUtils.deleteRecursively(file);
				return true;
			}
			// Runs on the UI thread after the background work, which is why items and the adapter
			// are changed here rather than in the background step.
			protected void onDeleted(Boolean result) {
				super.onPostExecute(result);
				items.remove(clicked);
				adapter.notifyDataSetChanged();
				dataChanged = true;
			}
			
		}.execute();
	}
	
	/** 查询上传失败的作品 */
	public void loadFailedWorks() {
		new AsyncTask<Void, Void, List<SquareNewstInfo>>() {

			@Override
			protected List<SquareNewstInfo> doInBackground(Void... params) {
				return loadInBackground(params);
			}
			@Override
			protected void onPostExecute(List<SquareNewstInfo> result) {
				onLoaded(result);
			}
			
			// Queries the local works for the logged-in user id off the UI thread.
			protected List<SquareNewstInfo> loadInBackground(Void... params) {
				List<SquareNewstInfo> result;
				AppContext context = AppUtils.getAppContext(mThis);
				int userid = AppUtils.getAppContext(mThis).getUserId();
				ApiClient client = context.getApiClient();
				result = client.getLocalWorks(userid);
				return result;
			}
			
			protected void onLoaded(List<SquareNewstInfo> result) {
				super.onPostExecute(result);
				// A null result leaves the current list unchanged; any other result replaces it
				// entirely.
				if (result != null) {
					items.clear();
					items.addAll(result);
					adapter.notifyDataSetChanged();
				}
			}
			
		}.execute();
	}
}
