/*
 * Lists themes with cover, title, introduction and work count, and starts a screen when a theme is
 * tapped. The cover URL is the configured base URL plus the theme's thumb path, and the same URL
 * is handed to the next screen. With type 3 the tap goes back to the publish screen carrying the
 * chosen theme; any other type opens the theme page.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.LabelItem;
import cn.qualelor.cartoon.ui.square.EditorCompleteActivity;
import cn.qualelor.cartoon.ui.square.SquareThemeActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 主题列表: 封面、名字、简介、作品数; 点开主题页。type 为 3 时是给发布的作品选主题,
 * 点一个主题就带着它回到发布页
 */
public class SquareWorkAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<LabelItem> themes;
    private final int type;
    /**
     * Prefix for every cover path; starts empty so the thumb path is used as given until a base
     * URL is set.
     */
    private String imageBaseUrl = "";

    public SquareWorkAdapter(Activity activity, List<LabelItem> themes, int type) {
        this.activity = activity;
        this.themes = themes;
        this.type = type;
    }

    public void setImageBaseUrl(String url) {
        // Null is stored as an empty string, because string concatenation would otherwise put the
        // text "null" in front of every cover path.
        imageBaseUrl = url == null ? "" : url;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must not be null; it is read directly.
        return themes.size();
    }

    @Override
    public Object getItem(int position) {
        return themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is; only a missing one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.all_theme_list_item, parent, false);
        }
        final LabelItem theme = themes.get(position);
        // For example, with no base URL set, a thumb path stays unchanged; after setImageBaseUrl
        // it becomes base + path.
        final String image = imageBaseUrl + theme.getThumb();
        ((SimpleDraweeView) convertView.findViewById(R.id.all_theme_img)).setImageURI(Uri.parse(image));
        ((TextView) convertView.findViewById(R.id.theme_work_title)).setText(theme.getTitle());
        ((TextView) convertView.findViewById(R.id.theme_work_introduction)).setText(theme.getIntroduction());
        ((TextView) convertView.findViewById(R.id.theme_work_num)).setText(theme.getWork_num() + "个作品");
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // CLEAR_TOP with SINGLE_TOP brings an existing publish screen forward and closes
                // the screens above it instead of starting another copy.
                if (type == 3) {
                    intent = new Intent(activity, EditorCompleteActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Here the theme id is sent as a String, while the theme page branch below
                    // puts it with its own type.
                    intent.putExtra("themeId", String.valueOf(theme.getId()));
                    intent.putExtra("themeName", theme.getTitle());
                    intent.putExtra("themeImage", image);
                } else {
                    intent = new Intent(activity, SquareThemeActivity.class);
                    intent.putExtra("id", theme.getId());
                    intent.putExtra("name", theme.getTitle());
                    intent.putExtra("image", image);
                }
                activity.startActivity(intent);
            }
        });
        return convertView;
    }
}
