/*
 * Keeps a tap position and a drawable looked up by name, and counts update calls so that isActive
 * turns false after a fixed number of them. Callers draw the bitmap at x, y until then.
 */
package com.application.simeon.tap4fun.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The short-lived mark drawn where the player tapped. It stays active for a fixed number of frames.
 */
public class ClickEffect {
    /**
     * isActive holds before the first update and after the ninth, and is false from the tenth
     * update on.
     */
    private static final int FRAMES = 10;

    private Bitmap bitmapIcon;
    private float x;
    private float y;
    private int frame = 0;

    public ClickEffect(Context context, String iconName, float x, float y) {
        this.x = x;
        this.y = y;
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        this.bitmapIcon = BitmapFactory.decodeResource(context.getResources(), id);
    }

    public void update() {
        frame++;
    }

    public boolean isActive() {
        return frame < FRAMES;
    }

    public Bitmap getBitmapIcon() {
        return bitmapIcon;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
