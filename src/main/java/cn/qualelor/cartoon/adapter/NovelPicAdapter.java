/*
 * Feeds a RecyclerView of illustration images: each row loads the address made by joining host and
 * the image's url into a SimpleDraweeView. Clicks go to an optional OnItemClickListener along with
 * the holder's current adapter position. Both setters may be called at any time, but host is read
 * during binding, so a new host reaches only rows bound after the change.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.BookImageBean;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 小说详情的插图横排；图片地址为 host 加插图的 url，点击交给监听器
 */
public class NovelPicAdapter extends RecyclerView.Adapter<NovelPicAdapter.PicHolder> {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private final List<BookImageBean> images;
	private final Activity activity;
	private String host = "";
	private OnItemClickListener listener;

	public NovelPicAdapter(List<BookImageBean> images, Activity activity) {
		this.images = images;
		this.activity = activity;
	}

	public void setHost(String host) {
		// A null host is stored as an empty string, so the join in onBindViewHolder then uses the
		// url alone instead of prefixing "null".
		this.host = host == null ? "" : host;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public PicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PicHolder(LayoutInflater.from(activity).inflate(R.layout.item_novel_pic, parent, false));
	}

	@Override
	public void onBindViewHolder(final PicHolder holder, int position) {
		holder.image.setImageURI(Uri.parse(host + images.get(position).getUrl()));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The position is read when the tap happens, not when the row was bound, so a
					// row that has moved since binding reports its current index.
					listener.onItemClick(v, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return images.size();
	}

	static class PicHolder extends RecyclerView.ViewHolder {
		final SimpleDraweeView image;

		PicHolder(View itemView) {
			super(itemView);
			image = (SimpleDraweeView) itemView.findViewById(R.id.item_pic);
		}
	}
}
