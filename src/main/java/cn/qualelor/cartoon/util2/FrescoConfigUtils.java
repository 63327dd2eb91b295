/*
 * Builds one Fresco ImagePipelineConfig with downsampling, a bitmap memory cache sized from the
 * heap and a 40 MB disk cache. getImagePipelineConfig creates it on the first call through
 * configureImagePipeline and returns that same instance afterwards. getImageCacheDir and
 * createFileInDir choose and create the disk cache's base directory.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

/**
 * @describe Fresco 配置辅助类
 */

public class FrescoConfigUtils {

    /**
     * Built lazily and kept for the process; the Context passed on later calls is not used.
     */
    private static ImagePipelineConfig imagePipelineConfig;
    private static final int MAX_CACHE_ENTRIES = 5;
    private static final int MAX_EVICTION_ITEMS = 5;
    private static final int LEGACY_EVICTION_QUEUE_SIZE = 128;

    private static final int EVICTION_QUEUE_SIZE = 56;
    /**
     * 1024字节 * 1024 = 1MB
     */
    public static final int MAX_DISK_CACHE_SIZE = 40 * 1024 * 1024;
    private static final String DISK_CACHE_DIR_NAME = "imagepipeline_cache";

    /**
     * maxMemory is cast to int. With a 256 MB heap, MEMORY_CACHE_SIZE comes to 64 MB.
     */
    private static final int MAX_MEMORY = (int) Runtime.getRuntime().maxMemory(); //最大运行内存
    public static final int MEMORY_CACHE_SIZE = MAX_MEMORY / 4;                      //内存缓存大小

    /**
     * PipelineConfig只初始化一次
     *
     * @param context
     * @return
     */
    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        if (imagePipelineConfig == null) {
            ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                    .setDownsampleEnabled(true);
            configureImagePipeline(builder, context);
            imagePipelineConfig = builder.build();
        }
        return imagePipelineConfig;
    }

    /**
     * 配置磁盘缓存及内存缓存
     *
     * @param ipConfigBuilder
     * @param context
     */
    private static void configureImagePipeline(ImagePipelineConfig.Builder ipConfigBuilder, Context context) {

        //内存
        Supplier<MemoryCacheParams> sMap = new Supplier<MemoryCacheParams>() {
            // Both branches pass a quarter of the heap as the first MemoryCacheParams argument and
            // Integer.MAX_VALUE as the last. On Lollipop and later the middle three values are 56,
            // 5 and 5; on earlier versions they are 128 and two Integer.MAX_VALUE limits.
            public MemoryCacheParams get() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return new MemoryCacheParams(MEMORY_CACHE_SIZE, EVICTION_QUEUE_SIZE,
                            MAX_CACHE_ENTRIES, MAX_EVICTION_ITEMS, Integer.MAX_VALUE /* max cacheEntryStandbySize */);
                }
                return new MemoryCacheParams(MEMORY_CACHE_SIZE, LEGACY_EVICTION_QUEUE_SIZE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        };
        ipConfigBuilder.setBitmapMemoryCacheParamsSupplier(sMap);

        //磁盘缓存
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(getImageCacheDir(context))
                .setBaseDirectoryName(DISK_CACHE_DIR_NAME)
                .setMaxCacheSize(MAX_DISK_CACHE_SIZE)
                .build();
        // The disk cache sits in a folder named imagepipeline_cache under the directory from
        // getImageCacheDir, capped at 40 * 1024 * 1024 bytes.
        ipConfigBuilder.setMainDiskCacheConfig(diskCacheConfig);
    }

    /**
     * 获取磁盘缓存目录：/Android/data/<application package>/cache/
     *
     * @param context
     * @return
     */
    public static File getImageCacheDir(Context context) {
        File file;
        // On FROYO and later the app's external cache directory is used, falling back to the
        // internal cache directory when the external one is null.
        if (isExternalCacheSupported()) {
            file = context.getExternalCacheDir();
            if (file == null) {
                file = context.getCacheDir();
            }
        } else {


            // Otherwise the path is built by hand as the external storage root plus
            // /Android/data/<package>/cache/, and created if missing.
            String rootPath = "/Android/data/" + context.getPackageName() + "/cache/";
            File rootFile = Environment.getExternalStorageDirectory();
            String rootDirectotyPath = rootFile.getPath();
            rootDirectotyPath = rootDirectotyPath + rootPath;
            file = createFileInDir(rootDirectotyPath, "");
        }
        return file;
    }

    public static boolean isExternalCacheSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * 在目录创建文件
     *
     * @param dir
     * @param fileName
     * @return
     */
    public static File createFileInDir(String dir, String fileName) {
        File catchDir = new File(dir);
        // mkdirs also creates any missing parent folders.
        if (!catchDir.exists()) catchDir.mkdirs();
        return new File(dir, fileName);
    }
}
