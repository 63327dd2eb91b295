/*
 * Builds a three-column RecyclerView grid of selected local media inside a given container. Items
 * can be reordered by long-press dragging, removed with a tap, or previewed full screen through
 * Transferee. The constructor does all setup, including calling the subclass's createAdapter
 * before any subclass field initialisers have run. Subclasses supply the adapter and react to
 * selection changes and removals through the protected hooks. selectedMedia is the list that
 * removal, preview and getMediaPaths all read.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.LocalMediaAdapter;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.helper.DragSwipeCallback;
import cn.qualelor.cartoon.ui.helper.GestureTouchListener;
import cn.qualelor.cartoon.util2.SizeUtils;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.bean.LocalMedia;

/**
 * 可拖拽排序的媒体网格控件
 */
public abstract class DraggableMediaGrid implements
        DragSwipeCallback.ClearListener {

    protected RecyclerView recyclerView;
    protected LocalMediaAdapter adapter;
    protected Context context;
    protected AppContext appContext;
    protected FrameLayout container;
    protected com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
    protected int viewMode;
    /**
     * Created in initRecyclerView before createAdapter runs, so the subclass's adapter can use it.
     */
    protected ArrayList<LocalMedia> selectedMedia;

    /**
     * setTransferee only replaces this field, which preview reads. The adapter keeps the default
     * config it received during construction.
     */
    private com.transferee.transfer.Transferee transfereeConfig;
    private ItemTouchHelper itemTouchHelper;

    public DraggableMediaGrid(Context context,
                              FrameLayout container, int viewMode) {
        this.context = context;
        this.viewMode = viewMode;
        appContext = AppUtils.getAppContext(context);
        this.container = container;
        imageLoader = AppContext.getDisplayOptions(context);
        initRecyclerView();
    }

    public void setTransferee(com.transferee.transfer.Transferee config) {
        transfereeConfig = config;
    }

    private void initRecyclerView() {
        // During construction this field is always null, so a fresh empty list is always created
        // here.
        if (selectedMedia == null) {
            selectedMedia = new ArrayList<>();
        }

        recyclerView = new RecyclerView(context);
        adapter = createAdapter();

        // Inside the constructor this is always null, so the adapter always gets the default
        // config.
        if (transfereeConfig == null) {
            transfereeConfig = com.transferee.transfer.Transferee.getDefault(context);
        }

        adapter.setTransferHelper(transfereeConfig);
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Adds 2 dp of spacing between grid cells.
        recyclerView.addItemDecoration(new com.arecyclerview.GridSpaceItemDecoration(0,
                AppUtils.dpToPx(context, 2)));

        initListeners();
        // The grid is attached only after its adapter, layout and listeners are ready.
        container.addView(recyclerView);
    }

    private void initListeners() {
        // When a drag ends, DragSwipeCallback reports back through onClear, which redraws the
        // whole grid.
        itemTouchHelper = new ItemTouchHelper(new DragSwipeCallback(adapter).setClearListener(this));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnItemTouchListener(new GestureTouchListener(
                recyclerView) {
            @Override
            public void onItemLongPress(RecyclerView.ViewHolder vh) {
                // The position equal to selectedMedia.size(), one past the last media item, never
                // starts a drag. With 4 items, position 4 is excluded.
                if (vh.getLayoutPosition() != selectedMedia.size()) {
                    itemTouchHelper.startDrag(vh);
                    SizeUtils.vibrate(context, 70L);
                }
            }
        });

        adapter.setListener(new LocalMediaAdapter.MediaEventListener() {
            @Override
            public void onSelectionChanged(List<LocalMedia> photos) {
                onSelectedMediaChanged(photos);
            }

            @Override
            public void onPhotoClick(int position) {
                // The item is removed before onItemRemoved runs, so subclasses see the shortened
                // list. With 5 items and position 1 removed, size becomes 4 and positions 1 to 3
                // are rebound. Removing the last item skips the range update.
                selectedMedia.remove(position);
                onItemRemoved(position);
                adapter.notifyItemRemoved(position);
                if (position != selectedMedia.size()) {
                    adapter.notifyItemRangeChanged(position,
                            selectedMedia.size() - position);
                }
            }

            @Override
            public void onPhotoPreview(int position, List<LocalMedia> views,
                                       ImageView imageView) {
                ArrayList<String> mediaUrls = new ArrayList<>();
                // The loop runs to selectedMedia.size() but reads from views, so views must hold
                // at least that many items.
                for (int i = 0; i < selectedMedia.size(); i++) {
                    LocalMedia photo = views.get(i);
                    mediaUrls.add("file://" + photo.getPath());
                }

                if (transfereeConfig == null) {
                    transfereeConfig = com.transferee.transfer.Transferee.getDefault(context);
                }

                transfereeConfig.apply(com.transferee.transfer.TransferConfig.build()
                        .setNowThumbnailIndex(0)
                        .setSourceImageList(mediaUrls)
                        .setMissPlaceHolder(R.drawable.icon_circle_default_cover01).setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
                        .setOriginImageList(toViewList(imageView)).setThumbnailEnabled(false)
                        .setStartIndex(position).setJustLoadHitImage(true)
                        .setImageLoader(
                                com.transferee.loader.UniversalImageLoader.with(context))
                        .create()).show();
            }
        });
    }

    // 通知子类处理项目移除事件
    protected void onItemRemoved(int position) {
    }

    // 子类实现创建适配器的方法
    protected abstract LocalMediaAdapter createAdapter();

    // 位置不小于3时平滑滚动到指定位置
    protected void scrollToPosition(int position) {
        // Positions 0 to 2 sit in the first row of the three-column grid, so no scroll is done for
        // them.
        if (position >= 3) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    // 媒体选择变化回调
    protected abstract void onSelectedMediaChanged(List<LocalMedia> photos);

    /**
     * Wraps the single view that Transferee needs as the origin image list.
     */
    public List<ImageView> toViewList(ImageView imageView) {
        List<ImageView> views = new ArrayList<>();
        views.add(imageView);
        return views;
    }

    public List<LocalMedia> getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * Returns a new list in the current selection order, which reflects any drag reordering.
     */
    public List<String> getMediaPaths() {
        List<String> paths = new ArrayList<>();
        for (LocalMedia media : selectedMedia) {
            paths.add(media.getPath());
        }
        return paths;
    }

    // 实现ClearListener接口的方法
    @Override
    public void onClear() {
        // Called when a drag or swipe finishes, so every cell is rebound to its new position.
        adapter.notifyDataSetChanged();
    }
}
