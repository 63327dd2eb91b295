/*
 * Shows novel books in a RecyclerView grid, one cover, title and author per cell.
 * onCreateViewHolder and onBindViewHolder hand off to the public createHolder and bindHolder. A
 * cell tap opens that book's detail page through BookNavigator.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.util2.BookNavigator;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class NovelBookAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<NovelBookCollect> books;
    /**
     * Width in pixels used to size the cover; 0 leaves the height from the layout.
     */
    private int width = 0;

    class BookHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView coverImage;
        private TextView titleText, updateText, authorText;
        private LinearLayout itemLayout;

        public BookHolder(View view) {
            super(view);
            coverImage = (SimpleDraweeView) view.findViewById(R.id.item_image);
            titleText = (TextView) view.findViewById(R.id.item_name);
            updateText = (TextView) view.findViewById(R.id.t_update);
            authorText = (TextView) view.findViewById(R.id.item_latest);
            itemLayout = (LinearLayout) view.findViewById(R.id.item_linlayout);
        }
    }

    public NovelBookAdapter(Context context, List<NovelBookCollect> books, int w) {
        this.context = context;
        this.books = books;
        this.width = w;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        bindHolder((BookHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BookHolder createHolder(ViewGroup parent, int viewType) {
        return new BookHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_newhome_gridview_tow, parent, false));
    }

    public void bindHolder(BookHolder holder, int position) {
        final NovelBookCollect book = books.get(position);
        // Empty thumb, title or author values are still set, to a null Uri or "", so a recycled
        // cell does not keep the previous book's data.
        if (!TextUtils.isEmpty(book.getThumb())) {
            holder.coverImage.setImageURI(Uri.parse(book.getThumb()));
        } else {
            holder.coverImage.setImageURI((Uri) null);
        }
        if (!TextUtils.isEmpty(book.getTitle())) {
            holder.titleText.setText(book.getTitle());
        } else {
            holder.titleText.setText("");
        }

        // The update label is hidden on every cell, but it keeps its space in the layout.
        holder.updateText.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(book.getAuthor())) {
            holder.authorText.setText(book.getAuthor());
        } else {
            holder.authorText.setText("");
        }

        if(width > 0) {
            // The cast needs the cover's parent to be a FrameLayout. The height is half the width
            // divided by 1.6666666666666667, about 0.3 of the width: for w = 1080, 540 / 1.6667
            // gives 324.
            FrameLayout.LayoutParams mCoverParams = (FrameLayout.LayoutParams) holder.coverImage.getLayoutParams();
            mCoverParams.height = (int) (width / 2.0 / 1.6666666666666667);
            holder.coverImage.setLayoutParams(mCoverParams);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures this position's book, so a recycled cell opens the book it
                // now shows.
                BookNavigator.openNovelDetail(context, book.getBookid());
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return books == null ? 0 : books.size();
    }

}
