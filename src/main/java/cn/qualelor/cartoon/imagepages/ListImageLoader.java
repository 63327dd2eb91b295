/*
 * Loader variant that starts in the requesting state and can be given images in advance. startLoad
 * hands back a non-empty held list at once through onLoaded, with a null root, and goes to the
 * server only when the list is empty.
 */
package cn.qualelor.cartoon.imagepages;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.bean.BookImageInfo;

import java.util.ArrayList;
import java.util.List;

public class ListImageLoader extends ImagePageLoader {
	public ListImageLoader(AppContext appContext) {
		super(appContext);
		state = STATE_REQUESTING;
	}

	@Override
	public void loadChapterImages(int bookId, int carId, int pageOffset,
			int pageIndex, boolean needCount, boolean autoroll) {
		super.loadChapterImages(bookId, carId, pageOffset, pageIndex, needCount, autoroll);
	}

	@Override
	public void startLoad(int bookId, int chapterId, int pageOffset,
						  int pageIndex, boolean needCount, boolean autoroll) {
		// Only an empty list triggers the network request; otherwise no request is made and
		// loading stays unchanged.
		if (images.size() == 0) {
			super.startLoad(bookId, chapterId, pageOffset, pageIndex,
					needCount, autoroll);
		} else {
			if (listener != null) {
				listener.onLoaded(this, null, images, pageIndex,
						needCount);
			}
		}
	}

	public void setImages(final List<BookImageInfo> src) {
		// Copies into a fresh list, so later changes to src do not reach the loader, and lists
		// returned earlier by getImages keep their old contents.
		images = new ArrayList<BookImageInfo>();
		int length = src.size();
		for (int i = 0; i < length; ++i) {
			images.add(src.get(i));
		}
	}
}
