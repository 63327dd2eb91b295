/*
 * Shows one chapter's material images in a grid, each loaded from srcUrl with the item path
 * appended, and puts a check mark on cells marked selected. Selection lives in a map shared with
 * the caller, keyed by chapter position and cell position joined by a dash, so one map can hold
 * picks across chapters.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.MaterialItem;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

/**
 * 一章的素材图片网格, 已选的格子打勾(选择状态的键为 "章节位置-格子位置")
 */
public class MaterialPageAdapter extends BaseAdapter {

    private final Context context;
    private final String srcUrl;
    private final List<MaterialItem> items;
    private final int chapterPosition;
    /**
     * Shared with the caller; the adapter only reads it, and changes made elsewhere show on the
     * next rebind.
     */
    private final Map<String, Boolean> states;

    public MaterialPageAdapter(Context context, String srcUrl, List<MaterialItem> items, int chapterPosition,
                               Map<String, Boolean> states) {
        this.context = context;
        this.srcUrl = srcUrl;
        this.items = items;
        this.chapterPosition = chapterPosition;
        this.states = states;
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_material_page, parent, false);
        }
        SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.material_page_img);
        // Plain concatenation: no separator is added between the base and the path.
        image.setImageURI(Uri.parse(srcUrl + items.get(position).getPath()));
        // Example: chapter 2, cell 5 reads the key 2-5.
        Boolean checked = states.get(chapterPosition + "-" + position);
        // A missing key and a false value both hide the check mark.
        convertView.findViewById(R.id.material_page_check)
                .setVisibility(checked != null && checked ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
