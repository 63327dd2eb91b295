/*
 * Robolectric tests of the mine tab in MainActivity and the screens it opens, checked through view
 * texts, the latest toast, started intents and rows in ApiServer.store(). The avatar tests call
 * onActivityResult on FragmentMineNew or on an AvatarPicker directly with the request codes and
 * data a camera, an album or a crop would return. MediaScanner is registered under
 * MediaStore.AUTHORITY so that media store calls made while the camera is started get an answer.
 */
package cn.qualelor.cartoon.ui.mine;

import static cn.qualelor.cartoon.TestSupport.idle;
import static cn.qualelor.cartoon.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.server.ApiServer;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.util.AvatarPicker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The mine tab and the screens it opens against the local API server, as reader01 (1001, follows
 * author01, 120 coins): the profile summary and the daily sign-in, and a problem reported through
 * help and feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    /**
     * Reads the text of the view with this id as a String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mineTabShowsMySummaryAndSignsInOncePerDay() throws Exception {
        signIn("reader01", "reader123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        // Switches MainActivity to the mine tab before its views are read.
        main.findViewById(R.id.tab_mine_Layout).performClick();
        idle(2500);
        assertEquals("小读者", text(main, R.id.mine_title));
        // With reader01 signed in, the login button is not shown.
        assertFalse(main.findViewById(R.id.login_btn_lg).isShown());
        assertEquals("1", text(main, R.id.concern_txt));
        assertEquals("120", text(main, R.id.chongbi_txt));
        assertEquals("签到", text(main, R.id.sign_layout));

        main.findViewById(R.id.sign_layout).performClick();
        idle(2000);
        // After a sign-in is accepted, the button reads 已签到.
        assertEquals("已签到", text(main, R.id.sign_layout));
        // the server keeps the day: a second sign-in is refused with its message
        main.findViewById(R.id.sign_layout).performClick();
        idle(2000);
        assertEquals("今天已经签到过了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportedProblemGetsTheServiceReplyAndIsListed() throws Exception {
        signIn("reader01", "reader123");
        ZpReportActivity report = Robolectric.buildActivity(ZpReportActivity.class).setup().get();
        idle(2000);
        // a problem without a type is refused by the screen itself
        ((EditText) report.findViewById(R.id.editText)).setText("第二话图片加载不出来");
        // Only text is filled in and no type is chosen, so the screen itself refuses the report.
        report.findViewById(R.id.sign_layout).performClick();
        idle(500);
        assertEquals("请选择一个问题类型", ShadowToast.getTextOfLatestToast());

        // iv_choose picks a problem type before the report is sent again.
        report.findViewById(R.id.iv_choose).performClick();
        idle(300);
        report.findViewById(R.id.sign_layout).performClick();
        idle(3500);
        // A sent report opens ReportIssueDetailAc and adds one row to reports.
        Intent detail = shadowOf(report).getNextStartedActivity();
        assertEquals(ReportIssueDetailAc.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, ApiServer.store().table("reports").size());

        ZpCommonProblemsActivity mine = Robolectric.buildActivity(ZpCommonProblemsActivity.class).setup().get();
        idle(2500);
        // The issue title shows because the report just sent is now listed.
        assertEquals(android.view.View.VISIBLE, mine.findViewById(R.id.tv_issueTitle).getVisibility());
    }

    @Test
    public void aCancelledPhotoReturnsWhenTheOldPictureCannotBeDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        main.findViewById(R.id.tab_mine_Layout).performClick();
        idle(1500);
        // The mine tab's fragment is found by its tag, main_tab_3.
        FragmentMineNew mine = (FragmentMineNew) main.getSupportFragmentManager().findFragmentByTag("main_tab_3");
        // an album picture goes to the crop; a folder that is not empty stands where its output goes
        mine.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/a.jpg"))));
        Uri output = shadowOf(main).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A folder with a file in it is made at the output path, so the old picture there cannot
        // be deleted.
        new File(output.getPath(), "kept").mkdirs();

        // The cancel runs on its own daemon thread and is joined for at most 5 seconds, so a hang
        // fails the test instead of blocking it.
        Thread cancel = new Thread(() -> mine.onActivityResult(AvatarPicker.REQUEST_CAMERA, Activity.RESULT_CANCELED, null));
        cancel.setDaemon(true);
        cancel.start();
        cancel.join(5000);
        assertFalse(cancel.isAlive());
    }

    /** The phone's media store, as far as a started camera asks it: the scanned file's own uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers each call with a Bundle holding the file uri built from arg under
         * Intent.EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as started; the other methods return null or 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhotoTakenWithTheDirectCameraGoesToTheCrop() throws Exception {
        // Registers MediaScanner under the media store's authority, so calls to the media store
        // reach it.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        AvatarPicker picker = new AvatarPicker(main, null);
        picker.showDefaultDialog();
        // Taps the camera button in the dialog that showDefaultDialog opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_sel_btn).performClick();
        Uri photo = shadowOf(main).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera result has no data, so the picker has to use the output uri it chose.
        picker.onActivityResult(AvatarPicker.REQUEST_CAMERA, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivity();
        // A missing crop intent makes the comparison fail instead of throwing.
        assertEquals(photo, crop == null ? null : crop.getData());
    }

    @Test
    public void anAlbumPictureWithNoCropAppOnThePhoneSaysTheUploadFailed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        // With activity checks on, starting an activity that nothing handles throws, as on a phone
        // with no crop app.
        shadowOf(RuntimeEnvironment.application).checkActivities(true);
        new AvatarPicker(main, null).onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/a.jpg"))));
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
    }
}
