/*
 * Robolectric tests that click MainActivity's buttons, answer the started picker with
 * receiveResult the way the camera or gallery would, and check the intent that follows. The camera
 * test goes one step further: it builds the SaveImageActivity from that intent and inspects its
 * frame. setUp clears FileProvider's static roots first, so the provider resolves this test's
 * cache directory.
 */
package com.zalronex.king_photo_suite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalronex.king_photo_suite.utils.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;

import static com.zalronex.king_photo_suite.StartActivityTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give real pixels, so the decoded overlay can be checked pixel by pixel and a
 * real JPEG can be written and read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StartActivityTest.forgetFileProviderRoots();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the intent that the click started, or null if it started none.
     */
    Intent pick(int button) {
        activity.findViewById(button).performClick();
        return next(activity);
    }

    @Test
    public void cameraPhotoGoesOnWithTheChosenOverlay() throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Intent camera = pick(R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the photo through the URI that it was given.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 40×30 JPEG; its width of 40 is checked later as the photo view's intrinsic width.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result carries no data, so the path can only come from the activity's own
        // file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        Intent save = next(activity);
        assertEquals(SaveImageActivity.class.getName(), save.getComponent().getClassName());
        assertTrue(save.getBooleanExtra("camera_captured", false));
        assertEquals(1, save.getIntExtra("viewpager_pos", 0));
        Bitmap overlay = ((AppController) activity.getApplication()).upper_bitmap;
        // Checks one pixel of the decoded bitmap to tie it to page 1's drawable.
        assertEquals(Color.rgb(40, 170, 60), overlay.getPixel(80, 80));

        SaveImageActivity saved = Robolectric.buildActivity(SaveImageActivity.class, save).setup().get();
        ViewGroup frame = saved.findViewById(R.id.frm_lay);
        // Photo at index 0 and overlay at index 1, so the overlay is drawn on top.
        assertEquals(2, frame.getChildCount());
        assertEquals(40, ((ImageView) frame.getChildAt(0)).getDrawable().getIntrinsicWidth());
        // assertSame: the frame shows the very bitmap held by the application.
        assertSame(overlay, ((BitmapDrawable) ((ImageView) frame.getChildAt(1)).getDrawable()).getBitmap());
        assertEquals(1, ((ViewGroup) saved.findViewById(R.id.save_banner)).getChildCount());
    }

    @Test
    public void galleryPhotoGoesOnWithItsPath() {
        Intent gallery = pick(R.id.gallery);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        // The inserted row's file path, which MainActivity reads from the DATA column, is expected
        // under a Pictures folder and named after the display name.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        Intent save = next(activity);
        assertFalse(save.getBooleanExtra("camera_captured", true));
        // The media store's file path of the picked image.
        assertTrue(save.getStringExtra("gallery_img_path").matches("/.*/Pictures/picked.*\\.jpg"));
    }

    @Test
    public void cancelledPickOpensNothing() {
        shadowOf(activity).receiveResult(pick(R.id.camera), Activity.RESULT_CANCELED, null);
        // A cancelled result must start nothing, so the next started intent is null.
        assertNull(next(activity));
    }
}
