package com.melberex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melberex.utils.FileUtils;

import java.io.File;

/**
 * Takes one photo with the device's camera app into a new file under the app's image folder and
 * returns its path as the "object" extra. Finishes with RESULT_CANCELED when no photo was taken.
 */
public class CameraActivity extends Activity {

    /**
     * The target file's path; it is saved across recreation so the result still names the file the
     * camera app wrote.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the camera app was open; its result still comes here.
            path = savedInstanceState.getString("path");
            return;
        }
        File dir = new File(FileUtils.initPath(), "image");
        dir.mkdirs();
        // The millisecond timestamp gives each photo its own file name.
        path = new File(dir, System.currentTimeMillis() + ".jpg").getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        // With no camera app the activity ends without a result, which the caller sees as
        // RESULT_CANCELED.
        if (intent.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().putExtra("object", path));
        }
        finish();
    }
}
