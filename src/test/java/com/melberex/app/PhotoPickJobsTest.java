/*
 * Drives the photo picker end to end with Robolectric. A fake media provider serves rows for PNG
 * files that gallery() writes under the app's external files directory. gallery() must run before
 * picker(), so that the provider is registered with its rows before the grid loads them. picker()
 * then waits until the grid reaches the expected cell count. The tests open the picker from the
 * comment composer, from a bare intent without the camera cell, and from the avatar screen. Along
 * the way they check folder filtering, the selection cap, preview paging, the camera hand-off, and
 * the square crop that becomes the saved avatar.
 */
package com.melberex.app;

import static com.melberex.app.ComposeJobsTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.AppTestCase;
import com.melberex.model.PhotoPickImageObject;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.session.UserSession;
import com.melberex.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Picking photos from the gallery or the camera, and changing the avatar with a square crop. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickJobsTest extends AppTestCase {

    /** The device's image store: rows for files the test makes (MediaStore has no provider here). */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that rows written by gallery() reach the provider instance Robolectric
         * creates. Each row must follow the column order that query() declares: path, display
         * name, date added, id, size.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri, projection, selection and sort are all ignored, so every query returns all
            // rows in insertion order. Any filtering or newest-first ordering the picker shows is
            // therefore the app's own doing.
            MatrixCursor c = new MatrixCursor(new String[] {Media.DATA, Media.DISPLAY_NAME, Media.DATE_ADDED, Media._ID, Media.SIZE});
            for (Object[] row : rows) {
                c.addRow(row);
            }
            return c;
        }

        /** MediaStore.scanFile, as the camera intent's file output is handed over. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every method name gets the same reply, a content uri under the "out" key. The camera
            // flow receives a media uri this way without any real scan.
            out.putParcelable("out", Uri.parse("content://media/external/images/media/99"));
            return out;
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

    /** Images newest first: 8 in DCIM/Camera, 3 in Pictures/Screenshots, and one under 10 KB. */
    static List<String> gallery() throws Exception {
        // Cleared first because the list is static; otherwise a second call would append to the
        // previous test's rows and inflate the grid counts.
        Gallery.rows.clear();
        List<String> paths = new ArrayList<String>();
        File root = HtAppcation.getInstance().getExternalFilesDir(null);
        // Twelve files are written. Indices where i % 3 == 2 (2, 5, 8 and 11) go to Screenshots,
        // and the other eight go to DCIM/Camera.
        for (int i = 0; i < 12; i++) {
            File dir = new File(root, i % 3 == 2 ? "Pictures/Screenshots" : "DCIM/Camera");
            dir.mkdirs();
            // The path passed to photo() is relative to root, with the separator stripped. For
            // example, root/DCIM/Camera/p0.png becomes DCIM/Camera/p0.png.
            String path = photo(new File(dir, "p" + i + ".png").getPath().substring(root.getPath().length() + 1), 64);
            // Only row 11 reports 2000 bytes instead of its real file length. The picker leaves
            // that row out, which is why the full grid shows 11 images plus the camera cell (12),
            // and Screenshots shows 3 plus the camera cell (4).
            long size = i == 11 ? 2000 : new File(path).length();
            // A date-added of 1000 - i makes p0 the newest. With the camera cell at position 0, p0
            // lands in cell 1, p1 in cell 2, and so on.
            Gallery.rows.add(new Object[] {path, "p" + i + ".png", 1000 - i, i + 1, size});
            // The returned list skips the small row, so index k here is grid cell k + 1 when the
            // camera cell is shown, or cell k without it.
            if (i < 11) {
                paths.add(path);
            }
        }
        // Registered under the "media" authority, which MediaStore uris use. This happens after
        // the rows are filled, since the picker queries as soon as it starts.
        Robolectric.setupContentProvider(Gallery.class, "media");
        return paths;
    }

    static PhotoPickActivity picker(Intent pick, int cells) {
        PhotoPickActivity picker = Robolectric.buildActivity(PhotoPickActivity.class, pick).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gvList);
        // Loading is asynchronous, so this waits for the full count. `cells` includes the camera
        // cell when the picker shows one.
        idleUntil(() -> grid.getAdapter().getCount() == cells);
        return picker;
    }

    @Test
    public void pickPhotosByFolderUpToTheMaximumPreviewThemAndTakeOneWithTheCamera() throws Exception {
        List<String> images = gallery();
        AccountJobsTest.login("test@example.com", "123456");
        SendCommentsActivity send = Robolectric.buildActivity(SendCommentsActivity.class,
                new Intent().putExtra("type", "0").putExtra("id", "101")).setup().get();
        ((GridView) send.findViewById(R.id.gvList)).performItemClick(null, 0, 0);
        // Tapping the composer's first grid cell starts the picker for a result. Its intent
        // carries the composer's pick parameters.
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        PhotoPickActivity picker = picker(pick, 12);
        GridView grid = (GridView) picker.findViewById(R.id.gvList);
        assertEquals(images.get(0), ((PhotoPickImageObject) grid.getAdapter().getItem(1)).path);

        // The title opens the folder drop-down. Its entry 2 narrows the grid to Screenshots, and
        // entry 0 brings back all 12 cells.
        picker.findViewById(R.id.tvTitle).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.llDropBox).getVisibility());
        ListView folders = (ListView) picker.findViewById(R.id.lvList);
        assertEquals(3, folders.getAdapter().getCount());
        folders.performItemClick(null, 2, 2);
        // Waits on the title text because switching folders reloads the grid asynchronously.
        idleUntil(() -> "Screenshots".equals(picker.titleView.getText().toString()));
        assertEquals(4, grid.getAdapter().getCount());
        folders.performItemClick(null, 0, 0);
        idleUntil(() -> grid.getAdapter().getCount() == 12);

        // Taps the checkmarks of cells 1 to 10, which are images 0 to 9. The tenth tap is refused
        // with the limit toast, so nine are checked. Re-tapping cell 1 then unchecks image 0,
        // leaving images 1 to 8 (eight in all).
        for (int i = 1; i <= 10; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkmark).performClick();
        }
        assertEquals(picker.getString(R.string.photo_pick_msg_amount_limit), ShadowToast.getTextOfLatestToast());
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkmark).performClick();

        // Cell 4 holds image 3. The preview pager excludes the camera cell, so it opens on page 3,
        // and its right button is selected because image 3 is checked.
        grid.performItemClick(null, 4, 4);
        Intent preview = shadowOf(picker).getNextStartedActivityForResult().intent;
        PhotoPickShowAcitivity show = Robolectric.buildActivity(PhotoPickShowAcitivity.class, preview).setup().get();
        ViewPager pages = (ViewPager) show.findViewById(R.id.vpView);
        idleUntil(() -> pages.getAdapter() != null);
        assertEquals(3, pages.getCurrentItem());
        assertTrue(show.findViewById(R.id.btnRight).isSelected());

        grid.performItemClick(null, 0, 0);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Gives the capture intent an activity to resolve to, so that CameraActivity can start it
        // for a result.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "camera.app";
        app.activityInfo.name = "camera.app.Capture";
        shadowOf(picker.getPackageManager()).addResolveInfoForIntent(capture, app);
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        Intent shot = shadowOf(cam).getNextStartedActivityForResult().intent;
        // The camera app is answered with OK and no data. CameraActivity then finishes, and its
        // own result intent is passed on to the picker.
        shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, null);
        assertTrue(cam.isFinishing());
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        assertTrue(picker.isFinishing());
        ArrayList<String> chosen = ((PhotoPickParameterObject) shadowOf(picker).getResultIntent()
                .getSerializableExtra("extra_parameter")).getImage_list();
        // The eight kept gallery picks come back in grid order. The shot adds a ninth path, in a
        // file under the app's image directory.
        assertEquals(images.subList(1, 9), chosen.subList(0, 8));
        assertTrue(chosen.get(8).startsWith(FileUtils.initPath() + "image/"));
    }

    @Test
    public void photosSortNewestFirst() {
        List<PhotoPickImageObject> photos = new ArrayList<PhotoPickImageObject>();
        for (long time : new long[] {0, 600, 1200}) {
            photos.add(new PhotoPickImageObject("/sdcard/DCIM/" + time + ".jpg", time + ".jpg", time));
        }
        Collections.sort(photos);
        // Sorting puts the largest time first: of 0, 600 and 1200, the 1200 photo is at index 0.
        assertEquals(1200, photos.get(0).time);
    }

    /** The preview opens on the tapped image when the picker shows no camera cell. */
    @Test
    public void previewWithoutTheCameraCellOpensOnTheTappedImage() throws Exception {
        List<String> images = gallery();
        PhotoPickParameterObject p = new PhotoPickParameterObject();
        p.setShow_camera(false);
        // With show_camera false the grid holds only the 11 images, so cell k is image k.
        PhotoPickActivity picker = picker(new Intent().putExtra("extra_parameter", p), 11);
        ((GridView) picker.findViewById(R.id.gvList)).performItemClick(null, 2, 2);
        PhotoPickShowAcitivity show = Robolectric.buildActivity(PhotoPickShowAcitivity.class,
                shadowOf(picker).getNextStartedActivityForResult().intent).setup().get();
        ViewPager pages = (ViewPager) show.findViewById(R.id.vpView);
        idleUntil(() -> pages.getAdapter() != null);
        assertEquals(2, pages.getCurrentItem());
        // Nothing was checked, yet completing the preview returns just the image on screen: image
        // 2, the one tapped.
        show.findViewById(R.id.btnComplete).performClick();
        assertEquals(images.subList(2, 3), ((PhotoPickParameterObject) shadowOf(show).getResultIntent()
                .getSerializableExtra("extra_parameter")).getImage_list());
    }

    @Test
    public void changeTheAvatarFromTheMeTabWithASquareCropAndSaveIt() throws Exception {
        List<String> images = gallery();
        AccountJobsTest.login("test@example.com", "123456");
        String before = UserSession.getInstance().getUser().avatar;
        MainActivity main = AccountJobsTest.meTab();
        main.findViewById(R.id.ivAvatar).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ChangeAvatarActivity cancelled = Robolectric.buildActivity(ChangeAvatarActivity.class, open).setup().get();
        // Pressing save without a new picture finishes the screen and leaves the session's avatar
        // as it was.
        cancelled.findViewById(R.id.btnSave).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(before, UserSession.getInstance().getUser().avatar);

        ChangeAvatarActivity avatar = Robolectric.buildActivity(ChangeAvatarActivity.class, open).setup().get();
        avatar.findViewById(R.id.btnChange).performClick();
        Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
        PhotoPickActivity picker = picker(pick, 12);
        ((GridView) picker.findViewById(R.id.gvList)).performItemClick(null, 2, 2);
        CropperImageActivity cropper = follow(picker, CropperImageActivity.class);
        // The crop view must be laid out with a width before its selection is pressed.
        idleUntil(() -> cropper.findViewById(R.id.cropImage).getWidth() > 0);
        cropper.findViewById(R.id.btnSelection).performClick();
        // Confirming the crop finishes both the cropper and the picker. The picker's result
        // carries the cropped file, which is under the Shear directory and is square.
        idleUntil(picker::isFinishing);
        assertTrue(cropper.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        String cropped = ((PhotoPickParameterObject) result.getSerializableExtra("extra_parameter")).getImage_list().get(0);
        assertTrue(cropped.contains("/.melberex/image/Shear/"));
        Bitmap square = BitmapFactory.decodeFile(cropped);
        assertEquals(square.getWidth(), square.getHeight());
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, result);
        // Once the result is delivered, the save button's label changes to the save text.
        assertEquals(avatar.getString(R.string.change_avatar_save), ((TextView) avatar.findViewById(R.id.btnSave)).getText().toString());
        avatar.findViewById(R.id.btnSave).performClick();
        idleUntil(avatar::isFinishing);
        // Saving uploads the file, so the session's avatar becomes a path containing /upload/.
        assertEquals(Activity.RESULT_OK, shadowOf(avatar).getResultCode());
        String after = UserSession.getInstance().getUser().avatar;
        assertTrue(after.contains("/upload/"));
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        // After the me tab receives OK, it loads the new avatar, which shows up as an ImageLoader
        // memory-cache key starting with the new path. A fresh login then confirms that the server
        // kept it.
        idleUntil(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(after)));
        AccountJobsTest.login("test@example.com", "123456");
        assertEquals(after, UserSession.getInstance().getUser().avatar);
    }
}
