package com.zalronex.king_photo_suite.collageview;

import android.content.Context;
import android.widget.ImageView;

/**
 * One picture of the collage: the photo or the overlay, arranged by its MultiTouchListener.
 */
public class CollageView extends ImageView {

    public CollageView(Context context) {
        super(context);
    }
}
