/*
 * Binds a list of NewCollectBook entries to item views, each showing a cover image loaded by URI,
 * a title and an author. Screen metrics are read once in the constructor. They are used only when
 * a view is first inflated, to size its cover so that three fit across a row. Recycled views keep
 * that size and only get their image and text rebound. In the code here, the select-mode and
 * item-state setters only store their values.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.bean.NewCollectBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CollectBookAdapter2 extends BaseAdapter {

    private Display display;
    private Context context;
    private List<NewCollectBook> books;
    private SparseArray<CollectBook> itemStates;
    private boolean selectMode = false;
    private int layoutResId;
    /**
     * Screen metrics captured once at construction; the cover width in getView is derived from
     * widthPixels, and they are not read again afterwards.
     */
    private DisplayMetrics dm;
    private boolean compactMode;

    public CollectBookAdapter2(List<NewCollectBook> books, Context context, boolean compactMode, int layoutResId) {
        this.books = books;
        this.context = context;
        this.layoutResId = layoutResId;
        this.compactMode = compactMode;
        this.display = AppUtils.getDisplay(context);

        dm = new DisplayMetrics();
        display.getMetrics(dm);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setItemStates(SparseArray<CollectBook> itemStates) {
        this.itemStates = itemStates;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        return books == null ? 0 : books.size();
    }

    public List<NewCollectBook> getBooks() {
        return books;
    }

    @Override
    public Object getItem(int position) {
        // The position wraps modulo the list size, so position 5 in a 3-item list returns the item
        // at index 2; an empty list yields the boxed Integer 0 instead of a book.
        return books.size() == 0 ? 0 : books.get(position % books.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class CollectViewHolder {
        public SimpleDraweeView coverImage;
        public TextView nameText;
        public TextView authorText;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CollectViewHolder holder;
        if (convertView == null) {
            holder = new CollectViewHolder();

            convertView = LayoutInflater.from(context).inflate(layoutResId, null);
            holder.coverImage = (SimpleDraweeView) convertView.findViewById(R.id.item_favorimage);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_favorname);
            holder.authorText= (TextView) convertView.findViewById(R.id.item_author);

            // Three covers per row with a 3:4 aspect ratio
            ViewGroup.LayoutParams lp = holder.coverImage.getLayoutParams();
            // Example: a 1080 px wide screen at density 3 makes 48 dp equal 144 px, so (1080 -
            // 144) / 3 = 312 px wide and 312 * 4 / 3 = 416 px tall; integer division drops any
            // remainder.
            lp.width = (dm.widthPixels - dpToPx(context, 48)) / 3;
            lp.height = lp.width * 4 / 3;

            holder.coverImage.setLayoutParams(lp);
            // Sizing happens only on inflation; the holder tag lets recycled views skip both the
            // view lookups and the resizing.
            convertView.setTag(holder);
        } else {
            holder = (CollectViewHolder) convertView.getTag();
        }

        // Every field is rebound on each call, because a recycled view still shows the previous
        // book.
        holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.coverImage.setImageURI(Uri.parse(books.get(position).getThumb()));
        holder.nameText.setText(books.get(position).getTitle());
        holder.authorText.setText(books.get(position).getAuthor());
        return convertView;
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 1.5 is 10.5, plus 0.5 gives 11.0, which
     * truncates to 11.
     */
    public int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Puts drawable dr to the right of the text at its minimum size with 4 dp padding; an id of
     * zero or less sets all four compound drawables to null.
     */
    private void setRightDrawable(TextView view, int dr) {
        if (dr > 0) {
            Drawable drawable = context.getResources().getDrawable(dr);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            view.setCompoundDrawables(null, null, drawable, null);
            view.setCompoundDrawablePadding(DensityUtils.dip2px(context, 4f));
        } else {
            view.setCompoundDrawables(null, null, null, null);
        }
    }


}
