/*
 * Lists books that offer material, one row per MaterialItem2 with cover, title, author and chapter
 * count, inflated from square_result_item. Tapping a row starts ColleaguesMaterialDetailActivity
 * with the book id and the singleSelect flag as intent extras. The items come from the caller's
 * list, which must be non-null.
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
import cn.qualelor.cartoon.api2.MaterialItem2;
import cn.qualelor.cartoon.ui.square.ColleaguesMaterialDetailActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 可取素材的漫画列表; 点一本打开它的素材页(单选时只能选一张)
 */
public class MaterialListAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * Wildcard type, so lists of any MaterialItem2 subtype can be passed without copying.
     */
    private final List<? extends MaterialItem2> items;
    private final boolean singleSelect;

    public MaterialListAdapter(Activity activity, List<? extends MaterialItem2> items, boolean singleSelect) {
        this.activity = activity;
        this.items = items;
        this.singleSelect = singleSelect;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No holder is kept, so views are looked up by id on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.square_result_item, parent, false);
        }
        // Final so the click listener below can capture the item bound at this position.
        final MaterialItem2 item = items.get(position);
        ((SimpleDraweeView) convertView.findViewById(R.id.img_header)).setImageURI(Uri.parse(item.getThumb()));
        ((TextView) convertView.findViewById(R.id.tv_circle_name)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_circle_des)).setText(item.getAuthor());
        ((TextView) convertView.findViewById(R.id.tv_circle_chengyuan)).setText("共" + item.getChapter_num() + "话");
        // Replaced on each bind so a recycled row opens its current book.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ColleaguesMaterialDetailActivity.class);
                intent.putExtra("bookid", item.getBookid());
                // The select flag travels under the extra name isNeedRequest.
                intent.putExtra("isNeedRequest", singleSelect);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }
}
