/*
 * Drives the novel home, a rank board, the detail page, the text reader, chapter download and
 * search in Robolectric against the in-process ApiServer. Each test builds its activities directly
 * and idles so server replies and file downloads can finish, then reads views, the reader's
 * SharedPreferences and files under AppConstants' cache and download folders. A started screen is
 * read from the shadow's next started intent and opened by the test itself. readFromTheDetail
 * produces the reader's intent the same way the detail's read button does. Several tests change
 * the store or the cache folder first to reach an edge case.
 */
package cn.qualelor.cartoon.ui.novel;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.TestSupport;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcRead.ReadPageAdapter;
import cn.qualelor.cartoon.qcbean.PageBean;
import cn.qualelor.cartoon.qcdownload.QcDownloadActivity;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.widget.FlowLayout;

import com.google.gson.JsonArray;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Novel jobs against the local API server: the novel home's sections, a rank board, from a
 * novel's detail into the text reader (the chapter package is downloaded and paginated, the font
 * can grow), downloading chapters for offline reading, and searching by a hot word or for words
 * no novel has.
 */
@RunWith(RobolectricTestRunner.class)
public class NovelReadTest {

    /** Runs the main looper in step with the clock, so replies and downloads can arrive. */

    private static String text(View root, int id) {
        // Reads a TextView's text by id. A missing id or a view that is not a TextView throws,
        // which fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheHotSectionAndOpensANovel() throws Exception {
        // The controller is kept so the screen can be destroyed at the end and the detached grid
        // checked.
        org.robolectric.android.controller.ActivityController<NovelHomePagerActivity> c =
                Robolectric.buildActivity(NovelHomePagerActivity.class).setup();
        NovelHomePagerActivity home = c.get();
        idle(3000);
        assertEquals("热门推荐", text(home.getWindow().getDecorView(), R.id.edTitleName));
        GridView hot = (GridView) home.findViewById(R.id.edGridView);
        assertTrue(hot.getAdapter().getCount() > 0);
        // the most read novel heads the hot section; a tap opens its detail
        hot.performItemClick(null, 0, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(NovelNewDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail receives the novel id as a String extra, here "8".
        assertEquals("8", detail.getStringExtra("bookid"));
        // closed, the screen's views are detached: the banner's timer, which outlives it, steps no shown gallery
        c.pause().stop().destroy();
        // After destroy the grid must no longer be attached to a window.
        assertTrue(!hot.isAttachedToWindow());
    }

    @Test
    public void homeShowsItsHotNovelsAgainAfterItsViewIsRebuilt() throws Exception {
        org.robolectric.android.controller.ActivityController<NovelHomePagerActivity> c =
                Robolectric.buildActivity(NovelHomePagerActivity.class).setup();
        NovelHomePagerActivity home = c.get();
        idle(3000);
        // The home fragment is looked up by the tag it was added under; a null here would make the
        // transactions below fail.
        android.support.v4.app.Fragment page = home.getSupportFragmentManager().findFragmentByTag("NovelHomeFragment");
        // detaching and attaching the kept fragment rebuilds its view
        home.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        idle(3000);
        // The rebuilt grid must have item views again, not only an adapter.
        assertTrue(((ViewGroup) page.getView().findViewById(R.id.edGridView)).getChildCount() > 0);
        c.pause().stop().destroy();
    }

    @Test
    public void aRankBoardListsOnlyItsNovelsByTheWeeksReaders() throws Exception {
        // The board id is passed as an int extra.
        Intent open = new Intent().putExtra("id", 2);
        org.robolectric.android.controller.ActivityController<NovelRankDetailActivity> c =
                Robolectric.buildActivity(NovelRankDetailActivity.class, open).setup();
        // Window focus is delivered explicitly before idling, so the screen behaves as it does
        // once it is shown.
        c.windowFocusChanged(true);
        idle(3000);
        NovelRankDetailActivity rank = c.get();
        assertEquals("宅文榜", text(rank.getWindow().getDecorView(), R.id.title_txt));
        // the week tab is loaded (the pager holds the lists of its neighbours too, still empty)
        ListView week = null;
        // Every ListView under the pager is collected, and the one with more adapter rows than
        // headers plus footers is taken as the loaded week tab. If several have data, the last one
        // wins.
        for (ListView l : lists(rank.findViewById(R.id.pager_novel_rank), new java.util.ArrayList<ListView>())) {
            if (l.getAdapter().getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount()) {
                week = l;
            }
        }
        // Data rows are counted without headers and footers: two novels belong to this board.
        assertEquals(2, week.getAdapter().getCount() - week.getHeaderViewsCount() - week.getFooterViewsCount());
        // The first data item sits right after the headers, and the week's most-read novel must
        // come first.
        assertEquals("第七号宿舍", ((cn.qualelor.cartoon.qcbean.NovelDetailInfo) week.getItemAtPosition(week.getHeaderViewsCount())).getTitle());
    }

    /**
     * Walks the view tree depth first and adds each ListView it meets to found, without looking
     * inside a ListView. It returns the same list it was given.
     */
    private static List<ListView> lists(View v, List<ListView> found) {
        if (v instanceof ListView) {
            found.add((ListView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                lists(((android.view.ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void detailOpensTheReaderWhichPaginatesTheChapterAndGrowsTheFont() throws Exception {
        Intent open = new Intent().putExtra("bookid", "4");
        // The detail takes bookid as the String "4"; the reader's intent is taken from its read
        // button.
        NovelNewDetailActivity detail = Robolectric.buildActivity(NovelNewDetailActivity.class, open).setup().get();
        idle(3000);
        assertEquals("长安雨夜", text(detail.getWindow().getDecorView(), R.id.cartoon_name_tv));

        detail.findViewById(R.id.read_btn).performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The reader is opened with the exact intent the detail started, then given four seconds
        // to download, unpack and paginate the chapter.
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, read).setup().get();
        idle(4000);

        // the first chapter was downloaded, unpacked and paginated; its title heads the first page
        assertTrue(new File(AppConstants.BOOK_CACHE_DIR + "4/401/content.json").isFile());
        // At least one page must exist, and the loading overlay must be gone once pagination ends.
        ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() >= 1);
        assertEquals(View.GONE, reader.findViewById(R.id.rl_loading).getVisibility());
        @SuppressWarnings("unchecked")
        List<PageBean> pages = (List<PageBean>) ((ReadPageAdapter) pager.getAdapter()).pages;
        assertEquals("第一章 雨", pages.get(0).getTitle());
        assertTrue(pages.get(0).getLines().get(0).contains("长安的雨下了三天"));
        // the first-read guide over the page is a shape, not one colour like a blank page
        ViewGroup root = (ViewGroup) reader.findViewById(R.id.rl_parentview);
        // The guide is taken to be the image view added last to the reader's root, and its bitmap
        // is read.
        Bitmap guide = ((BitmapDrawable) ((ImageView) root.getChildAt(root.getChildCount() - 1)).getDrawable()).getBitmap();
        // A corner pixel that differs from the centre pixel shows the image is not a single flat
        // colour.
        assertTrue(guide.getPixel(0, 0) != guide.getPixel(guide.getWidth() / 2, guide.getHeight() / 2));

        // a harmless mistake: asking for the chapter before the first one
        reader.findViewById(R.id.tv_prechapter).performClick();
        // On the first chapter, the previous-chapter button only shows a toast.
        assertEquals("已经是第一章", ShadowToast.getTextOfLatestToast());

        // a bigger font (two steps up) paginates again
        SharedPreferences prefs = reader.getSharedPreferences("ReadParams", Context.MODE_PRIVATE);
        // The font size is read from the reader's ReadParams preferences; 18 is the fallback when
        // nothing is stored yet.
        int size = prefs.getInt("fontSize", 18);
        // Each tap is followed by an idle so its repagination finishes before the next tap.
        reader.findViewById(R.id.btn_textbig).performClick();
        idle(1500);
        reader.findViewById(R.id.btn_textbig).performClick();
        idle(1500);
        // Each step adds 2, so two taps give size + 4; from the default 18 that is 22.
        assertEquals(size + 4, prefs.getInt("fontSize", 0));
        // The same pages list object read before is checked again after repagination, and it must
        // still start with the first chapter's text.
        assertEquals("第一章 雨", pages.get(0).getChapterName());
        assertTrue(pages.get(0).getLines().get(0).contains("长安的雨下了三天"));
    }

    /** The reader's intent, as novel 4's detail page starts it from its read button. */
    private static Intent readFromTheDetail() throws InterruptedException {
        // The detail activity is left open; only its started intent is returned, or null if the
        // read button started nothing.
        NovelNewDetailActivity detail = Robolectric.buildActivity(NovelNewDetailActivity.class,
                new Intent().putExtra("bookid", "4")).setup().get();
        idle(3000);
        detail.findViewById(R.id.read_btn).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void aChapterNoLongerInTheListOpensTheFirstOne() throws Exception {
        Intent read = readFromTheDetail();
        // a chapter whose id the list does not hold
        read.putExtra("chapterinfo", new cn.qualelor.cartoon.qcbean.ChapterInfo());
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, read).setup().get();
        idle(4000);
        @SuppressWarnings("unchecked")
        List<PageBean> pages = (List<PageBean>) ((ReadPageAdapter) ((ViewPager) reader.findViewById(R.id.viewpager)).getAdapter()).pages;
        // The reader falls back to the first chapter instead of failing.
        assertEquals("第一章 雨", pages.get(0).getTitle());
    }

    @Test
    public void shareTappedWhileTheChapterLoadsOpensTheShareDialog() throws Exception {
        // No idle runs after setup, so the chapter is still loading when the menu and share taps
        // arrive.
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, readFromTheDetail()).setup().get();
        // the menu over the loading page, then 分享, before any page has come
        reader.findViewById(R.id.rl_loading).performClick();
        reader.findViewById(R.id.ibtn_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCachedChapterOfOnlyItsTitleOpensAnEmptyPage() throws Exception {
        // The chapter file is written into the cache folder before the reader opens, so the reader
        // reads it from there.
        File cached = new File(AppConstants.BOOK_CACHE_DIR + "4/401/content.json");
        cached.getParentFile().mkdirs();
        // The cached content has a single entry of type 2 with the chapter title and no body
        // lines.
        java.nio.file.Files.write(cached.toPath(), "[{\"type\":2,\"value\":\"第一章 雨\"}]".getBytes("UTF-8"));
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, readFromTheDetail()).setup().get();
        idle(3000);
        // The loading overlay must still close even though the chapter has no text to paginate.
        assertEquals(View.GONE, reader.findViewById(R.id.rl_loading).getVisibility());
    }

    @Test
    public void aNovelWithNoChaptersYetOpensNoReader() throws Exception {
        // Gson's JsonObject.add replaces any existing member, so novel 9's chapters become an
        // empty array before its detail loads.
        ApiServer.store().find("novels", "bookid", 9).add("chapters", new JsonArray());
        ActivityController<NovelNewDetailActivity> c = Robolectric.buildActivity(NovelNewDetailActivity.class,
                new Intent().putExtra("bookid", "9")).setup();
        idle(3000);
        // back from another screen, then 开始阅读
        c.pause().resume();
        idle(500);
        NovelNewDetailActivity detail = c.get();
        assertEquals("夏日终章", text(detail.getWindow().getDecorView(), R.id.cartoon_name_tv));
        detail.findViewById(R.id.read_btn).performClick();
        // With no chapters, the read button starts no activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void downloadWantsAChoiceThenSavesTheChosenChapters() throws Exception {
        // the detail's 下载 asks for a login first
        TestSupport.signIn("reader01", "reader123");
        // The download screen receives the book id as the String "4" together with the title.
        Intent open = new Intent().putExtra("id", "4").putExtra("name", "长安雨夜");
        QcDownloadActivity download = Robolectric.buildActivity(QcDownloadActivity.class, open).setup().get();
        idle(3000);
        // Nothing is downloaded yet: 0 of the book's 3 chapters.
        assertEquals("已下载 0/3 章", text(download.getWindow().getDecorView(), R.id.tv_download_state));

        download.findViewById(R.id.tv_download).performClick();
        // Download with nothing selected only shows a toast asking for a choice.
        assertEquals("请选择要下载的章节", ShadowToast.getTextOfLatestToast());

        download.findViewById(R.id.tv_select_all).performClick();
        download.findViewById(R.id.tv_download).performClick();
        idle(4000);
        // After selecting all chapters and downloading, the state reads 3 of 3. The last chapter's
        // folder holds its content file and its image.
        assertEquals("已下载 3/3 章", text(download.getWindow().getDecorView(), R.id.tv_download_state));
        assertTrue(new File(AppConstants.BOOK_DOWNLOAD_DIR + "4/403/content.json").isFile());
        assertTrue(new File(AppConstants.BOOK_DOWNLOAD_DIR + "4/403/1.jpg").isFile());

        // the reader reads the downloaded chapter from the download folder, not fetched again into the cache
        FileUtils.deleteDir(new File(AppConstants.BOOK_CACHE_DIR + "4"));
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, readFromTheDetail()).setup().get();
        idle(3000);
        @SuppressWarnings("unchecked")
        List<PageBean> pages = (List<PageBean>) ((ReadPageAdapter) ((ViewPager) reader.findViewById(R.id.viewpager)).getAdapter()).pages;
        assertTrue(pages.get(0).getLines().get(0).contains("长安的雨下了三天"));
        // The reader shows the first chapter, yet its cache folder was not recreated, so the text
        // came from the download folder.
        assertTrue(!new File(AppConstants.BOOK_CACHE_DIR + "4/401").exists());
    }

    @Test
    public void searchFindsAHotWordAndSaysWhenNothingMatches() throws Exception {
        NovelSearchContentActivity search = Robolectric.buildActivity(NovelSearchContentActivity.class).setup().get();
        idle(3000);
        FlowLayout hot = (FlowLayout) search.findViewById(R.id.hotkey_flowlayout);
        // The hot words are the flow layout's children, and four are expected.
        assertEquals(4, hot.getChildCount());
        hot.getChildAt(0).performClick();
        Intent result = shadowOf(search).getNextStartedActivity();
        // Tapping the first hot word starts the result screen with that word as the text extra.
        assertEquals("长安雨夜", result.getStringExtra("text"));
        // typing suggests novel titles, from the novel endpoint (雨巷邮差 is a strip)
        search.findViewById(R.id.search_edit).requestFocus();
        ((TextView) search.findViewById(R.id.search_edit)).setText("雨");
        // Focus comes first and the text change next; the idle lets the suggestion request answer.
        idle(1500);
        ListView suggestions = (ListView) search.findViewById(R.id.search_list);
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("长安雨夜", suggestions.getAdapter().getItem(0));

        // The hot word's intent is reused to open the result list, which must find one novel.
        NovelSearchResultActivity found = Robolectric.buildActivity(NovelSearchResultActivity.class, result).setup().get();
        idle(2000);
        ListView list = (ListView) found.findViewById(R.id.book_list);
        assertEquals(1, list.getAdapter().getCount());

        // a harmless mistake: words that match no novel
        Intent none = new Intent().putExtra("type", SearchBar.MODE_DEFAULT).putExtra("text", "不存在的书");
        NovelSearchResultActivity empty = Robolectric.buildActivity(NovelSearchResultActivity.class, none).setup().get();
        idle(2000);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.nosearch_result_layout).getVisibility());
        // The empty result message quotes the searched words.
        assertEquals("没有找到跟“不存在的书”相关的内容", text(empty.getWindow().getDecorView(), R.id.nosearch_result_txt));
    }
}
