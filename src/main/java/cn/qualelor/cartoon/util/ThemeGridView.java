/*
 * Fills a LinearLayout with one inflated item view per ThemeData, sizing each cover to a square
 * computed from the screen width. The size is computed at construction and again by setSpanCount;
 * setThemes and setImageBaseUrl only store data, so populate must be called afterwards to rebuild
 * the children. Each item's click reports its index in the theme list to the listener, which is
 * read when the click happens.
 */
package cn.qualelor.cartoon.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ThemeData;
import cn.qualelor.cartoon.common.ScreenUtils;

import java.util.List;

/**
 * 主题项列表，按数据向容器中填充子view
 */
public class ThemeGridView {
    private Context context;
    private int itemLayoutRes;
    private LinearLayout container;
    /**
     * Column count feeds only the size formula; the item views are simply added in order to the
     * container.
     */
    private int spanCount = 5;
    private int itemSize;
    private List<ThemeData> themes;
    /**
     * Five background colors cycled by item index; populate fixes the cycle length at 5,
     * independent of spanCount.
     */
    private int[] bgColors = {R.color.square_hot_item_bg_1, R.color.square_hot_item_bg_2, R.color.square_hot_item_bg_3,
            R.color.square_hot_item_bg_4, R.color.square_hot_item_bg_5};
    private String imageBaseUrl = "";
    private float screenWidth = 0;
    private float horizontalSpace;
    private float containerPadding;
    private OnThemeClickListener clickListener;

    public ThemeGridView(Context context, float horizontalSpace, float containerPadding, int itemLayoutRes, LinearLayout container) {
        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
        this.container = container;
        this.horizontalSpace = horizontalSpace;
        this.containerPadding = containerPadding;

        screenWidth = ScreenUtils.getScreenWidth(this.context);
        // Each column loses horizontalSpace on both sides and the container loses its padding on
        // both sides: width 1080, space 10, padding 20 and 5 columns give (1080 - 100 - 40) / 5 =
        // 188.
        itemSize = (int) ((screenWidth - horizontalSpace*2*spanCount - containerPadding*2) / spanCount);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        itemSize = (int) ((screenWidth - horizontalSpace*2*spanCount - containerPadding*2) / spanCount);
    }

    public void setThemes(List<ThemeData> themes) {
        this.themes = themes;
    }

    public void setImageBaseUrl(String imageBaseUrl) {
        this.imageBaseUrl = imageBaseUrl;
    }

    //- 为每条数据根据xml布局inflate出一个view
    public void populate() {
        // Nothing is built until both the data and the container exist.
        if (themes == null || container == null) {
            return;
        }
        // Clearing first lets populate be called again without duplicating items.
        container.removeAllViews();
        for (int i = 0;i<themes.size();i++){
            ThemeData theme = themes.get(i);
            View v = View.inflate(context, itemLayoutRes, null);
            final int position = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onThemeClick(v, position);
                    }
                }
            });

            FrameLayout coverLayout = (FrameLayout) v.findViewById(R.id.mine_img_fl);
            ImageView coverImageView = (ImageView) v.findViewById(R.id.mine_img);
            TextView nameTextView = (TextView) v.findViewById(R.id.tv_square_theme_item);
            // mutate gives this item its own drawable state, so setting the color does not change
            // other items inflated from the same background resource.
            GradientDrawable drawable = (GradientDrawable) coverLayout.getBackground().mutate();
            // Items 0 to 4 take the five colors in order and item 5 starts the cycle again.
            int bgColorIndex = i % 5;
            drawable.setColor(context.getResources().getColor(bgColors[bgColorIndex]));
            ViewGroup.LayoutParams params = coverLayout.getLayoutParams();
            params.width = itemSize;
            params.height = itemSize;
            coverLayout.setLayoutParams(params);

            container.addView(v);

            String image_url = "";
            // A non-empty head is used as a full URL; otherwise thumb is prefixed with the base
            // URL, or with nothing when the base is empty or null; with neither field set, an
            // empty URI is applied.
            if (!TextUtils.isEmpty(theme.head)) {
                image_url = theme.head;
            } else if (!TextUtils.isEmpty(theme.thumb)) {
                String base_url = "";
                if (!TextUtils.isEmpty(imageBaseUrl)) {
                    base_url = imageBaseUrl;
                }
                image_url = base_url + theme.thumb;
            }
            coverImageView.setImageURI(Uri.parse(image_url));

            String name = "";
            // Nickname wins over title; with neither, the label is blank.
            if (!TextUtils.isEmpty(theme.nickname)) {
                name = theme.nickname;
            } else if (!TextUtils.isEmpty(theme.title)) {
                name = theme.title;
            }
            nameTextView.setText(name);
        }
    }

    public void setOnThemeClickListener(OnThemeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnThemeClickListener {
        void onThemeClick(View view, int position);
    }
}
