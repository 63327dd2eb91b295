/*
 * Static helpers that start one of three detail screens or two reader screens, or build a
 * translate animation. Each detail opener builds an Intent with the book id or book object under
 * that screen's own extra key and passes it to AppUtils.startActivity. The many other open*
 * methods only forward to one of these, and openBookByType picks among them from numeric type
 * codes. The reader launchers pass their arguments straight to the reader activities' static
 * launch methods.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;

/**
 * 按书的种类打开书: 普通漫画(view_type 0)进漫画详情, 条漫进条漫详情, 小说进小说详情;
 * 深度链接带章节时直接进阅读器。
 */
public class BookNavigator {

	// ---- 漫画 ----

	/** 漫画详情, 只带书 id */
	public static void openCartoonDetail(Context context, int bookId) {
		Intent intent = new Intent(context, CartoonDetailsActivity.class);
		// The id goes under the extra key BookId, while the strip comic screen uses bookid and the
		// novel screen its BOOK_ID constant, so each opener must keep its own key.
		intent.putExtra("BookId", bookId);
		AppUtils.startActivity(context, CartoonDetailsActivity.class, intent);
	}

	/** 漫画详情, 带上已有的书籍信息 */
	public static void openDetail(Context context, CartoonBookDetailInfo book) {
		Intent intent = new Intent(context, CartoonDetailsActivity.class);
		// Here the whole book object is passed instead of an id, under the key
		// CartoonBookDetailInfo.
		intent.putExtra("CartoonBookDetailInfo", book);
		AppUtils.startActivity(context, CartoonDetailsActivity.class, intent);
	}

	/**
	 * From here to openWork, each overload forwards to one of the two cartoon detail openers; the
	 * BookPrivateInfo form uses only its book id.
	 */
	public static void openBook(Context context, int bookId) {
		openCartoonDetail(context, bookId);
	}

	public static void openBook(Context context, CartoonBookDetailInfo book) {
		openDetail(context, book);
	}

	public static void openBook(Context context, BookPrivateInfo book) {
		openCartoonDetail(context, book.getBookid());
	}

	public static void openBookDetail(Context context, int bookId) {
		openCartoonDetail(context, bookId);
	}

	public static void openBookDetail(Context context, CartoonBookDetailInfo book) {
		openDetail(context, book);
	}

	public static void openByDefaultView(Context context, int bookId) {
		openCartoonDetail(context, bookId);
	}

	public static void openWork(Context context, int bookId) {
		openCartoonDetail(context, bookId);
	}

	// ---- 条漫 ----

	public static void openTiaomanDetail(Context context, int bookId) {
		Intent intent = new Intent(context, TiaomanNewDetailActivity.class);
		intent.putExtra("bookid", bookId);
		AppUtils.startActivity(context, TiaomanNewDetailActivity.class, intent);
	}

	/**
	 * Every method in this group forwards the id unchanged to openTiaomanDetail.
	 */
	public static void openOtherBook(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openBookPage(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openByOtherView(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openWorkSpecial(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openByBookId(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openBookById(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openBookPreview(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openLongComic(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	public static void openTiaomanChapter(Context context, int bookId) {
		openTiaomanDetail(context, bookId);
	}

	// ---- 小说 ----

	public static void openNovelDetail(Context context, int bookId) {
		Intent intent = new Intent(context, NovelNewDetailActivity.class);
		// The novel screen gets the id as a String, e.g. 42 becomes "42".
		intent.putExtra(NovelNewDetailActivity.BOOK_ID, String.valueOf(bookId));
		AppUtils.startActivity(context, NovelNewDetailActivity.class, intent);
	}

	public static void openNovel(Context context, int bookId) {
		openNovelDetail(context, bookId);
	}

	public static void openNovelChapter(Context context, int bookId) {
		openNovelDetail(context, bookId);
	}

	// ---- 按类型(深度链接) ----

	/** bookType 1 小说; 2 漫画(viewType 1 为条漫); 3 小说; 4 条漫 */
	public static void openBookByType(Context context, int bookType, int viewType, int bookId) {
		// Novel codes are checked first, so bookType 1 with viewType 1 still opens the novel.
		// bookType 2 with viewType 1 opens the strip comic, and bookType 2 with viewType 0 opens
		// the cartoon detail. Any unlisted code with a viewType other than 1 also falls to the
		// cartoon detail.
		if (bookType == 1 || bookType == 3) {
			openNovelDetail(context, bookId);
		} else if (bookType == 4 || viewType == 1) {
			openTiaomanDetail(context, bookId);
		} else {
			openCartoonDetail(context, bookId);
		}
	}

	/** 普通漫画阅读器 */
	public static void openBookChapter(Context context, int bookId, int chapterId, int pagePos, String bookName,
			String thumb) {
		// Passes null and false for the reader's two trailing arguments.
		ImagePagerActivity.launchWithLogin(bookId, chapterId, pagePos, context, bookName, thumb, null, false);
	}

	/** 条漫阅读器 */
	public static void openChapterReader(Context context, int bookId, int chapterId, int pos, boolean first,
			String bookName, String thumb, String author, boolean fromDownload) {
		TiaomanReadActivity.launchReader(bookId, chapterId, pos, first, context, bookName, thumb, author,
				fromDownload);
	}

	/** 动画回调, 带上做动画的控件 */
	public interface AnimationListener {
		void onAnimationStart(Animation animation, View view);

		void onAnimationEnd(Animation animation, View view);

		void onAnimationRepeat(Animation animation, View view);
	}

	/** 控件从 (fromX, fromY) 平移到 (toX, toY), 停在终点 */
	public static Animation translateAnimation(float fromX, float fromY, float toX, float toY, long duration,
			final View view, final AnimationListener listener) {
		// TranslateAnimation takes x start, x end, y start, y end, so the arguments are reordered
		// from this method's (fromX, fromY, toX, toY).
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		// Keeps the view at the end point after the animation instead of snapping back.
		animation.setFillAfter(true);
		// Each callback forwards to the given listener along with the animated view, so listener
		// must not be null.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
				listener.onAnimationStart(a, view);
			}

			@Override
			public void onAnimationEnd(Animation a) {
				listener.onAnimationEnd(a, view);
			}

			@Override
			public void onAnimationRepeat(Animation a) {
				listener.onAnimationRepeat(a, view);
			}
		});
		return animation;
	}
}
