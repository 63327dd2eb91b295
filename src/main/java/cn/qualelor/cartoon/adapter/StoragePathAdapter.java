/*
 * Lists storage directory paths as rows labelled by a 1-based card number, with free and total
 * space read through StatFs. The row at selectedPosition is drawn in one highlight color and all
 * other rows in a grey one.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.ArrayList;

public class StoragePathAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> paths;
    TextView pathView;
    TextView sizeView;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
     */
    int selectedPosition = -1;

    public StoragePathAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }
    
    public void setSelectedPosition(int selectState ) {
        this.selectedPosition = selectState;
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is not reused; the pathView
        // and sizeView fields always point at the row inflated last.
        converView = AppUtils.getLayoutInflater(context).inflate(R.layout.item_downloadpath, null);
        pathView = (TextView) converView.findViewById(R.id.tv_pathname);
        sizeView = (TextView) converView.findViewById(R.id.tv_size);
        pathView.setText("存储卡" + (position + 1) + "(" + paths.get(position) + ")");
        long blockSize = 0;
        long availableBlocks = 0;
        long blockCount = 0;
        long free = 0;
        long total = 0;
        try {
            // Each size is the block size times a block count: 4096-byte blocks with 1000
            // available give 4,096,000 bytes free.
            StatFs statFs = new StatFs(paths.get(position));
            blockSize = statFs.getBlockSize(); // 获得存储卡的一个BLOCK占多少BYTE
            availableBlocks = statFs.getAvailableBlocks(); // 可用空间的BLOCK的数目
            blockCount = statFs.getBlockCount();// 全部空间的BLOCK的数目
            free = blockSize * availableBlocks;// 可用空间大小
            total = blockSize * blockCount;// 全部空间大小
            String freeSize = Formatter.formatFileSize(context, free);
            String totalSize = Formatter.formatFileSize(context, total);
            // If StatFs throws, the exception is dropped and the size line keeps the layout's
            // default text.
            sizeView.setText("可用大小" + freeSize + ",总大小" + totalSize);
        } catch (Exception e) {
           
        }

        // The highlight is recomputed on every call, so a new selection shows once the list
        // redraws.
        if(position == selectedPosition){
            pathView.setTextColor(context.getResources().getColor(R.color.ks_yellow));
            sizeView.setTextColor(context.getResources().getColor(R.color.ks_yellow));
        }else{
            pathView.setTextColor(context.getResources().getColor(R.color.bfbfbf));
            sizeView.setTextColor(context.getResources().getColor(R.color.bfbfbf));
        }

        return converView;
    }
}
