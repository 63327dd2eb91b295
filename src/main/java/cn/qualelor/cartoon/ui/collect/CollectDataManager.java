/*
 * Caches the items of one label-list request for a page number and category in a single shared
 * instance, and hands them to a caller through a one-shot callback. loadData either reuses the
 * cached list or starts a LabelListRequest whose result replaces the cache and is then delivered.
 */
package cn.qualelor.cartoon.ui.collect;

import android.content.Context;

import cn.qualelor.cartoon.api2.BaseResourceMapper;
import cn.qualelor.cartoon.request.LabelListRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据管理类，使用单例模式
 * 数据加载后回调给宿主类
 */
public class CollectDataManager {
    public static CollectDataManager instance = null;
    public static CollectDataManager getInstance() {
        if (instance == null) {
            instance = new CollectDataManager();
        }
        return instance;
    }
    private int pageNumber, category;
    // 实体类存储数据
    private List<BaseResourceMapper> collectItems = new ArrayList<>();
    private Context context;
    private DataCallback callback = null;
    // 数据请求标识
    private String dataTag;

    public void loadData(Context context, int pageNumber, int category, DataCallback callback) {
        // Compared before the fields are overwritten below; on the first call both fields are 0,
        // so a (0, 0) query counts as the same, but the empty cache still forces a request.
        boolean sameQuery = pageNumber == this.pageNumber && category == this.category;
        this.context = context.getApplicationContext();
        this.pageNumber = pageNumber;
        this.category = category;
        this.callback = callback;
        // 无缓存或页码/分类变化时发起请求，请求成功后再回传给宿主类
        if (collectItems.isEmpty() || !sameQuery) {
            new LabelListRequest(context, this.pageNumber, this.category, new LabelListRequest.LabelListCallback() {
                @Override
                public void onLabelsLoaded(int isFull, int totalsize, List<BaseResourceMapper> items, String categorytag) {
                    collectItems.clear();
                    collectItems.addAll(items);
                    // 给当前标识赋值,并回传
                    dataTag = categorytag;
                    if (CollectDataManager.this.callback != null) {
                        DataCallback target = CollectDataManager.this.callback;
                        // Cleared before delivering, so each registered callback fires at most
                        // once.
                        CollectDataManager.this.callback = null;
                        target.onDataLoaded(collectItems, categorytag);
                    }
                }
            }).start();
        } else {
            if (this.callback != null) {
                // Clearing the field first does not lose the callback, because the parameter still
                // holds the same object.
                this.callback = null;
                callback.onDataLoaded(collectItems, dataTag);
            }
        }
    }

    // 数据回调接口，用于向宿主类传递数据
    public interface DataCallback {
        void onDataLoaded(List<BaseResourceMapper> collectItems, String dataTag);
    }


}
