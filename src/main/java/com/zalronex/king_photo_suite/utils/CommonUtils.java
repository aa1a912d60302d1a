package com.zalronex.king_photo_suite.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.zalronex.king_photo_suite.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's links to the store, its device id and the files that the frame is written to.
 */
public class CommonUtils {

    private Context context;

    public CommonUtils(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppUrl() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void rateApp() {
        openStore("market://details?id=" + getPackageName(), getAppUrl());
    }

    public void moreApp() {
        String query = "search?q=pub:" + context.getString(R.string.developer_name);
        openStore("market://" + query, "https://play.google.com/store/" + query);
    }

    /**
     * Opens the store app's page, or the same page on the web when no app handles market:.
     */
    private void openStore(String marketUrl, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    public void shareApp() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, "Try " + context.getString(R.string.app_name) + ": " + getAppUrl());
        context.startActivity(Intent.createChooser(i, "Share App via"));
    }

    /**
     * A share goes to one file in the cache directory, which the FileProvider serves and each
     * share overwrites. A save gets a new time-stamped file in the app's folder under Pictures.
     */
    public File getFile(boolean isShare) {
        if (isShare) {
            return new File(context.getCacheDir(), "share.jpg");
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, name + "_" + n + ".jpg");
        }
        return file;
    }
}
