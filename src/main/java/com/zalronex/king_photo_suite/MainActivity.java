/*
 * Both sources end in the same result handler: a cancelled or failed result stops there, and an OK
 * result becomes extras for SaveImageActivity. A camera photo is written straight into one fixed
 * cache file through a FileProvider content URI, so only that file's path needs passing on. A
 * gallery pick arrives as a content URI and is turned into a file path with a media-store query.
 * The overlay index is read from the pager when the result comes back, and the matching drawable
 * is decoded into the application before the next activity starts.
 */
package com.zalronex.king_photo_suite;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalronex.king_photo_suite.utils.AppController;

import java.io.File;

/**
 * The user picks an overlay in the pager and a photo from the camera or the gallery; both go on to
 * SaveImageActivity, the overlay through AppController.upper_bitmap.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that tell the two pickers apart in onActivityResult; any code other than
     * CAMERA is handled as a gallery pick.
     */
    private static final int CAMERA = 1, GALLERY = 2;

    /**
     * A pager position indexes this array, so the order here also fixes what viewpager_pos means:
     * position 1, for example, is overlay_2.
     */
    int[] overlays = {R.drawable.overlay_1, R.drawable.overlay_2, R.drawable.overlay_3};
    ViewPager pager;
    File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The same cache file serves every capture, so each new photo overwrites the previous one.
        photo = new File(getCacheDir(), "camera.jpg");
        pager = findViewById(R.id.pager);
        // Each page gets a new ImageView that also serves as the page's key, which is why
        // isViewFromObject compares by identity and destroyItem can remove the key itself.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return overlays.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView overlay = new ImageView(MainActivity.this);
                overlay.setImageResource(overlays[position]);
                container.addView(overlay);
                return overlay;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority must match the manifest's provider, and the file must lie under
                // one of its roots, or getUriForFile throws IllegalArgumentException.
                i.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(MainActivity.this, "com.zalronex.king_photo_suite.provider", photo));
                // Without the write grant the camera app could not write through this URI into the
                // app's private cache.
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(i, CAMERA);
            }
        });

        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick starts nothing, and the pager and overlay are left as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        Intent i = new Intent(this, SaveImageActivity.class);
        i.putExtra("camera_captured", requestCode == CAMERA);
        if (requestCode == CAMERA) {
            i.putExtra("camera_img_path", photo.getPath());
        } else {
            // The picked image's file; "null" when the gallery gives none, which SaveImageActivity skips.
            String path = null;
            // The projection has one column, the file path, which is why the value is read from
            // index 0 of the first row.
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            i.putExtra("gallery_img_path", String.valueOf(path));
        }
        // The current page is also used on the next line to choose the bitmap, so the index and
        // the overlay always agree.
        i.putExtra("viewpager_pos", pager.getCurrentItem());
        ((AppController) getApplication()).upper_bitmap =
                BitmapFactory.decodeResource(getResources(), overlays[pager.getCurrentItem()]);
        // upper_bitmap is set before this call, so SaveImageActivity already finds it while it is
        // being created.
        startActivity(i);
    }
}
