// Stand-in for MultiImageSelector's MultiImageSelectorActivity (me.nereo.multi_image_selector),
// which no registry serves: lists the pictures on the device (MediaStore, newest first) in a grid,
// lets the user pick up to max_select_count of them (one in single mode, select_count_mode 0), and
// returns the picks under "select_result". Callers that speak LocalMedia (they send
// is_extra_from_album or a LocalMedia default_list) get LocalMedia back, the others get paths.
// The stand-in offers no camera tile.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.nereo.multi_image_selector.bean.LocalMedia;

/**
 * Shows one flat grid of every image, with no folder list to narrow it by album as the library
 * has. Extras it does not read, such as show_camera, have no effect.
 */
public class MultiImageSelectorActivity extends Activity {
	private final List<LocalMedia> images = new ArrayList<LocalMedia>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private final ExecutorService loader = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int maxCount;
	private boolean singleMode;
	private boolean mediaResult;
	private Button doneButton;
	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		maxCount = intent.getIntExtra("max_select_count", 9);
		singleMode = intent.getIntExtra("select_count_mode", 1) == 0;
		mediaResult = intent.hasExtra("is_extra_from_album");
		Object defaults = intent.getSerializableExtra("default_list");
		if (defaults instanceof List) {
			for (Object item : (List<?>) defaults) {
				if (item instanceof LocalMedia) {
					selected.add(((LocalMedia) item).getPath());
					mediaResult = true;
				} else if (item instanceof String) {
					selected.add((String) item);
				}
			}
		}
		loadImages(intent.getBooleanExtra("extra_load_gif", true));
		setContentView(buildViews());
		updateDone();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loader.shutdownNow();
	}

	private void loadImages(boolean withGif) {
		String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				withGif ? null : MediaStore.Images.Media.MIME_TYPE + "!=?", withGif ? null : new String[] { "image/gif" },
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null) {
					images.add(new LocalMedia(path, cursor.getString(1)));
				}
			}
		} finally {
			cursor.close();
		}
	}

	private View buildViews() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		TextView back = new TextView(this);
		back.setText("返回");
		back.setPadding(24, 24, 24, 24);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		TextView title = new TextView(this);
		title.setText("选择图片");
		title.setGravity(Gravity.CENTER);
		doneButton = new Button(this);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		bar.addView(back);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(doneButton);
		root.addView(bar);
		if (images.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText("没有找到图片");
			empty.setGravity(Gravity.CENTER);
			root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			return root;
		}
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setHorizontalSpacing(4);
		grid.setVerticalSpacing(4);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(images.get(position).getPath());
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private void toggle(String path) {
		if (singleMode) {
			selected.clear();
			selected.add(path);
			finishWithResult();
			return;
		}
		if (!selected.remove(path)) {
			if (selected.size() >= maxCount) {
				Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
				return;
			}
			selected.add(path);
		}
		adapter.notifyDataSetChanged();
		updateDone();
	}

	private void updateDone() {
		doneButton.setText("完成(" + selected.size() + "/" + maxCount + ")");
		doneButton.setEnabled(!selected.isEmpty());
	}

	private void finishWithResult() {
		Intent data = new Intent();
		if (mediaResult) {
			ArrayList<LocalMedia> result = new ArrayList<LocalMedia>();
			for (String path : selected) {
				result.add(new LocalMedia(path, mimeOf(path)));
			}
			data.putExtra("select_result", result);
		} else {
			data.putStringArrayListExtra("select_result", new ArrayList<String>(selected));
		}
		setResult(RESULT_OK, data);
		finish();
	}

	private String mimeOf(String path) {
		for (LocalMedia media : images) {
			if (media.getPath().equals(path)) {
				return media.getPictureType();
			}
		}
		return MediaMimeType.isGifPath(path) ? "image/gif" : "image/jpeg";
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
			if (cell == null) {
				cell = new FrameLayout(MultiImageSelectorActivity.this);
				ImageView image = new ImageView(MultiImageSelectorActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setBackgroundColor(Color.LTGRAY);
				TextView mark = new TextView(MultiImageSelectorActivity.this);
				mark.setTextColor(Color.WHITE);
				mark.setBackgroundColor(0xAA000000);
				mark.setPadding(8, 2, 8, 2);
				cell.addView(image, new FrameLayout.LayoutParams(size, size));
				cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
			final String path = images.get(position).getPath();
			final ImageView image = (ImageView) cell.getChildAt(0);
			TextView mark = (TextView) cell.getChildAt(1);
			int index = selected.indexOf(path);
			mark.setText(index >= 0 ? String.valueOf(index + 1) : "");
			mark.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
			if (!path.equals(image.getTag())) {
				image.setTag(path);
				image.setImageDrawable(null);
				final int target = size;
				loader.execute(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = decodeThumb(path, target);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (path.equals(image.getTag())) {
									image.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
			}
			return cell;
		}
	}

	private static Bitmap decodeThumb(String path, int target) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= target && opts.outHeight / (sample * 2) >= target) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
