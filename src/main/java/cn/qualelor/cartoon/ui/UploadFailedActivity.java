/*
 * Lists the current user's failed uploads and lets each one be republished or deleted. loadItems
 * fetches the list off the main thread and replaces items. The adapter's item actions call
 * publishItem or deleteItem with a position into that same list. A finished delete sets changed,
 * and the back button turns that into RESULT_OK so the caller can tell the list was altered.
 * Republishing hands the work to TaskManager and closes the screen.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.UploadFailedAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.editor.EditorConstants;
import cn.qualelor.cartoon.task.TaskManager;
import cn.qualelor.cartoon.model.PublishTask;
import cn.qualelor.cartoon.common.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 * 发布失败列表，重新发布或者删除失败的作品
 * 
 */
public class UploadFailedActivity extends BaseActivity {
	private ListView listView;
	private List<SquareNewstInfo> items;
	private UploadFailedAdapter adapter;
	/**
	 * Set after any delete finishes and read only by the back button.
	 */
	private boolean changed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("UploadFailedActivity");
		setContentView(R.layout.activity_upload_failed);
		initViews();
		loadItems();
	}

	private void initViews() {
		TextView titlePainting = (TextView) findViewById(R.id.title_txt);
		findViewById(R.id.back_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// If nothing was deleted, the activity finishes with no result set.
						if (changed)
							setResult(RESULT_OK);
						finish();
					}
				});
		titlePainting.setText("上传失败作品");
		listView = (ListView) findViewById(R.id.lv_upload_failed);
		items = new ArrayList<SquareNewstInfo>();
		adapter = new UploadFailedAdapter(activity, items);
		listView.setAdapter(adapter);
		adapter.setItemActionListener(new UploadFailedAdapter.ItemActionListener() {

			@Override
			public void onPublish(int position) {
				publishItem(position);
			}

			@Override
			public void onDelete(int position) {
				deleteItem(position);
			}
		});
	}

	private void publishItem(int position) {
		SquareNewstInfo item = items.get(position);
		String path = item.getPath();
		String logMsg = "";
		if (TextUtils.isEmpty(path)) {
			logMsg = "数据获取失败";
			Toast.makeText(activity, logMsg, Toast.LENGTH_LONG).show();
		} else {
			File folder = new File(path);
			// Republishing needs the saved folder to exist and hold at least one entry; otherwise
			// a file-missing toast is shown and the item stays in the list.
			if (folder.exists() && folder.list().length != 0) {
				// 删除该记录
				AppContext app = AppUtils.getAppContext((Context) activity);
				// The failed record is removed before the new task is queued.
				app.getApiClient().deleteRecord(item.getRowId());
				// 取路径最后一级（含分隔符）
				String contentPath = path.substring(
						path.lastIndexOf(File.separator), path.length());
				ArrayList<String> imgList = EditorConstants.listImages(path);
				// 交给任务管理器重新发布
				PublishTask task = new PublishTask(getApplicationContext());
				task.setInfo(item.getUserid(), item.getContent(),
						item.getThemeId());
				task.setImages(imgList, path, contentPath);
				// The task reuses the failed item's id.
				task.setId(item.getId());
				TaskManager.getInstance(activity).addTask(task);

				// The screen closes straight after queuing, without setting a result.
				finish();
			} else {
				logMsg = "文件不存在";
				Toast.makeText(activity, logMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void deleteItem(final int position) {
		// The item is captured now and later removed by identity, so the right entry goes even if
		// positions shift before the task finishes.
		final SquareNewstInfo target = items.get(position);
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				AppContext app = AppUtils.getAppContext((Context) activity);
				// 删除该记录
				ApiClient client = app.getApiClient();
				SquareNewstInfo item = target;
				client.deleteRecord(item.getRowId());
				// 删除文件
				EditorConstants.deleteFile(new File(item.getPath()));
				// Always reports true, so onDeleted removes the item whatever the two deletes did.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onDeleted(result);
			}

			protected void onDeleted(Boolean result) {
				super.onPostExecute(result);
				items.remove(target);
				adapter.notifyDataSetChanged();
				changed = true;
			}
		}.execute();
	}

	public void loadItems() {
		new AsyncTask<Void, Void, List<SquareNewstInfo>>() {

			@Override
			protected List<SquareNewstInfo> doInBackground(Void... params) {
				AppContext ctx = AppUtils.getAppContext((Context) activity);
				int userId = AppUtils.getAppContext((Context) activity).getUserId();
				List<SquareNewstInfo> infos = ctx.getApiClient().getFailedList(
						userId);
				return infos;
			}

			@Override
			protected void onPostExecute(List<SquareNewstInfo> result) {
				onLoaded(result);
			}

			protected void onLoaded(List<SquareNewstInfo> result) {
				super.onPostExecute(result);
				// A null result leaves the current list untouched; otherwise the list is replaced,
				// not appended to.
				if (result != null) {
					items.clear();
					items.addAll(result);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

}
