/*
 * Shows material search results with MaterialListAdapter's rows, passing false as the third
 * constructor argument.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;

import cn.qualelor.cartoon.api2.SearchMaterialItem;

import java.util.List;

/**
 * 素材搜索结果: 同可取素材的漫画列表
 */
public class SearchResultAdapter extends MaterialListAdapter {

    public SearchResultAdapter(Activity activity, List<SearchMaterialItem> items) {
        super(activity, items, false);
    }
}
