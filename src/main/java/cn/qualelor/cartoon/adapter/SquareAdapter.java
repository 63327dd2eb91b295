/*
 * Lists posts that carry local image files. Each row shows the user's avatar and name, a formatted
 * time, optional text, and either one image or a grid of images decoded from the stored paths. The
 * delete and upload buttons report the row position to a SquareActionListener; delete first asks
 * through one confirmation dialog shared by all rows. Avatar and name come from fields refreshed
 * only in notifyDataSetChanged, so that call must happen before rows are drawn. Images are decoded
 * on the calling thread each time a row is bound.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapDecoder;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.ScrollGridView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SquareAdapter extends BaseAdapter {
	private List<SquareNewstInfo> squares;
	private Activity activity;
	private String headerUrl;
	private String author;
	/**
	 * Built once in the constructor with yes/no buttons and the delete prompt, then reused for
	 * every row.
	 */
	private PromptDialog deleteDialog;
	private SquareActionListener actionListener;

	public SquareAdapter(Activity activity, List<SquareNewstInfo> squares) {
		this.activity = activity;
		this.squares = squares;
		deleteDialog = new PromptDialog(activity, true);
		deleteDialog.setCancelText(R.string.no);
		deleteDialog.setConfirmText(R.string.yes);
		deleteDialog.setPromptText(R.string.del_square_confirm);
	}

	@Override
	public int getCount() {
		return squares.size();
	}

	@Override
	public Object getItem(int position) {
		return squares.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SquareViewHolder holder;
		if (convertView == null) {
			holder = new SquareViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_upload_failed, null);
			holder.contentImage = (ImageView) convertView
					.findViewById(R.id.square_newst_item_contentimg);
			holder.headerImage = (ImageView) convertView
					.findViewById(R.id.square_newst_item_headerimg);
			holder.deleteImage = (ImageView) convertView
					.findViewById(R.id.square_newst_item_deleteimg_local);
			holder.uploadImage = (ImageView) convertView
					.findViewById(R.id.square_newst_item_upload);
			holder.authorText = (TextView) convertView
					.findViewById(R.id.square_newst_item_author);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.square_newst_item_time);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.square_newst_item_content);
			holder.gridView = (ScrollGridView) convertView
					.findViewById(R.id.square_newst_item_grid);
			holder.contentLayout = (RelativeLayout) convertView
					.findViewById(R.id.square_newst_content_inter);
			convertView.setTag(holder);
		} else {

			holder = (SquareViewHolder) convertView.getTag();
		}
		holder.headerImage.setImageURI(Uri.parse(headerUrl));
		holder.authorText.setText(author);
		// Stored times are in seconds. Multiplying by 1000L converts them to milliseconds in long
		// arithmetic; for example, 1,500,000,000 s becomes 1,500,000,000,000 ms, which would not
		// fit in an int.
		holder.timeText.setText(StringUtils.formatTime(squares.get(position).getTime()*1000L));
		// Null or empty text hides the content view; otherwise the view is shown again, since a
		// reused row may have hidden it.
		if (squares.get(position).getContent()==null||squares.get(position).getContent().isEmpty()) {
			holder.contentText.setVisibility(View.GONE);
		}else{
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(squares.get(position).getContent());
		}
		// One path is decoded into the single image view, while several go to an image grid; a
		// null or empty list changes neither view.
		ArrayList<String> paths = EditorFileUtils.splitPaths(squares.get(position).getPath());
		if (paths != null && paths.size() > 0) {
			try {
				if (paths.size() == 1) {
					holder.contentImage.setVisibility(View.VISIBLE);
					holder.gridView.setVisibility(View.GONE);
					String path = paths.get(0);
					FileDescriptor fileDescriptor = null;
					FileInputStream fileInputStream = new FileInputStream(path);
					try {
						fileDescriptor = fileInputStream.getFD();
						// Decoding targets half the screen width for both sides: a screen 1080
						// pixels wide gives a 540 by 540 target.
						int size = (int) Math.floor(activity.getResources()
								.getDisplayMetrics().widthPixels / 2);
						Bitmap bm = BitmapDecoder.decodeSampledBitmap(fileDescriptor, size, size);
						holder.contentImage.setImageBitmap(bm);
					} finally {
						// The stream is closed even if decoding throws.
						fileInputStream.close();
					}
				} else {
					holder.gridView.setVisibility(View.VISIBLE);
					holder.contentImage.setVisibility(View.GONE);
					// A new grid adapter is made on each bind; passing false makes it decode every
					// path from disk.
					SquareImageGridAdapter adapter = new SquareImageGridAdapter(
							activity, paths, false);
					holder.gridView.setAdapter(adapter);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		holder.deleteImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shared dialog's listener is replaced on each tap, so confirm deletes the row
				// whose button was tapped last, passing the position captured at bind time.
				deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

					@Override
					public void createDialog(PromptDialog dialog) {
					}

					@Override
					public void cancel(PromptDialog dialog) {
					}

					@Override
					public void dismiss(PromptDialog dialog) {
					}

					@Override
					public void confirm(PromptDialog dialog) {
						if (actionListener != null)  {

							actionListener.onDelete(position);

						}
					}


				});
				deleteDialog.show();
			}
		});
		// Upload asks for no confirmation and passes the bound position straight to the listener.
		holder.uploadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null)  {

					actionListener.onUpload(position);

				}
			}
		});
		// Grid item taps and single image taps get listeners with empty bodies.
		holder.gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

					}
				});
		holder.contentImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	public void setActionListener(SquareActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public interface SquareActionListener {
		void onUpload(int position);
		void onDelete(int position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		AppContext appContext = AppUtils.getAppContext(activity);
		author = appContext.getUserName();
		headerUrl = appContext.getUserFace();
	}

	class SquareViewHolder {
		ImageView headerImage;
		ImageView contentImage;
		TextView authorText;
		TextView contentText;
		TextView timeText;
		ImageView deleteImage;
		ScrollGridView gridView;
		RelativeLayout contentLayout;
		ImageView uploadImage;
	}

	/**
	 * Shows several image paths in the grid. It decodes them only when loadImages is false, each
	 * from disk at half the screen width.
	 */
	public class SquareImageGridAdapter extends BaseAdapter {

		private Context context;
		private List<String> paths;
		private boolean loadImages;
		public SquareImageGridAdapter(Context c, List<String> d,
									  boolean loadImages) {
			this.context = c;
			this.paths = d;
			this.loadImages = loadImages;
		}

		@Override
		public int getCount() {
			// A null path list counts as empty.
			return paths==null ? 0 : paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageGridViewHolder holder;
			if (convertView == null) {
				holder = new ImageGridViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.square_newst_grid_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.square_newst_grid_item_image);
				convertView.setTag(holder);
			} else {
				holder = (ImageGridViewHolder) convertView.getTag();
			}
			if (loadImages == false) {
				FileDescriptor fileDescriptor = null;
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(paths.get(position));
					fileDescriptor = fileInputStream.getFD();
					int size = (int) Math.floor(context.getResources()
							.getDisplayMetrics().widthPixels / 2);
					Bitmap bm = BitmapDecoder.decodeSampledBitmap(fileDescriptor, size, size);
					holder.image.setImageBitmap(bm);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing is attempted only if the stream opened; a failed close is printed
					// and ignored.
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return convertView;
		}

		class ImageGridViewHolder {
			ImageView image;
		}
	}

}
