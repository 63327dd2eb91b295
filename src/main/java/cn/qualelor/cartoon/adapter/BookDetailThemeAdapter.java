/*
 * Shows a list of theme entries in a RecyclerView. Each row is inflated from the layout id given
 * at construction. Binding a row loads the entry's thumbnail from urlPrefix plus its thumb path,
 * shows its title, and tints the image frame with one of five colours that cycle by position. A
 * click on a row goes to the listener set through setOnItemClickListener, along with the row's
 * position. urlPrefix is read only when rows bind, so it has to be set before they are shown.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.DisplayUtils;
import cn.qualelor.cartoon.bean.BookDetailTheme;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class BookDetailThemeAdapter extends RecyclerView.Adapter<BookDetailThemeAdapter.ViewHolder> {
  private Context context;
  private List<BookDetailTheme.ThemeData> themes;
  private float density = 0;
  private String urlPrefix;
  /**
   * Must not exceed backgroundColorIds.length, because position % colorCount indexes that array.
   */
  private int colorCount = 5;
  private int[] backgroundColorIds = new int[]{R.color.square_hot_item_bg_1,R.color.square_hot_item_bg_2,
    R.color.square_hot_item_bg_3,R.color.square_hot_item_bg_4,R.color.square_hot_item_bg_5};
  private int layoutId;

  public BookDetailThemeAdapter(Context context, List<BookDetailTheme.ThemeData> themes, int layoutId) {
    this.context = context;
    this.themes = themes;
    density = DisplayUtils.getDensity(context);
    this.layoutId = layoutId;
  }

  public void setUrlPrefix(String urlPrefix) {
    this.urlPrefix = urlPrefix;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(layoutId, null);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    final BookDetailTheme.ThemeData theme = themes.get(position);
    // An empty or null thumb gives an empty Uri instead of a URL made of the prefix alone.
    Uri uri = Uri.parse(!TextUtils.isEmpty(theme.thumb) ? urlPrefix + theme.thumb : "");
    holder.iv.setImageURI(uri);
    // A null or empty title shows as an empty string.
    String title = !TextUtils.isEmpty(theme.title) ? themes.get(position).title : "";
    holder.tv.setText(title);
    // The frame's background is cast to GradientDrawable, so the layout must give it a shape
    // drawable. mutate() gives this row its own drawable state, so setting the colour here does
    // not recolour other rows that share the same resource.
    GradientDrawable background = (GradientDrawable) holder.mineImgFl.getBackground().mutate();
    // Example: position 7 gives 7 % 5 = 2, the third colour, and positions 2, 7 and 12 all share
    // it.
    int colorIndex = position % colorCount;
    background.setColor(context.getResources().getColor(backgroundColorIds[colorIndex]));
    // The listener field is read at click time, so a listener set after binding still gets the
    // click. The position passed is the one captured when the row was bound.
    holder.llThemeItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (itemClickListener != null) {
          itemClickListener.onItemClick(v, position);
        }
      }
    });

  }

  @Override
  public long getItemId(int position) {
    // Row ids are simply the positions.
    return position;
  }

  @Override
  public int getItemCount() {
    return themes.size();
  }

  OnItemClickListener itemClickListener;

  public void setOnItemClickListener(OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public interface OnItemClickListener {
    public void onItemClick(View view, int position);
  }

  class ViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.mine_img)
    SimpleDraweeView iv;
    @Bind(R.id.mine_img_fl)
    FrameLayout mineImgFl;
    @Bind(R.id.tv_square_theme_item)
    TextView tv;
    @Bind(R.id.ll_theme_item)
    LinearLayout llThemeItem;

    public ViewHolder(View v) {
      super(v);
      ButterKnife.bind(this, v);
    }
  }

}
