package com.melberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.melberex.AppTestCase;
import com.melberex.model.PhotoPickParameterObject;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Picking photos from the device's gallery and previewing them. */
public class PhotoPickTest extends AppTestCase {

    /** The device's gallery: three photos, newest first. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 3; i >= 1; i--) {
                rows.newRow().add(MediaStore.Images.Media.DATA, "/sdcard/DCIM/Camera/p" + i + ".jpg")
                        .add(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg")
                        .add(MediaStore.Images.Media.DATE_ADDED, 1700000000L + i)
                        .add(MediaStore.Images.Media._ID, (long) i)
                        .add(MediaStore.Images.Media.SIZE, 200000);
            }
            return rows;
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
    public void tappedPhotoOpensInThePreviewWhereNoCameraCellIsShown() {
        Robolectric.buildContentProvider(Gallery.class).create("media");
        PhotoPickParameterObject parameter = new PhotoPickParameterObject();
        parameter.setShow_camera(false);
        ArrayList<String> selected = new ArrayList<String>();
        selected.add("/sdcard/DCIM/Camera/p1.jpg");
        parameter.setImage_list(selected);
        Intent intent = new Intent().putExtra("extra_parameter", parameter);
        PhotoPickActivity picker = Robolectric.buildActivity(PhotoPickActivity.class, intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gvList);
        idleUntil(() -> grid.getAdapter().getCount() == 3);
        grid.performItemClick(grid.getChildAt(2), 2, 2); // the oldest photo, the one already picked

        PhotoPickShowAcitivity preview = follow(picker, PhotoPickShowAcitivity.class);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.vpView);
        idleUntil(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(preview.findViewById(R.id.btnRight).isSelected());
    }
}
