/*
 * Shows an edited photo as stacked views in a frame layout and offers save, share and app-level
 * actions from the menu. onCreate first adds a base picture from the camera or gallery path in the
 * launching intent, then adds the bitmap held in the application object's upper_bitmap on top,
 * each in its own touch-movable CollageView. saveImage renders the whole frame from its drawing
 * cache, so the file holds exactly what the stacked views show at that moment. shareImage calls
 * saveImage first and builds the send intent only when that write succeeded.
 */
package com.zalronex.king_photo_suite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zalronex.king_photo_suite.collageview.CollageView;
import com.zalronex.king_photo_suite.collageview.MultiTouchListener;
import com.zalronex.king_photo_suite.utils.AppController;
import com.zalronex.king_photo_suite.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImageActivity extends AppCompatActivity{

    private static final String TAG = "SaveImageActivity";

    /**
     * Holds the last CollageView created in onCreate; each added view keeps its own touch
     * listener, so earlier views stay on screen and movable after this field is reassigned.
     */
    CollageView collageView;
    /**
     * Container for every CollageView; saveImage captures this whole layout, not a single view.
     */
    FrameLayout frm_lay;

    /**
     * Set from the viewpager_pos extra only when camera_captured is true, otherwise stays 0.
     */
    int pos=0;
    CommonUtils commonUtils;

    /**
     * Target chosen by the latest save or share menu action, then passed to saveImage or
     * shareImage.
     */
    File file;

    private AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save_image);
        commonUtils = new CommonUtils(SaveImageActivity.this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Save Photo");


        // Instantiate an AdView view
        adView = new AdView(this, getString(R.string.save_banner), AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.save_banner);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();


        frm_lay = findViewById(R.id.frm_lay);
        // Chooses the extra that supplies the base image: camera_img_path when true,
        // gallery_img_path otherwise; a missing extra counts as false.
        boolean camera_captured = getIntent().getBooleanExtra("camera_captured",false);
        Log.d(TAG,"frm camera value  = "+camera_captured);
        if (camera_captured) {

            String cameraImagePath = getIntent().getStringExtra("camera_img_path");
            Log.d(TAG,"Camera Path is =  " + cameraImagePath);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 keeps four bytes per pixel with alpha, so the camera picture is
                // decoded at full color depth.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bm = BitmapFactory.decodeFile(cameraImagePath,options);

                collageView = new CollageView(getApplicationContext());
                collageView.setOnTouchListener(new MultiTouchListener());
                // FIT_XY stretches the camera image to the view's bounds, ignoring aspect ratio;
                // the gallery branch keeps the default scale type.
                collageView.setScaleType(ImageView.ScaleType.FIT_XY);
                collageView.setImageBitmap(bm);
                frm_lay.addView(collageView);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        } else {

            String galleryImagePath = getIntent().getStringExtra("gallery_img_path");
            Log.d(TAG," Gallery path = "+galleryImagePath);

            // Both the empty string and the literal text "null" count as no gallery image, so no
            // base view is added for them.
            if (!galleryImagePath.equals("") && !galleryImagePath.equals("null") ) {

                collageView = new CollageView(getApplicationContext());
                collageView.setOnTouchListener(new MultiTouchListener());
                collageView.setImageBitmap(BitmapFactory.decodeFile(galleryImagePath));
                frm_lay.addView(collageView);
            }
        }

        // This runs after the base image is added, so the upper_bitmap view is added last and
        // drawn above it. Both branches add the same view; only the camera branch also reads
        // viewpager_pos.
        if (camera_captured){

            pos = getIntent().getIntExtra("viewpager_pos",0);

            collageView = new CollageView(getApplicationContext());
            collageView.setOnTouchListener(new MultiTouchListener());
            // upper_bitmap comes from the shared application instance, not from the intent extras.
            AppController appController = (AppController) getApplicationContext();
            collageView.setImageBitmap(appController.upper_bitmap);
            frm_lay.addView(collageView);


        }else {

            collageView = new CollageView(getApplicationContext());
            collageView.setOnTouchListener(new MultiTouchListener());
            AppController appController = (AppController) getApplicationContext();
            collageView.setImageBitmap(appController.upper_bitmap);
            frm_lay.addView(collageView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            //respond to menu item selection
            case R.id.save:

                // Save asks getFile with false, and both share actions ask with true.
                file = commonUtils.getFile(false);
                saveImage(file, false);

                return true;

            case R.id.share:
                file = commonUtils.getFile(true);
                shareImage(file, false);
                return true;

            // Same as share, except shareImage limits the intent to a single app package.
            case R.id.whatsapp:
                file = commonUtils.getFile(true);
                shareImage(file, true);
                return true;

            case R.id.more_app:
                commonUtils.moreApp();
                return true;

            case R.id.share_app:
                commonUtils.shareApp();
                return true;

            case R.id.rate_app:
                commonUtils.rateApp();
                return true;

            // The up arrow enabled in onCreate acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Captures frm_lay's drawing cache, so the JPEG holds every stacked view at the frame's
     * on-screen size, at quality 100. When isShare is true, the media scan and toast are skipped
     * because the file is only an attachment. Returns false, after a toast, when the file could not
     * be written.
     */
    public boolean saveImage(File file, boolean isShare) {

        // Enabling the cache before getDrawingCache makes the call render the layout's current
        // content into a bitmap.
        frm_lay.setDrawingCacheEnabled(true);
        Bitmap bitmap = frm_lay.getDrawingCache();

        try {

            FileOutputStream out = new FileOutputStream(file);
            // compress returns false when the bitmap cannot be encoded. Throwing here sends that
            // case down the same toast-and-return-false path as a failed stream.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            if (!written) {
                throw new IOException("Could not write " + file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(SaveImageActivity.this, "Image could not be saved", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!isShare) {
            // Scanning the new path lets the media store index the JPEG so gallery apps list it;
            // the null callback means completion is not awaited.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);

            Toast.makeText(SaveImageActivity.this, "Image Saved Successfully", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Writes the image first so the URI below points to the current frame, then sends it through a
     * chooser; nothing is sent when the write fails.
     */
    public void shareImage(File file, boolean isWhatsApp) {

        if (!saveImage(file, true)) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");

        // getUriForFile turns the path into a content URI under this authority, and it throws
        // unless a provider with that authority covers the file's directory.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.zalronex.king_photo_suite.provider", file);

        // With isWhatsApp the intent targets only the named package, so the chooser offers just
        // that app.
        if (isWhatsApp) {
            i.setPackage("com.whatsapp");
        }
        i.putExtra(Intent.EXTRA_STREAM, uri);
        // The text wraps the app name in asterisks and heart characters, followed by the store
        // link from getAppUrl.
        i.putExtra(Intent.EXTRA_TEXT,
                "Hey check out \u2764 *\"" + getString(R.string.app_name) + "\"* \u2764 app at: \n"
                        + commonUtils.getAppUrl());

        startActivity(Intent.createChooser(i, "Share Image via"));
    }
}
