/*
 * Binds theme entries to RecyclerView tiles using a layout resource chosen by the caller. Each
 * tile shows an image, a title and a background tint that cycles through five colours by position.
 * Image and title each fall back from one field to another. The image path may be prefixed with a
 * base URL set after construction. Clicks on a tile report the bound position to an optional
 * ThemeClickListener.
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
import cn.qualelor.cartoon.bean.ThemeData;
import cn.qualelor.cartoon.common.ScreenUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SquareNewHotAdapter extends RecyclerView.Adapter<SquareNewHotAdapter.ViewHolder> {

    private Context context;
    private List<ThemeData> themes;

    private ThemeClickListener themeListener;
    private float density = 0;
    /**
     * Must not exceed the length of bgColors, which holds five colour ids, or the modulo index
     * below would run past the array.
     */
    private int colorCount = 5;
    /**
     * Empty or null means image paths are used as given.
     */
    private String imageBaseUrl = "";
    private int itemLayoutRes;
    private int[] bgColors = new int[]{
            R.color.square_hot_item_bg_1,
            R.color.square_hot_item_bg_2,
            R.color.square_hot_item_bg_3,
            R.color.square_hot_item_bg_4,
            R.color.square_hot_item_bg_5
    };

    public SquareNewHotAdapter(Context context, List<ThemeData> square2020Datas, int layoutResId) {
        this.context = context;
        this.themes = square2020Datas;
        this.density = ScreenUtils.getDensity(context);
        this.itemLayoutRes = layoutResId;
    }

    public void setImageBaseUrl(String baseUrl) {
        this.imageBaseUrl = baseUrl;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the item root's layout_ attributes from the XML are not
        // applied.
        View rootView = LayoutInflater.from(context).inflate(itemLayoutRes, null);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ThemeData square2020Data = themes.get(position);

        // head wins over thumb; if both are empty the path stays empty.
        String thumb = "";

        /*图片加载*/
        if(!TextUtils.isEmpty(square2020Data.head)) {
            thumb = square2020Data.head;
        }else if(!TextUtils.isEmpty(square2020Data.thumb)) {
            thumb = square2020Data.thumb;
        }

        /*主题名加载*/
        String title = "";
        // nickname wins over title; if both are empty the tile shows an empty title.
        if(!TextUtils.isEmpty(themes.get(position).nickname)){

            title = themes.get(position).nickname;
        }else if(!TextUtils.isEmpty(square2020Data.title)){

            title = square2020Data.title;
        }
        // The base URL is prepended only when it is non-null and non-empty; an empty path then
        // yields the base URL alone.
        Uri uri = Uri.parse(imageBaseUrl != null && !imageBaseUrl.equals("") ? imageBaseUrl + thumb : thumb);
        holder.iv.setImageURI(uri);
        holder.tv.setText(title);

        /*背景色设置*/
        GradientDrawable drawable = (GradientDrawable) holder.mineImgFl.getBackground().mutate();
        // Position 7 gives index 2, the third colour. Positions 0 to 4 each get a different
        // colour, and the pattern repeats.
        int index = position % colorCount;
        drawable.setColor(context.getResources().getColor(bgColors[index]));

        // The position is captured at bind time; with no listener set, clicks do nothing.
        holder.llThemeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(themeListener != null)
                    themeListener.onItemClick(v,position);
            }
        });
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    /**
     * Can be set after binding, since the click handler reads the field only when clicked.
     */
    public void setThemeListener(ThemeClickListener l) {
        this.themeListener = l;
    }

    public interface ThemeClickListener {
        void onItemClick(View v,int i);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.mine_img)
        SimpleDraweeView iv;
        @Bind(R.id.tv_square_theme_item)
        TextView tv;
        @Bind(R.id.mine_img_fl)
        FrameLayout mineImgFl;
        @Bind(R.id.ll_theme_item)
        LinearLayout llThemeItem;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
