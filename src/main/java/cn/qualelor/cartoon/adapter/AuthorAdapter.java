/*
 * RecyclerView adapter that builds each row partly in code. It inflates the given layout and, if
 * that is a ViewGroup, appends a horizontal row of avatar, name and follow label to it; otherwise
 * the row alone becomes the item view. Binding fills the row from an AuthorInfo and routes taps to
 * an optional listener. Avatar and name report the author, and the label reports a follow tap
 * together with the holder's current position.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import cn.qualelor.cartoon.bean.AuthorInfo;

/**
 * 作者列表: 头像、名字、关注按钮。点头像/名字看作者, 点按钮关注或取消关注。
 */
public class AuthorAdapter extends RecyclerView.Adapter<AuthorAdapter.Holder> {

	public interface AuthorClickListener {
		void onAuthorClick(AuthorInfo author);

		void onFollowClick(AuthorInfo author, int position);
	}

	/**
	 * Keeps direct references to the code-built views, since they have no IDs to look up.
	 */
	static class Holder extends RecyclerView.ViewHolder {
		final SimpleDraweeView head;
		final TextView name;
		final TextView follow;

		Holder(View root, SimpleDraweeView head, TextView name, TextView follow) {
			super(root);
			this.head = head;
			this.name = name;
			this.follow = follow;
		}
	}

	private final Context context;
	private final List<AuthorInfo> authors;
	private final int layoutRes;
	private AuthorClickListener listener;

	public AuthorAdapter(Context context, List<AuthorInfo> authors, int layoutRes) {
		this.context = context;
		this.authors = authors;
		this.layoutRes = layoutRes;
	}

	public void setAuthorClickListener(AuthorClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// 40dp converted to pixels; for example, at density 2.0 the avatar is 80x80 px and the
		// name gets 20 px of padding on each side.
		int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		SimpleDraweeView head = new SimpleDraweeView(context);
		row.addView(head, new LinearLayout.LayoutParams(size, size));
		TextView name = new TextView(context);
		name.setPadding(size / 4, 0, size / 4, 0);
		// Zero width with weight 1 lets the name fill the space left between the avatar and the
		// follow label.
		row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView follow = new TextView(context);
		row.addView(follow);
		// A layout whose root is not a ViewGroup cannot hold the row, so the inflated view is
		// dropped and the row itself is used.
		if (root instanceof ViewGroup) {
			((ViewGroup) root).addView(row);
		} else {
			root = row;
		}
		return new Holder(root, head, name, follow);
	}

	@Override
	public void onBindViewHolder(final Holder holder, int position) {
		final AuthorInfo author = authors.get(position);
		if (author.getHead() != null) {
			holder.head.setImageURI(Uri.parse(author.getHead()));
		} else {
			// Clearing the image explicitly stops a recycled holder from showing the previous
			// author's avatar.
			holder.head.setImageURI((Uri) null);
		}
		holder.name.setText(author.getAuthor());
		// Only is_concern == 1 counts as followed; any other value shows the follow prompt.
		holder.follow.setText(author.getIs_concern() == 1 ? "已关注" : "+关注");
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAuthorClick(author);
				}
			}
		};
		holder.head.setOnClickListener(open);
		holder.name.setOnClickListener(open);
		holder.follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Reads the live adapter position instead of the bound one, since rows can
					// shift after binding. The value is NO_POSITION (-1) when the row is no longer
					// in the data set.
					listener.onFollowClick(author, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty.
		return authors == null ? 0 : authors.size();
	}
}
