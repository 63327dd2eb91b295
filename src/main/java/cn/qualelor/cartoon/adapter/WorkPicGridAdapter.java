/*
 * Supplies the grid cells for one post's pictures, where each cell is a single image. The
 * fromNetwork flag, fixed at construction, picks the source: either a URL built from the picture's
 * server id and thumb path with an "_s" suffix inserted, or a local file decoded to half the
 * screen width. SquareNewestAdapter2 passes true for remote posts and false for local ones.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.BitmapDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WorkPicGridAdapter extends BaseAdapter
{
    private Context context;

    private ArrayList<WorkPic> workPics;

    /**
     * true builds a URL from each picture; false reads getThumb as a local file path.
     */
    private boolean fromNetwork;

    class WorkPicViewHolder
    {
        ImageView imageView;
    }

    public WorkPicGridAdapter(Context context, ArrayList<WorkPic> workPics, boolean network)
    {
        this.context = context;
        this.workPics = workPics;
        fromNetwork = network;
    }

    @Override
    public int getCount()
    {
        // A null list gives zero cells instead of throwing.
        return workPics == null ? 0 : workPics.size();
    }

    @Override
    public Object getItem(int position)
    {
        return workPics.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        WorkPicViewHolder holder;

        if (convertView == null)
        {
            holder = new WorkPicViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.square_newst_grid_item, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.square_newst_grid_item_image);

            convertView.setTag(holder);
        }
        else
        {
            // A recycled cell keeps its old image until one of the branches below replaces it or
            // clears it.
            holder = (WorkPicViewHolder) convertView.getTag();
        }

        if (fromNetwork)
        {
            // The URL is the server base for getSrc_server_id followed by the thumb path, with
            // "_s" passed to insertPathSuffix.
            String imagePath = CartoonHelper.insertPathSuffix( ApiUrls.getServerUrl(workPics.get(position).getSrc_server_id()) +
                workPics.get(position).getThumb(), "_s");
            holder.imageView.setImageURI(Uri.parse(imagePath));
        }
        else
        {
            FileInputStream fileInputStream = null;
            try
            {
                fileInputStream = new FileInputStream(workPics.get(position).getThumb());
                FileDescriptor fd = fileInputStream.getFD();
                int width = context.getResources().getDisplayMetrics().widthPixels;
                // Integer division gives half the screen width; for example, 720 px gives 360, and
                // the decode fits 360 by 360.
                width = (int) Math.floor(width/ 2);
                Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(fd, width, width);
                holder.imageView.setImageBitmap(bitmap);
            }
            catch (IOException e)
            {
                // On a read failure the stack trace is printed and the image is cleared.
                e.printStackTrace();
                holder.imageView.setImageBitmap(null);
            }
            finally
            {
                // The finally block closes the stream on both success and failure. A failure while
                // closing is ignored, because the image is already set by then.
                if (fileInputStream != null)
                {
                    try
                    {
                        fileInputStream.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }

        return convertView;
    }
}
