/*
 * Robolectric tests for SaveImageActivity that cover moving the overlay with touches, saving,
 * sharing, write failures and the menu. setUp writes a 40×30 JPEG to the cache, gives the
 * application a 20×20 overlay, and starts the activity as a camera result pointing at that file.
 * The frame then holds the photo at index 0 and the overlay at index 1. Touches are dispatched to
 * the whole frame, and the tests expect only the overlay to move.
 */
package com.zalronex.king_photo_suite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalronex.king_photo_suite.utils.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static com.zalronex.king_photo_suite.StartActivityTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveImageActivityTest {

    SaveImageActivity activity;
    FrameLayout frame;
    View overlay;

    @Before
    public void setUp() throws Exception {
        // Each test has a fresh cache directory, and FileProvider would otherwise keep roots
        // cached from an earlier test.
        StartActivityTest.forgetFileProviderRoots();
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Must be set before the activity is built, because the frame is filled during setup.
        app.upper_bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Intent intent = new Intent(app, SaveImageActivity.class)
                .putExtra("camera_captured", true).putExtra("camera_img_path", photo.getPath());
        activity = Robolectric.buildActivity(SaveImageActivity.class, intent).setup().get();
        frame = activity.findViewById(R.id.frm_lay);
        overlay = frame.getChildAt(1);
    }

    /** A touch on the frame, with fingers at x0, y0, x1, y1 …; the finger is the action's index. */
    void touch(int action, int finger, float... xy) {
        // Two floats per finger, and each pointer id equals its index, so fingers keep their ids
        // from one event to the next.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The finger index goes into the action's pointer-index bits: POINTER_UP for finger 1
        // gives 6 | 1 << 8 = 0x106. For DOWN and MOVE with finger 0 it adds nothing. The remaining
        // arguments are zero times, meta and button state, precision 1 and a default device and
        // source.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | finger << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void oneFingerDragsTheOverlayWithoutJumpsFromASecond() {
        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        // A move from (10, 10) to (40, 30) shifts the overlay by 30 and 20.
        touch(MotionEvent.ACTION_MOVE, 0, 40, 30);
        assertEquals(30, overlay.getTranslationX(), 0.01);
        assertEquals(20, overlay.getTranslationY(), 0.01);

        // A second finger goes down and up far away. The listener ignores the finger that lifts,
        // so the last point it keeps is still finger 0's (40, 30), and neither position nor scale
        // may jump.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 40, 30, 200, 200);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 40, 30, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 0, 50, 30);
        // Only the move of 10 in x since (40, 30) is added: 30 + 10 = 40.
        assertEquals(40, overlay.getTranslationX(), 0.01);
        assertEquals(20, overlay.getTranslationY(), 0.01);
        assertEquals(1, overlay.getScaleX(), 0.01);
        assertEquals(0, frame.getChildAt(0).getTranslationX(), 0);
    }

    @Test
    public void twoFingersScaleAndTurnTheOverlay() {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 100, 100, 140, 100);
        // The fingers go from 40 apart to 80 apart, which scales by 80 / 40 = 2. Their midpoint
        // stays at (120, 100), so nothing is translated.
        touch(MotionEvent.ACTION_MOVE, 0, 80, 100, 160, 100);
        assertEquals(2, overlay.getScaleX(), 0.01);
        assertEquals(2, overlay.getScaleY(), 0.01);
        // The fingers are now vertical and still 80 apart around the same midpoint. The angle
        // turns from 0° to 90°, the scale stays 2 and the translation stays 0.
        touch(MotionEvent.ACTION_MOVE, 0, 120, 60, 120, 140);
        assertEquals(90, overlay.getRotation(), 0.01);
        assertEquals(2, overlay.getScaleX(), 0.01);
        assertEquals(0, overlay.getTranslationX(), 0.01);
    }

    @Test
    public void saveWritesANewJpegEachTime() throws IOException {
        // Two saves in a row, most likely within the same second; two files are expected, so the
        // second must not overwrite the first.
        shadowOf(activity).clickMenuItem(R.id.save);
        shadowOf(activity).clickMenuItem(R.id.save);
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "King Photo Suite").listFiles();
        assertEquals(2, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        // FF D8 is the start-of-image marker that every JPEG file begins with.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The saved file is handed to the media scanner so that galleries can list it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[1].getPath()));
        assertEquals("Image Saved Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedWriteIsNeitherShownAsSavedNorShared() throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file where the folder should be makes the save fail to write. A directory named
        // share.jpg does the same for the share file.
        assertTrue(new File(pictures, "King Photo Suite").createNewFile());
        assertTrue(new File(activity.getCacheDir(), "share.jpg").mkdir());
        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals("Image could not be saved", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        shadowOf(activity).clickMenuItem(R.id.share);
        // A share whose file could not be written opens no chooser.
        assertNull(next(activity));
    }

    Intent sent() {
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheFrameThroughTheProvider() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The provider serves the cache root under the path name "cache", so the share file
        // appears as cache/share.jpg.
        assertEquals("content://com.zalronex.king_photo_suite.provider/cache/share.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zalronex.king_photo_suite"));
        // The plain share names no package; the next menu item sends the same intent to one fixed
        // package.
        assertNull(send.getPackage());
        assertTrue(new File(activity.getCacheDir(), "share.jpg").length() > 0);

        shadowOf(activity).clickMenuItem(R.id.whatsapp);
        assertEquals("com.whatsapp", sent().getPackage());
    }

    @Test
    public void menuRatesShowsMoreAppsSharesTheAppAndGoesUp() {
        shadowOf(activity).clickMenuItem(R.id.rate_app);
        assertEquals("market://details?id=com.zalronex.king_photo_suite", next(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.more_app);
        assertEquals("market://search?q=pub:Zalronex", next(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.share_app);
        assertTrue(sent().getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zalronex.king_photo_suite"));

        // The up button finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
