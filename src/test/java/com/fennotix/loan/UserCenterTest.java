/*
 * Tests the Mine entries that talk to the server: feedback, my info with logout and nickname
 * editing, the avatar from album or camera, and the paged activities list. Each test gets a
 * logged-in activity from openFromMine, kept in main. PickedImages is registered under the
 * MediaStore authority, so the app's query for a picked image gets one row whose DATA column is
 * null or the path of a file the test wrote. The avatar tests then finish the crop step through
 * cropped and compare the saved file with the copy the server serves back.
 */
package com.fennotix.loan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.model.UserInfo;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.view.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class UserCenterTest extends AppTest {
    /**
     * Set by openFromMine to the logged-in activity whose Mine tab was used.
     */
    private MainActivity main;

    /** The MediaStore row of a picked image: its DATA column names a real file. */
    public static class PickedImages extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets it before
         * each result it delivers, and null gives a row with no file path.
         */
        static File image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets this same single row, whatever uri, projection or selection it asks
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{image == null ? null : image.getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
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

    private Activity openFromMine(int entry) {
        main = startAndLogIn();
        main.findViewById(R.id.tab_mine).performClick();
        main.findViewById(entry).performClick();
        return next(main);
    }

    private Activity myInfo() {
        Activity info = openFromMine(R.id.mine_info);
        // Waiting for the account text makes sure the user info request has answered before a test
        // acts on the page.
        await(() -> PHONE.equals(text(info, R.id.tv_account)));
        return info;
    }

    private static void choose(Activity info, int choice) {
        info.findViewById(R.id.im_head).performClick();
        // The popup is taken from the application shadow, which tracks the latest PopupWindow
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(choice).performClick();
    }

    @Test
    public void feedbackIsSentAndClosesOnlyWhenTaken() {
        Activity feedback = openFromMine(R.id.mine_feedback);
        feedback.findViewById(R.id.tv_submit).performClick();
        // An empty form must be refused with a toast and leave the page open.
        await(() -> "请填写反馈内容".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());

        ((TextView) feedback.findViewById(R.id.et_content)).setText("希望额度更高");
        ((TextView) feedback.findViewById(R.id.et_contact)).setText("qq 12345");
        feedback.findViewById(R.id.tv_submit).performClick();
        // The loading view is checked right after the click, before any await lets the request
        // finish.
        assertTrue(shown(feedback, R.id.loading));
        // The page finishes only once the server accepts the feedback, so the test waits on
        // isFinishing.
        await(feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // Index 0 is this test's submission, the only feedback sent in it, with its content and
        // contact fields kept.
        assertEquals("希望额度更高", server.feedback.get(0).get("content"));
        assertEquals("qq 12345", server.feedback.get(0).get("contact"));
    }

    @Test
    public void myInfoShowsServerUserAndLogoutEndsSession() {
        Activity info = myInfo();
        assertEquals("未设置", text(info, R.id.tv_nickname));
        info.findViewById(R.id.tv_logout).performClick();
        // Logout counts as done once the stored session is empty; a fresh MainActivity must then
        // show the login overlay again.
        await(() -> AccountStore.getString(info, "session").isEmpty());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(again, R.id.rl_login));
    }

    @Test
    public void nicknameSavedShowsOnMyInfoAndRefusedStays() {
        Activity info = myInfo();
        info.findViewById(R.id.tv_nickname).performClick();
        Activity edit = next(info);
        // Saving with an empty name must be refused with the length message and keep the editor
        // open.
        edit.findViewById(R.id.tv_save).performClick();
        await(() -> "昵称需为1到16个字".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        ((TextView) edit.findViewById(R.id.et_name)).setText("小明");
        edit.findViewById(R.id.tv_save).performClick();
        await(edit::isFinishing);
        ((com.fennotix.loan.userCenter.contract.Refreshable) info).refresh();
        await(() -> "小明".equals(text(info, R.id.tv_nickname)));
    }

    @Test
    public void cameraAsksForPermissionsFirst() {
        Activity info = myInfo();
        choose(info, R.id.btn_pop_camera);
        // No permission has been granted yet, so choosing the camera must first request all three
        // permissions under the camera request code.
        ShadowActivity.PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        assertEquals(ApiConstants.REQUEST_CAMERA_PERMISSION, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Robolectric answers no permission request by itself, so the grant is made on the shadow
        // and the callback is called by hand; new int[3] holds three zeros, each equal to
        // PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture target handed to the camera must be a content uri, not a file uri.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    @Test
    public void pickedImageIsCroppedSavedAndUploaded() throws Exception {
        Activity info = myInfo();
        // Only storage write is granted, and the test expects that to be enough for the album
        // choice to start ACTION_PICK directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(info, R.id.btn_pop_album);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // An image with no file path, as one kept online, is not copied or cropped.
        PickedImages.image = null;
        Robolectric.setupContentProvider(PickedImages.class, MediaStore.AUTHORITY);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
        // With a null DATA path no crop activity may be started.
        assertNull(shadowOf(info).getNextStartedActivity());

        PickedImages.image = new File(info.getCacheDir(), "picked.png");
        // Four known bytes let the copy made for cropping be compared byte for byte.
        Files.write(PickedImages.image.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop works on a copy in external storage named after the last path segment of the
        // crop uri, and that copy must hold exactly the picked bytes.
        File copy = new File(Environment.getExternalStorageDirectory(), crop.getData().getLastPathSegment());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(copy.toPath()));

        // A cancelled crop returns no data and leaves the file as it was.
        shadowOf(info).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(copy.toPath()));
        cropped(info, crop);
        byte[] saved = Files.readAllBytes(copy.toPath());
        // A PNG file begins with 0x89 followed by the ASCII letters P, N and G, so bytes 1 to 3
        // show that the crop result was written over the copy as PNG.
        assertEquals("PNG", new String(saved, 1, 3));
        // The avatar is fetched from headImgUrl over HTTP and must equal the saved file, so the
        // upload carried exactly what was written.
        try (InputStream served = new URL(UserInfo.headImgUrl).openStream()) {
            assertArrayEquals(saved, served.readAllBytes());
        }
    }

    /** The crop answers with a bitmap; it is saved as a PNG and uploaded. */
    private static void cropped(Activity info, Intent crop) {
        // A solid 120 by 120 bitmap is enough to give a non-empty PNG to save and upload.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        // The upload is taken as finished once headImgUrl ends with /head/1.png, expected as the
        // first avatar uploaded to this server.
        await(() -> UserInfo.headImgUrl.endsWith("/head/1.png"));
    }

    @Test
    public void photoTakenOnApi23IsCroppedFromItsFile() throws Exception {
        Activity info = myInfo();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // SDK_INT is forced to 23 so the API 23 branch of the camera code runs; the finally block
        // puts back 35 so later tests see that value again even if a step fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        File photo;
        Intent crop;
        try {
            choose(info, R.id.btn_pop_camera);
            // The camera intent's EXTRA_OUTPUT is a MediaStore row; the photo's file path is read
            // from that row's DATA column.
            Uri row = shadowOf(info).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera saves its photo in the file of the row it was given.
            Cursor cursor = info.getContentResolver().query(row, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            cursor.moveToFirst();
            photo = new File(cursor.getString(0));
            cursor.close();
            // The parent folder may not exist yet, and Files.write fails without it.
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), new byte[]{5, 6, 7});
            // No camera runs here, so the photo result is delivered by calling onActivityResult by
            // reflection with null data, as only the file written above carries the photo.
            ReflectionHelpers.callInstanceMethod(info, "onActivityResult", ClassParameter.from(int.class, ApiConstants.REQUEST_TAKE_PHOTO),
                    ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
            crop = shadowOf(info).getNextStartedActivity();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // On API 23 the crop must read the photo through its own file path.
        assertEquals(photo.getPath(), crop.getData().getPath());
        cropped(info, crop);
        // The cropped PNG is written back over the photo file itself.
        assertEquals("PNG", new String(Files.readAllBytes(photo.toPath()), 1, 3));
    }

    @Test
    public void activityPagesLoadOnDemand() {
        Activity actions = openFromMine(R.id.mine_activities);
        ListView list = (ListView) actions.findViewById(R.id.listView);
        // The first page is expected to hold three entries.
        await(() -> list.getCount() == 3);
        assertEquals("新用户礼包", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The time is shown as a yyyy-MM-dd date.
        assertEquals("2026-11-01", ((TextView) list.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        actions.findViewById(R.id.tv_more).performClick();
        // A later page goes in front of the loaded ones.
        await(() -> list.getCount() == 4);
        // So the newly loaded entry sits at row 0.
        assertEquals("签到打卡", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        actions.findViewById(R.id.tv_more).performClick();
        // The next request is expected to end paging: the more button hides, while the empty text
        // must stay hidden because entries were loaded.
        await(() -> !shown(actions, R.id.tv_more));
        assertFalse(shown(actions, R.id.tv_empty));
    }
}
