/*
 * Ranked book list adapter that shows cover, title, author, view count, labels and a collect
 * toggle for each NovRecomBook. The caller supplies the row layout id, and the context is taken
 * from the parent on each getView call. Clicks on the collect button or the row body are passed on
 * by position to an optional BookActionListener. The listener is looked up when the click happens,
 * so it can be set after the rows are bound.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CollBookLabInfo;
import cn.qualelor.cartoon.bean.NovRecomBook;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class NovelRankAdapter extends BaseAdapter {
	private List<NovRecomBook> books;
	private Context context;
	private BookActionListener listener;
	/**
	 * Supplied by the caller, and it must contain every id that initViews looks up.
	 */
	private int layoutId;

	public NovelRankAdapter(List<NovRecomBook> books, int layoutId) {
		this.books = books;
		this.layoutId = layoutId;
	}

	public int getCount() {
		return books.size();
	}

	public Object getItem(int position) {
		return books.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, final ViewGroup parent) {
		context = parent.getContext();
		RankHolder holder;
		if (view == null) {
			holder = new RankHolder();
			view = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
			this.initViews(holder, view);
			view.setTag(holder);
		} else {
			holder = (RankHolder) view.getTag();
		}
		// The item is passed in here and also read again by position inside bindBook; both refer
		// to the same entry.
		bindBook(holder,books.get(position),position);
		return view;
	}

	private void bindBook(RankHolder holder, NovRecomBook dcTopic,final int position) {
		NovRecomBook book = books.get(position);
		if (books.get(position).getThumb() != null) {
			Uri uri = Uri.parse(books.get(position).getThumb());
			holder.cover.setImageURI(uri);
		}
		// The selected state is set in both branches, so a recycled row does not keep the previous
		// book's collect state.
		if (book.isCollect) {
			holder.collectButton.setSelected(true);
		} else {
			holder.collectButton.setSelected(false);
		}
		holder.nameText.setText(book.getTitle());
		holder.authorText.setText(book.getAuthor());
		// The describe view shows the view count formatted by AppUtils.formatCount.
		holder.describeText.setText(AppUtils.formatCount(book.getViews()));
		// Label names are joined with a space after each one, so labels A and B give "A B ". The
		// label list must not be null, since the loop iterates over it directly.
		String labest="";
		for (CollBookLabInfo lab:dcTopic.getLabel()) {
			labest=labest+lab.getLabelname()+" ";
		}
		holder.labelText.setText(labest);
		// Listeners are replaced on each bind, so they report this row's current position rather
		// than the position the view was first created for.
		holder.collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onCollectClick(position);
				}

			}
		});
		holder.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});
	}

	private void initViews(RankHolder rh, View view) {
		rh.content = (RelativeLayout) view.findViewById(R.id.novel_rank_item_content);
		rh.cover = (SimpleDraweeView) view.findViewById(R.id.fragment_novel_rank_img_item);
		rh.nameText = (TextView) view.findViewById(R.id.fragment_novel_rank_name_item);
		rh.authorText = (TextView) view.findViewById(R.id.fragment_novel_rank_author_item);
		rh.describeText = (TextView) view.findViewById(R.id.fragment_novel_rank_describe_item);
		rh.collectButton = (TextView) view.findViewById(R.id.collect_btn);
		rh.labelText=(TextView)view.findViewById(R.id.label_tv);
	}

	private int dpToPx(Context context, int dp) {
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	public void setBookActionListener(BookActionListener listener) {
		this.listener = listener;
	}

	public interface BookActionListener {
		void onCollectClick(int position);

		void onItemClick(int position);
	}

	public class RankHolder {
		RelativeLayout content;
		SimpleDraweeView cover;
		TextView nameText;
		TextView authorText;
		TextView describeText;
		TextView collectButton;
		TextView labelText;
	}
}
