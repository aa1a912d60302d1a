package com.zalronex.king_photo_suite.utils;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * The application: it holds the overlay that MainActivity picks and SaveImageActivity stacks on
 * top of the photo.
 */
public class AppController extends Application {

    public Bitmap upper_bitmap;
}
