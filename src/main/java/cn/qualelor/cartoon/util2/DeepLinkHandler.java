/*
 * Carries a LinkedME deep link into the app in two stages that share the "fromOtherOpen"
 * SharedPreferences file. handleLinkedMeIntent takes the link properties from the hosting
 * Activity's intent. handleLinkProperties copies out their control parameters, and
 * saveOtherOpenPrefs stores them with the flag set. Later, openFromPreferences opens the stored
 * target through BookNavigator and then clears the file. openTarget and dispatchOpen form a
 * separate path that opens a screen from a type code and an id or URL.
 */
package cn.qualelor.cartoon.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.qualelor.cartoon.StartApp;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;

import com.microquation.linkedme.android.util.LinkProperties;

import java.util.HashMap;

public class DeepLinkHandler {

	/**
	 * The preference and intent methods need this; with the no-argument constructor it stays null
	 * and those methods do nothing.
	 */
	private Context context;

	public DeepLinkHandler(Context context) {
		this.context = context;
	}

	public DeepLinkHandler() {

	}

	/**
	 * Routing order: book_type 3 opens a novel chapter and 4 a tiaoman chapter. Otherwise a
	 * nonzero bid with cid 0 opens the book by type and view type. Otherwise a bid with thumb,
	 * author and name opens a book_type 2 target, at the chapter for view_type 2 or in the reader
	 * for view_type 1. Example: book_type 2, view_type 1, bid 10, cid 5 with all names goes to
	 * openChapterReader with the last-chapter flag true only if islastchapter is -1.
	 */
	public void openFromPreferences() {

		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(
					"fromOtherOpen", Context.MODE_PRIVATE);
			boolean isOutOpen = sp.getBoolean("fromOtherOpen", false);
			if (isOutOpen) {
				int book_type = sp.getInt("book_type", 0);
				int view_type = sp.getInt("view_type", 0);
				int bid = sp.getInt("bid", 0);
				String thumb = sp.getString("thumb", "");
				String author = sp.getString("author", "");
				String book_name = sp.getString("book_name", "");
				int cid = sp.getInt("cid", 0);
				int islastchapter = sp.getInt("islastchapter", 0);
				 if (book_type == 3) {
					BookNavigator.openNovelChapter(context, bid);
				} else if (book_type == 4) {
					BookNavigator.openTiaomanChapter(context, bid);
				} else if (bid != 0 && cid == 0) {
					 BookNavigator.openBookByType(context, book_type, view_type, bid);
				} else if (bid != 0 && !TextUtils.isEmpty(thumb)
						&& !TextUtils.isEmpty(author)
						&& !TextUtils.isEmpty(book_name)) {
					// 有cid，跳到具体的书籍
					if (book_type == 2 && view_type == 2)
					{
						BookNavigator.openBookChapter(context,bid,cid,0,book_name,thumb);
					} else if (book_type == 2 && view_type == 1) {
						BookNavigator.openChapterReader(context,bid,cid,0,islastchapter == -1,book_name,thumb,author,false);
					}
				}
				// The file is cleared whenever the flag was set, even if no branch matched, so the
				// same stored link is not opened again on a later call.
				sp.edit().clear().commit();
			}
		}
	}
	public void handleLinkProperties(LinkProperties linkProperties){
		if(linkProperties!=null){
			Logger.log(StartApp.class.getSimpleName(),"6666666666666666666666666");

			Logger.log("LinkedME-Demo", "Channel "
					+ linkProperties.getChannel());
			Logger.log("LinkedME-Demo",
					"control params " + linkProperties.getControlParams());
			Logger.log("LinkedME-Demo", "link(深度链接) "
					+ linkProperties.getLink());
			Logger.log("LinkedME-Demo",
					"是否为新安装 " + linkProperties.isNewInstall());

			// A missing key leaves its value as an empty string, or as 0 for cid and
			// islastchapter. cid and islastchapter are parsed here, so a non-numeric value throws
			// NumberFormatException out of this method.
			HashMap<String, String> m = linkProperties.getControlParams();
			String book_type = "";
			String view_type = "";
			String bid = "";
			String thumb = "";
			String author = "";
			String book_name = "";
			int cid = 0;
			int islastchapter = 0;
			if (m.containsKey("book_type"))
				book_type = m.get("book_type");
			if(m.containsKey("view_type"))
				view_type = m.get("view_type");
			if (m.containsKey("bid"))
				bid = m.get("bid");
			if (m.containsKey("thumb"))
				thumb = m.get("thumb");
			if (m.containsKey("author"))
				author = m.get("author");
			if (m.containsKey("book_name"))
				book_name = m.get("book_name");
			if (m.containsKey("cid"))
				cid = Integer.parseInt(m.get("cid"));
			if (m.containsKey("islastchapter"))
				islastchapter = Integer.parseInt(m.get("islastchapter"));
			// Nothing is saved without a book_type, so a link lacking it leaves any earlier stored
			// target in place.
			if(!TextUtils.isEmpty(book_type)) saveOtherOpenPrefs(book_type,view_type,bid,thumb,author,book_name,cid,islastchapter);
		}
	}
	/**
	 * All puts run before the single commit. If book_type, view_type or bid is not numeric, the
	 * exception skips the commit and nothing is written. Empty strings are stored as 0.
	 */
	public void saveOtherOpenPrefs(String book_type,String view_type,String bid,String thumb,String author,
								   String book_name,int cid,int islastchapter) {

		if (context != null) {
			SharedPreferences.Editor sp = context.getSharedPreferences("fromOtherOpen",
					Context.MODE_PRIVATE).edit();
			try {
				sp.putBoolean("fromOtherOpen", true);
				sp.putInt("book_type", !TextUtils.isEmpty(book_type) ? Integer.parseInt(book_type) : 0);
				sp.putInt("view_type", !TextUtils.isEmpty(view_type) ? Integer.parseInt(view_type) : 0);
				sp.putInt("bid", !TextUtils.isEmpty(bid) ? Integer.parseInt(bid) : 0);
				sp.putString("thumb", thumb);
				sp.putString("author", author);
				sp.putString("book_name", book_name);
				sp.putInt("cid", cid);
				sp.putInt("islastchapter", islastchapter);
				sp.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("sp------1");
		}
	}

	public void openTarget(int tarType, String tarCode, Context context) {
		this.dispatchOpen(true, tarType, tarCode, context);
	}

	/**
	 * Acts only when disableDefaultUI is true, and openTarget always passes true. A null tarCode
	 * becomes "0", so types 1, 4 and 5 open id 0 and throw on non-numeric text. Type 2 sends
	 * bookid as a string, type 4 as an int, and type 3 treats tarCode as a URL.
	 */
	public void dispatchOpen(boolean disableDefaultUI, int tarType,
							 String tarCode, Context context) {
			if (disableDefaultUI) {

				if (tarCode == null) {
					tarCode = "0";
				}

				if (tarType == 1) {
					BookNavigator.openBook(context, Integer.valueOf(tarCode));
				} else if (tarType == 2) {
					Intent intent = new Intent(context,
							NovelNewDetailActivity.class);
					intent.putExtra("bookid", tarCode);
					AppUtils.startActivity(context,
							NovelNewDetailActivity.class, intent);
				} else if (tarType == 3) {
					Intent intent = new Intent(context,
							AdvertiseWebActivity.class);
					intent.putExtra("url", tarCode);
					AppUtils.startActivity(context,
							AdvertiseWebActivity.class, intent);
				} else if (tarType == 4) {
					Intent intent = new Intent(context,
							TiaomanNewDetailActivity.class);
					intent.putExtra("bookid", Integer.valueOf(tarCode));
					AppUtils.startActivity(context,
							TiaomanNewDetailActivity.class, intent);
				} else if (tarType == 5) {
					Intent intent = new Intent(context,
							CardDetailActivity.class);
					intent.putExtra("work_id", Integer.valueOf(tarCode));
					intent.putExtra("show_circle", true);
					AppUtils.startActivity(context,
							CardDetailActivity.class, intent);
				}
			}
	}

	

	/**
	 * The context must be an Activity, because it is cast to read the intent's lmLinkProperties
	 * extra.
	 */
	public void handleLinkedMeIntent() {
		if (context != null && ((Activity) context).getIntent() != null) {
			LinkProperties linkProperties = ((Activity) context).getIntent()
					.getParcelableExtra("lmLinkProperties");
			Logger.log(StartApp.class.getSimpleName(),(linkProperties!=null)+"");
			if (linkProperties != null) {
				handleLinkProperties(linkProperties);
			}
		}
	}

}
