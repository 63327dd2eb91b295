/*
 * Builds ShareContent for books, novels, works, posts, comments and web pages, and sends it
 * through the Umeng ShareAction as a web link. Most builders point the url at ApiUrls.SHARE_URL
 * with type, id and sub query values. The methods that take a platform number also store the
 * SHARE_MEDIA name. Several public methods are aliases that forward to a create overload.
 * Third-party login never succeeds here: it reports either not installed or auth failed, then
 * finish.
 */
package cn.qualelor.cartoon.umeng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CardInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.bean.SquareDSWork;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.widget.ShareDialog;

/**
 * 生成分享内容(标题、描述、封面、落地页)并分享; 第三方登录。
 * 分享平台编号: 0 微博, 1 朋友圈, 2 微信, 3 QQ空间, 4 QQ。
 */
public class ShareContentFactory {

	/** 第三方登录的结果 */
	public interface ShareListener {
		void onLoginFailed();

		void onFinish();

		void onNotInstalled(SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);

		void onAuthFailed(SHARE_MEDIA platform);

		void onAuthError(SHARE_MEDIA platform);

		void onAuthSuccess(String message, SHARE_MEDIA platform);

		void onUserInfo(String uid, String name, String head, String sex);

		void onLoginSuccess(Map<String, String> info);
	}

	/**
	 * Appends the query with ? or &, depending on whether the base already has a query, and joins
	 * values unencoded. For example, link("work", 12, 0) on a base without ? gives
	 * base?type=work&id=12&sub=0.
	 */
	private static String link(String type, Object id, Object sub) {
		String base = ApiUrls.SHARE_URL;
		return base + (base.contains("?") ? "&" : "?") + "type=" + type + "&id=" + id + "&sub=" + sub;
	}

	private static ShareContent content(String title, String description, String url, String thumb) {
		ShareContent c = new ShareContent();
		c.title = title;
		c.description = description;
		c.url = url;
		c.thumb = thumb;
		return c;
	}

	/**
	 * Maps share numbers to platforms; 2 and any number not listed fall back to WEIXIN.
	 */
	private static SHARE_MEDIA platform(int type) {
		switch (type) {
		case 0:
			return SHARE_MEDIA.SINA;
		case 1:
			return SHARE_MEDIA.WEIXIN_CIRCLE;
		case 3:
			return SHARE_MEDIA.QZONE;
		case 4:
			return SHARE_MEDIA.QQ;
		default:
			return SHARE_MEDIA.WEIXIN;
		}
	}

	/** 漫画(某章某页) */
	public static ShareContent create(CartoonBookDetailInfo book, String chapterId, Context context, String page) {
		// The chapter id becomes the sub value under type comic.
		return content(book.getTitle(), book.getDescription(), link("comic", book.getBookid(), chapterId),
				book.getThumb());
	}

	public static ShareContent createBookContent(CartoonBookDetailInfo book, String chapterId, Context context,
			String page) {
		return create(book, chapterId, context, page);
	}

	public static ShareContent create(NovelDetailInfo book, Context context) {
		// A whole book links with sub 0.
		return content(book.getTitle(), book.getDescription(), link("novel", book.getBookid(), 0), book.getThumb());
	}

	public static ShareContent create(NovelDetailInfo book, String text, Context context, int type) {
		return createNovelContent(book, text, context, type);
	}

	/** 小说的评论 */
	public static ShareContent createNovelContent(NovelDetailInfo book, String text, Context context, int type) {
		ShareContent c = create(book, context);
		// Keeps the book's title, url and cover, but replaces the description with the given text.
		c.description = text;
		// Stores the enum name; for example, type 3 gives "QZONE".
		c.platform = platform(type).name();
		return c;
	}

	/** 广场作品; cdn 为图片地址前缀 */
	public static ShareContent create(SquareNewstInfo work, Context context, String cdn) {
		// The thumb is the cdn prefix plus the relative path, so prefix P and thumb a.jpg give
		// Pa.jpg. A null cdn adds no prefix, and a null thumb stays null.
		return content(work.getAuthor(), work.getContent(), link("work", work.getId(), 0),
				work.getThumb() == null ? null : (cdn == null ? "" : cdn) + work.getThumb());
	}

	/** 广场作品(搜索结果) */
	public static ShareContent create(SquareWork work, Context context, String cdn) {
		// Built the same way as the SquareNewstInfo form, but the id comes from getWorksId.
		return content(work.getAuthor(), work.getContent(), link("work", work.getWorksId(), 0),
				work.getThumb() == null ? null : (cdn == null ? "" : cdn) + work.getThumb());
	}

	/** 大神的作品 */
	public static ShareContent create(SquareDSWork work, Context context, String cdn) {
		return content(work.getAuthor(), work.getContent(), link("work", work.getId(), 0),
				work.getThumb() == null ? null : (cdn == null ? "" : cdn) + work.getThumb());
	}

	/** 社区帖子: 作者、正文、首图(没有图时为作者头像) */
	public static ShareContent create(Context context, CardInfo card) {
		// With no pictures the author's head is used; otherwise the first picture's thumb is
		// appended to works_pic_head.
		String thumb = card.getWorks_pic() == null || card.getWorks_pic().isEmpty() ? card.getHead()
				: card.getWorks_pic_head() + card.getWorks_pic().get(0).getThumb();
		return content(card.getAuthor(), card.getContent(), link("card", card.getId(), 0), thumb);
	}

	/** 书的评论: 封面、书名、章节、书号、评论内容 */
	public static ShareContent create(Context context, String thumb, String bookName, String chapterId,
			String bookId, String text, int type) {
		// Under type comment, the book id becomes id and the chapter id becomes sub.
		ShareContent c = content(bookName, text, link("comment", bookId, chapterId), thumb);
		c.platform = platform(type).name();
		return c;
	}

	public static ShareContent createShareContent(Context context, String thumb, String bookName, String chapterId,
			String bookId, String text, int type) {
		return create(context, thumb, bookName, chapterId, bookId, text, type);
	}

	public static ShareContent createCartoonContent(Context context, String thumb, String bookName, String source,
			String bookId, String text, int type) {
		// The source argument fills the chapter slot, so it becomes the sub value.
		return create(context, thumb, bookName, source, bookId, text, type);
	}

	public static ShareContent createCommentContent(Context context, String thumb, String bookName, String chapterId,
			String bookId, String text, int type) {
		return create(context, thumb, bookName, chapterId, bookId, text, type);
	}

	/** 小说的一章: 书号、卷、章、封面、书名、章名 */
	public static ShareContent create(int bookId, int sid, int cid, String thumb, String bookName, String chapterName,
			Context context) {
		// The chapter id cid becomes sub, and the chapter name becomes the description.
		return content(bookName, chapterName, link("novel", bookId, cid), thumb);
	}

	/** 网页 */
	public static ShareContent create(Context context, String description, String url, String thumb, String title) {
		// The url is used as given, with no share parameters added.
		return content(title, description, url, thumb);
	}

	/** 截图: 分享截图所在的页面 */
	public static ShareContent createShareContent(Bitmap shot, int mediaId, String title, int mediaType, String url,
			Activity activity) {
		// The page url serves as both the link and the thumbnail, and the description is empty.
		return content(title, "", url, url);
	}

	/** 用 ShareAction 分享到编号对应的平台 */
	public static void share(ShareAction action, int type, UMShareListener listener, ShareContent content) {
		// Every share goes out as a web link card; the platform comes from the number, not from
		// content.platform.
		UMWeb web = new UMWeb(content.url);
		web.setTitle(content.title);
		web.setThumb(content.thumb);
		web.setDescription(content.description);
		action.setPlatform(platform(type)).withMedia(web).setCallback(listener).share();
	}

	/** 打开分享面板分享一条广场作品 */
	public static void setShareContent(SquareNewstInfo work, Activity activity, String cdn) {
		// Each call builds a new ShareAction and a new dialog for that one work.
		ShareDialog dialog = new ShareDialog(activity, new ShareAction(activity));
		dialog.setUmengContent(create(work, activity, cdn));
		dialog.show();
	}

	public static void init(Activity activity) {
		// Calling get makes sure the Umeng share API instance exists before it is used.
		UMShareAPI.get(activity);
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Must be forwarded from the host activity's onActivityResult so that Umeng can complete
		// the callbacks for shares and logins started there.
		UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
	}

	/** 第三方登录: 本机没有第三方授权服务, 不会登录成功 */
	public static void login(Activity activity, SHARE_MEDIA platform, ShareListener listener) {
		// There are exactly two outcomes, not installed or auth failed, and onFinish follows
		// either one.
		if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
			listener.onNotInstalled(platform);
		} else {
			listener.onAuthFailed(platform);
		}
		listener.onFinish();
	}
}
