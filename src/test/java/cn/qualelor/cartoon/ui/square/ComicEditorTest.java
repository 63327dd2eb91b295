/*
 * Drives the comic editor under Robolectric with native graphics, so bitmaps are really encoded
 * and pages really drawn, on a fixed 360x640dp xhdpi screen. A helper writes a one-colour PNG to a
 * temp file, which the tests feed in as the user's picture through the picker result or a paths
 * extra. The tests then press the editor's buttons and check the page counter, the intent to the
 * publish screen, and the work row that the API server's store holds after publishing. Other tests
 * check that pages the pager never showed are still written, that material hints appear for a
 * typed word, and that pages are drawn only on the main thread when saving and publishing.
 */
package cn.qualelor.cartoon.ui.square;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.editor.EditorTextView;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;
import cn.qualelor.cartoon.ui.login.LoginHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Making a comic: reader01 opens the page editor from the template list, adds a picture of his own
 * as a page, writes a line of text on it, finishes, picks a theme and publishes; the work is
 * uploaded page by page to the local API server and shows in the square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComicEditorTest {

    /**
     * Encodes a 300x400 ARGB bitmap filled with a single colour. PNG is lossless, so the quality
     * of 100 has no effect. Each call makes a new temp file, so four calls give four distinct
     * paths.
     */
    private static File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x66, 0xaa, 0xee));
        File file = File.createTempFile("page", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void drawnPageWithTextIsPublishedUnderATheme() throws Exception {
        // Signs in with area code 86; the idle lets the login reply arrive before the signed-in
        // state is checked.
        new LoginHelper().loginWithArea(RuntimeEnvironment.application, "reader01", "reader123", "86", false);
        idle(2000);
        AppContext app = AppContext.getInstance();
        assertTrue(app.isUserLogged());
        // A number is set only when the account has none, so an existing number is kept.
        if (!app.hasMobile()) {
            app.setMobile("13800000001");
        }

        // template list -> editor with the blank page
        TemplateListActivity templates = Robolectric.buildActivity(TemplateListActivity.class).setup().get();
        GridView grid = (GridView) templates.findViewById(R.id.template_grid);
        grid.performItemClick(null, 0, 0);
        Intent toEditor = shadowOf(templates).getNextStartedActivity();
        assertEquals(EditorMainActivity.class.getName(), toEditor.getComponent().getClassName());
        EditorMainActivity editor = Robolectric.buildActivity(EditorMainActivity.class, toEditor).setup().get();
        idle(1500);

        // an own picture as a second page
        editor.findViewById(R.id.iv_add_paint).performClick();
        // receiveResult matches the picker intent to its request code and delivers RESULT_OK with
        // the file's Uri to onActivityResult, as if the user had chosen a picture.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        idle(1500);
        ViewGroup pager = (ViewGroup) editor.findViewById(R.id.vp_editor_images);
        // The blank template page plus the picked picture makes two pages, and the counter reads
        // current/total with the new page showing.
        assertEquals("2/2", ((android.widget.TextView) editor.findViewById(R.id.tv_editor_count)).getText().toString());

        // a line of text on it
        editor.findViewById(R.id.btn_add_textview).performClick();
        ((EditText) editor.findViewById(R.id.danma_edit)).setText("今天也要加油");
        editor.findViewById(R.id.confirm_btn).performClick();
        idle(500);
        // Checks every page the pager holds; the |= keeps a hit found on an earlier page.
        boolean hasText = false;
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                hasText |= page.getChildAt(i) instanceof EditorTextView;
            }
        }
        assertTrue(hasText);

        // finish: the pages are rendered and the publish screen opens, once for a double tap
        shadowOf(editor).clearNextStartedActivities();
        editor.findViewById(R.id.tv_editor_main_complete).performClick();
        editor.findViewById(R.id.tv_editor_main_complete).performClick();
        idle(3000);
        Intent toComplete = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditorCompleteActivity.class.getName(), toComplete.getComponent().getClassName());
        // After one intent was popped, null shows that the second tap started nothing more.
        assertNull(shadowOf(editor).getNextStartedActivity());
        EditorCompleteActivity complete = Robolectric.buildActivity(EditorCompleteActivity.class, toComplete).setup().get();
        assertEquals("共2张", ((android.widget.TextView) complete.findViewById(R.id.tv_editor_complete_count)).getText().toString());

        // publishing without a theme is refused
        ((EditText) complete.findViewById(R.id.et_editor_complete)).setText("我的第一部同人");
        complete.findViewById(R.id.tv_editor_complete_publish).performClick();
        assertEquals("请选择一个主题", ShadowToast.getTextOfLatestToast());

        // pick the theme "星海同人" and publish
        complete.onNewIntent(new Intent().putExtra("themeId", "1").putExtra("themeName", "星海同人")
                .putExtra("themeImage", ""));
        Thread.sleep(1100);
        complete.findViewById(R.id.tv_editor_complete_publish).performClick();
        // The long idle covers uploading the pages one by one and saving the work.
        idle(6000);

        JsonObject work = null;
        // Scans the works table for the typed content; if several rows match, the last one wins.
        // Expected: user id 1001 for reader01, theme_id 1 from the "1" extra, status 0, and two
        // pics for the two pages.
        for (JsonElement e : ApiServer.store().table("works")) {
            if ("我的第一部同人".equals(Store.str(e.getAsJsonObject(), "content"))) {
                work = e.getAsJsonObject();
            }
        }
        assertNotNull(work);
        assertEquals(1001, Store.num(work, "userid"));
        assertEquals(1, Store.num(work, "theme_id"));
        assertEquals(0, Store.num(work, "status"));
        assertEquals(2, work.getAsJsonArray("pics").size());
    }

    @Test
    public void pagesThePagerNeverShowedArePublishedToo() throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            paths.add(picture().getAbsolutePath());
        }
        // The paths extra opens the editor straight on four pages, with no sign-in and no
        // template.
        Intent open = new Intent(RuntimeEnvironment.application, EditorMainActivity.class).putStringArrayListExtra("paths", paths);
        EditorMainActivity editor = Robolectric.buildActivity(EditorMainActivity.class, open).setup().get();
        idle(1500);
        // Only the first of four pages is showing, yet the check below expects files for all four.
        assertEquals("1/4", ((android.widget.TextView) editor.findViewById(R.id.tv_editor_count)).getText().toString());

        // the worker thread has each page rendered on the main thread, so the main looper runs while it publishes
        editor.findViewById(R.id.tv_editor_main_complete).performClick();
        idle(4000);
        Intent toComplete = shadowOf(editor).getNextStartedActivity();
        // publishPath names the folder the pages were written to, and listing its images must give
        // 4.
        assertEquals(4, EditorFileUtils.listImagePaths(toComplete.getStringExtra("publishPath")).size());
    }

    @Test
    public void aTypedChineseWordGetsMaterialHints() throws Exception {
        ColleaguesMaterialActivity materials = Robolectric.buildActivity(ColleaguesMaterialActivity.class).setup().get();
        // The search button brings up the search field; the idle after typing lets the hint lookup
        // finish.
        materials.findViewById(R.id.colleagues_material_search_btn).performClick();
        ((EditText) materials.findViewById(R.id.colleagues_material_search_edit)).setText("猫");
        idle(1500);
        ListView hints = (ListView) materials.findViewById(R.id.colleagues_material_search_hint_list);
        assertEquals(1, hints.getAdapter().getCount());
        hints.performItemClick(null, 0, 0);
        // Tapping the single hint starts a search that carries its text in searchContent.
        assertEquals("猫咪侦探社", shadowOf(materials).getNextStartedActivity().getStringExtra("searchContent"));
    }

    @Test
    public void pagesAreDrawnOnTheMainThreadForPublishAndDraft() throws Exception {
        signIn("reader01", "reader123");
        // Marks external storage as mounted for the save and the publish below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picture().getAbsolutePath());
        Intent open = new Intent(RuntimeEnvironment.application, EditorMainActivity.class).putStringArrayListExtra("paths", paths);
        EditorMainActivity editor = Robolectric.buildActivity(EditorMainActivity.class, open).setup().get();
        final Set<Thread> drawers = new HashSet<Thread>();
        ViewGroup page = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.vp_editor_images)).getChildAt(0);
        // A full-size view is added to the first page, and its onDraw records the thread it runs
        // on; the set keeps each thread only once.
        page.addView(new View(editor) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawers.add(Thread.currentThread());
            }
        }, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle(1500);

        editor.findViewById(R.id.editor_save).performClick();
        idle(3000);
        // The save must finish with its toast before publishing starts.
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.tv_editor_main_complete).performClick();
        idle(3000);
        assertNotNull(shadowOf(editor).getNextStartedActivity());
        // Equality with a one-element set fails both when a worker thread drew and when nothing
        // was drawn at all.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), drawers);
    }
}
