/*
 * Exercises the draft box screen with real files on Robolectric's emulated external storage. Each
 * test writes a draft folder holding one JPEG page, registers it through the app's ApiClient, then
 * opens DraftBoxActivity and inspects its GridView. The first test follows one draft from listing,
 * to opening in the editor, to deletion through the confirm dialog, checking the grid, the stored
 * list and the folder. The second shows that select-all counts only drafts whose folder exists.
 */
package cn.qualelor.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.ui.square.EditorMainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The draft box: a saved draft is listed and opens in the editor; selected drafts are deleted
 * after confirmation, with their files.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftBoxTest {

    @Test
    public void draftIsListedOpensInTheEditorAndIsDeleted() throws Exception {
        // The draft directory lives on external storage, so the shadowed state is set to mounted
        // before any file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = EditorFileUtils.getDraftDir("100");
        new File(dir).mkdirs();
        // One 60x90 JPEG named p0_0.jpg gives the folder a page, so the draft has content to be
        // listed.
        FileOutputStream out = new FileOutputStream(new File(dir, "p0_0.jpg"));
        Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        AppContext.getInstance().getApiClient().saveDraft(dir, null, null);

        ActivityController<DraftBoxActivity> c = Robolectric.buildActivity(DraftBoxActivity.class).setup();
        DraftBoxActivity box = c.get();
        GridView grid = (GridView) box.findViewById(R.id.draft_box_grid);
        assertEquals(1, grid.getAdapter().getCount());

        // With the delete checkbox still off, a tap opens the draft, and the editor gets the draft
        // folder path as its saveKey extra.
        grid.performItemClick(null, 0, 0);
        Intent edit = shadowOf(box).getNextStartedActivity();
        assertEquals(EditorMainActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(dir, edit.getStringExtra("saveKey"));

        ((CheckBox) box.findViewById(R.id.draft_del_checkbox)).setChecked(true);
        // Once the delete checkbox is on, the same tap selects the draft instead of opening it, so
        // the delete button's label shows a count of one.
        grid.performItemClick(null, 0, 0);
        Button delete = (Button) box.findViewById(R.id.draft_delbtn);
        assertEquals("删除(1)", delete.getText().toString());
        delete.performClick();
        // Deletion waits for the dialog's confirm button; the main looper is then idled so that
        // work posted after confirming runs before the checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deletion is checked in three places: the grid adapter, the ApiClient's draft list
        // and the folder on disk.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, AppContext.getInstance().getApiClient().getDraftList().size());
        assertFalse(new File(dir).exists());
        // The controller is driven through pause, stop and destroy so the activity does not
        // outlive the test.
        c.pause().stop().destroy();
    }

    @Test
    public void selectAllCountsOnlyTheListedDrafts() throws Exception {
        // a draft whose folder is gone stays in the draft list but not in the grid
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = EditorFileUtils.getDraftDir("200");
        new File(dir).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "p0_0.jpg"));
        Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        AppContext.getInstance().getApiClient().saveDraft(dir, null, null);
        // Draft 201 is registered, but its directory is never created.
        AppContext.getInstance().getApiClient().saveDraft(EditorFileUtils.getDraftDir("201"), null, null);

        ActivityController<DraftBoxActivity> c = Robolectric.buildActivity(DraftBoxActivity.class).setup();
        DraftBoxActivity box = c.get();
        assertEquals(1, ((GridView) box.findViewById(R.id.draft_box_grid)).getAdapter().getCount());
        ((CheckBox) box.findViewById(R.id.draft_del_checkbox)).setChecked(true);
        ((CheckBox) box.findViewById(R.id.draft_allsel)).setChecked(true);
        // Select-all yields a count of one, matching the single grid item, even though the draft
        // list holds two entries.
        assertEquals("删除(1)", ((Button) box.findViewById(R.id.draft_delbtn)).getText().toString());
        c.pause().stop().destroy();
    }
}
