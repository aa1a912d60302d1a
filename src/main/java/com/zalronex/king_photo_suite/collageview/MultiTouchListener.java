package com.zalronex.king_photo_suite.collageview;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user arrange the touched view: one finger drags it, two fingers scale it by the change
 * of their distance and turn it by the change of their angle.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private float lastX, lastY, lastDistance, lastAngle;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // In the parent's frame, where the fingers stay put however the view moves under them.
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(view.getMatrix());

        // A finger that goes up no longer counts, so the others go on without a jump.
        int up = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        int first = up == 0 ? 1 : 0;
        int second = up == 0 || up == 1 ? 2 : 1;
        float x = e.getX(first), y = e.getY(first), distance = 0, angle = 0;
        if (second < e.getPointerCount()) {
            float dx = e.getX(second) - x, dy = e.getY(second) - y;
            distance = (float) Math.hypot(dx, dy);
            angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            x += dx / 2;
            y += dy / 2;
        }
        e.recycle();

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            view.setTranslationX(view.getTranslationX() + x - lastX);
            view.setTranslationY(view.getTranslationY() + y - lastY);
            if (distance > 0 && lastDistance > 0) {
                view.setScaleX(view.getScaleX() * distance / lastDistance);
                view.setScaleY(view.getScaleY() * distance / lastDistance);
                view.setRotation(view.getRotation() + angle - lastAngle);
            }
        }
        lastX = x;
        lastY = y;
        lastDistance = distance;
        lastAngle = angle;
        return true;
    }
}
