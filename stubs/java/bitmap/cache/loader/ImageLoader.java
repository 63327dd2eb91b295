// Stand-in for the unserved bitmap.cache.loader.ImageLoader. The callers only keep the instance
// that ApiClient.getImageLoader(context) hands them, so it only needs to be made for a context.
package bitmap.cache.loader;

import android.content.Context;

public class ImageLoader {
	public ImageLoader(Context context) {
	}
}
