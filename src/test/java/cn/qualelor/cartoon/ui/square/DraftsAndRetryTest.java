/*
 * Drives the draft box and the failed-upload list under Robolectric against the local API server.
 * Each test signs in, builds an activity, and calls idle(ms) so background work and UI updates
 * finish before it asserts. The asserts read views, ApiClient's local lists, or the server's
 * in-memory Store tables. The editor tests mark external storage mounted before the editor is
 * built. writePicture supplies the JPEG files that the editor and the upload read, and
 * newComicSavedAsADraft holds the editor steps shared by the two tests that leave the editor.
 */
package cn.qualelor.cartoon.ui.square;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.server.Store;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Keeping drafts and retrying a failed upload: pages saved to the draft box come back when the
 * draft is opened; a work whose upload failed is listed and, uploaded again, shows in the square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DraftsAndRetryTest {

    /**
     * Writes a 200 by 300 JPEG of one solid colour at quality 90, overwriting the file, so every
     * picture the tests hand over is a decodable image rather than empty bytes.
     */
    private static void writePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0xee, 0x88, 0x44));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void savedDraftOpensWithItsPages() throws Exception {
        signIn("reader01", "reader123");
        // Storage is marked mounted before the editor is built, so the editor already sees that
        // state when it starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApiClient api = AppContext.getInstance().getApiClient();
        Intent blank = new Intent(RuntimeEnvironment.application, EditorMainActivity.class).putExtra("type", 3);
        EditorMainActivity editor = Robolectric.buildActivity(EditorMainActivity.class, blank).setup().get();
        idle(1500);
        // Tapping add-paint starts an activity for a result; the test answers that same request
        // with a file URI of the temp JPEG, as if the user had picked it.
        editor.findViewById(R.id.iv_add_paint).performClick();
        File picture = File.createTempFile("own", ".jpg");
        writePicture(picture);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(1000);
        // The blank editor's page plus the added picture makes two pages, and the counter stands
        // on the second: 2/2.
        assertEquals("2/2", ((TextView) editor.findViewById(R.id.tv_editor_count)).getText().toString());

        editor.findViewById(R.id.editor_save).performClick();
        idle(3000);
        // Exactly one draft exists after the save, and its entry is handed back to the editor as
        // saveKey to reopen it.
        List<String> drafts = api.getDraftList();
        assertEquals(1, drafts.size());

        Intent open = new Intent(RuntimeEnvironment.application, EditorMainActivity.class).putExtra("type", 1)
                .putExtra("saveKey", drafts.get(0));
        EditorMainActivity reopened = Robolectric.buildActivity(EditorMainActivity.class, open).setup().get();
        idle(2500);
        // Reopened from the draft, the editor has both pages back and stands on the first, so it
        // shows 1/2 rather than 2/2.
        assertEquals("1/2", ((TextView) reopened.findViewById(R.id.tv_editor_count)).getText().toString());
    }

    @Test
    public void failedUploadIsListedAndUploadedAgain() throws Exception {
        signIn("reader01", "reader123");
        // Two JPEGs go into the work's publish folder, yet the server is later expected to hold
        // one picture for the work, so the retry does not send every file in the folder as a page.
        File dir = new File(EditorFileUtils.getPublishDir("retry"));
        dir.mkdirs();
        writePicture(new File(dir, "p0retry.jpg"));
        writePicture(new File(dir, "p0_0.jpg"));
        // The work is stored only locally through saveWork, with status 2 and user 1001, the user
        // the failed list is read for.
        SquareNewstInfo failed = new SquareNewstInfo();
        failed.setUserid(1001);
        failed.setPath(dir.getAbsolutePath());
        failed.setContent("再试一次");
        failed.setThemeId("3");
        failed.setStatus(2);
        failed.setTime(System.currentTimeMillis() / 1000);
        AppContext.getInstance().getApiClient().saveWork(failed);

        UploadFailedActivity list = Robolectric.buildActivity(UploadFailedActivity.class).setup().get();
        idle(1500);
        ListView works = (ListView) list.findViewById(R.id.lv_upload_failed);
        assertEquals(1, works.getAdapter().getCount());
        // getView builds a fresh row for position 0 without laying out the list, and its upload
        // button is clicked directly; the long idle leaves time for the upload and the publish
        // call.
        works.getAdapter().getView(0, null, works).findViewById(R.id.square_newst_item_upload).performClick();
        idle(5000);

        // Every server work with this content is counted; there must be exactly one, with status 0
        // and one picture, so the retry neither duplicates the work nor leaves its status
        // unchanged.
        int shown = 0;
        for (JsonElement e : ApiServer.store().table("works")) {
            if ("再试一次".equals(Store.str(e.getAsJsonObject(), "content"))) {
                assertEquals(0, Store.num(e.getAsJsonObject(), "status"));
                assertEquals(1, e.getAsJsonObject().getAsJsonArray("pics").size());
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    @Test
    public void twoFailedUploadsDeletedOneAfterTheOtherAreBothGone() throws Exception {
        signIn("reader01", "reader123");
        // Two failed works for the same user, each with one picture, are seeded before the list is
        // opened, so the list starts with two rows.
        for (String name : new String[] {"gone1", "gone2"}) {
            File dir = new File(EditorFileUtils.getPublishDir(name));
            dir.mkdirs();
            writePicture(new File(dir, "p0_0.jpg"));
            SquareNewstInfo failed = new SquareNewstInfo();
            failed.setUserid(1001);
            failed.setPath(dir.getAbsolutePath());
            failed.setContent(name);
            failed.setStatus(2);
            failed.setTime(System.currentTimeMillis() / 1000);
            AppContext.getInstance().getApiClient().saveWork(failed);
        }

        UploadFailedActivity list = Robolectric.buildActivity(UploadFailedActivity.class).setup().get();
        idle(1500);
        ListView works = (ListView) list.findViewById(R.id.lv_upload_failed);
        assertEquals(2, works.getAdapter().getCount());
        // the second row is deleted before the first delete has finished
        for (int row = 0; row < 2; row++) {
            // Each pass rebuilds the row by index and confirms the dialog shown most recently,
            // which is the one its own delete tap just opened.
            works.getAdapter().getView(row, null, works).findViewById(R.id.square_newst_item_deleteimg_local).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        }
        idle(1500);
        // Both the list and the user's local works must end empty; a delete that hit the wrong
        // entry or the same entry twice would leave one work behind.
        assertEquals(0, works.getAdapter().getCount());
        assertEquals(0, AppContext.getInstance().getApiClient().getLocalWorks(1001).size());
    }

    /** Signs reader01 in, opens a blank editor, adds a picture of his own and saves the draft. */
    private static EditorMainActivity newComicSavedAsADraft() throws Exception {
        signIn("reader01", "reader123");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent blank = new Intent(RuntimeEnvironment.application, EditorMainActivity.class).putExtra("type", 3);
        EditorMainActivity editor = Robolectric.buildActivity(EditorMainActivity.class, blank).setup().get();
        idle(1500);
        editor.findViewById(R.id.iv_add_paint).performClick();
        File picture = File.createTempFile("own", ".jpg");
        writePicture(picture);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(1000);
        editor.findViewById(R.id.editor_save).performClick();
        idle(3000);
        // The editor is returned still open after the save, so the callers decide how to leave it.
        return editor;
    }

    @Test
    public void aNewComicSavedAsADraftIsKeptWhenTheEditorIsLeft() throws Exception {
        EditorMainActivity editor = newComicSavedAsADraft();

        // After a save with no later change, leaving needs no dialog: the activity finishes and
        // the saved draft is still the only one.
        editor.onBackPressed();
        idle(500);
        assertTrue(editor.isFinishing());
        assertEquals(1, AppContext.getInstance().getApiClient().getDraftList().size());
    }

    @Test
    public void aDraftThatCannotBeWrittenOnLeavingIsNotReportedSavedAndTheEditorStaysOpen() throws Exception {
        EditorMainActivity editor = newComicSavedAsADraft();

        // the second page's picture can no longer be written, then a line of text is added
        File layer = new File(AppContext.getInstance().getApiClient().getDraftList().get(0), "1_0.d");
        // Replacing the file 1_0.d in the draft folder with a directory of the same name makes any
        // later write to that path fail; the assert checks that both steps happened.
        assertTrue(layer.delete() && layer.mkdir());
        // The added text line is an unsaved change, so the back press below opens a confirm
        // dialog.
        editor.findViewById(R.id.btn_add_textview).performClick();
        ((EditText) editor.findViewById(R.id.danma_edit)).setText("别丢了我");
        editor.findViewById(R.id.confirm_btn).performClick();
        idle(500);

        // leaving, the user chooses to save
        editor.onBackPressed();
        // Confirming chooses to save; the failed write must end in the error toast with the editor
        // still open, so the edits are not lost with a finished activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_txt).performClick();
        idle(3000);
        assertEquals("保存数据出错,请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}
