/*
 * Opens the system image picker and, when the picked image resolves to a file path, starts
 * EditorMainActivity with that single path. The host activity must forward its onActivityResult
 * calls here, because the picker result comes back to the activity.
 */
package cn.qualelor.cartoon.controller;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.ui.square.EditorMainActivity;

import java.util.ArrayList;

/**
 * 我的素材：从相册选一张图，选好后用它打开编辑器
 */
public class MaterialController {

	private static final int REQUEST_PICK = 100;
	private final Activity activity;

	public MaterialController(Activity activity) {
		this.activity = activity;
	}

	public void start() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, cancelled picks and empty data are ignored.
		if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		String path = EditorFileUtils.getPathFromUri(activity, data.getData());
		if (path == null) {
			return;
		}
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		Intent intent = new Intent(activity, EditorMainActivity.class);
		// The editor gets type 0 and the one-element path list as an ArrayList extra.
		intent.putExtra("type", 0);
		intent.putExtra("paths", paths);
		activity.startActivity(intent);
	}
}
