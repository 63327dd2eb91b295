/*
 * Shows an image from a URL in a SimpleDraweeView through Fresco and, once the final image is set,
 * resizes the view to a fixed width with a height that keeps the image's aspect ratio.
 */
package cn.qualelor.cartoon.util2;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * 图片显示工具
 */
public class ImageUtil {

    /**
     * 显示图片, 加载完成后按图片宽高比把控件设为 width 宽、等比高
     */
    public static void resizeToWidth(final SimpleDraweeView view, String url, final int width) {
        // Passing the old controller lets Fresco reuse it when the view is bound again, for
        // example in a recycled list row.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(url))
                .setOldController(view.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo info, Animatable animatable) {
                        // A missing image info or zero width leaves the layout unchanged and
                        // avoids dividing by zero.
                        if (info == null || info.getWidth() <= 0) {
                            return;
                        }
                        // The view must already have layout params, since they are edited in
                        // place.
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.width = width;
                        // The long cast keeps width times height from overflowing int; width 720
                        // with a 1000x1500 image gives 720*1500/1000 = 1080.
                        params.height = (int) ((long) width * info.getHeight() / info.getWidth());
                        view.setLayoutParams(params);
                    }
                })
                .build());
    }
}
