/*
 * Models an item in two roles. The first constructor builds a falling game object with position,
 * speed and icon bitmap; the second builds a shop entry with name, cost and selected/bought flags.
 * For falling items, update moves the item down, and once it passes the bottom, goToStart respawns
 * it at a random x above the top.
 */
package com.application.simeon.tap4fun.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Random;

public class Item {
    private static final double MAX_SPEED = 1.7;
    private static final int MIN_Y = -2;

    private Random generator = new Random();

    private int x;
    private int y;
    private int maxX;
    private int maxY;
    private double speed;
    private String iconName;
    private String itemName;
    private Bitmap itemIconBitmap;
    private int coordinateDiffer;
    private boolean isPuzzlePart;
    private int cost;
    private boolean selected;
    private boolean bought;

    public Item(Context context, String itemIcon, int screenX, int screenY, int coordinateDiffer, boolean isPuzzlePart) {
        this.iconName = itemIcon;
        this.coordinateDiffer = coordinateDiffer;
        this.isPuzzlePart = isPuzzlePart;
        this.itemIconBitmap = getBitmapByIconName(context, itemIcon);

        speed = 0.3;
        // Subtracting the icon width keeps a random x from placing the icon past the right edge;
        // screenX must exceed that width, since nextInt needs a positive bound.
        maxX = screenX - getBitmapByIconName(context, itemIcon).getWidth();
        maxY = screenY - 50;

        x = generator.nextInt(maxX);
        // coordinateDiffer staggers the start height, e.g. 100 starts the item at y = -102.
        y = MIN_Y - this.coordinateDiffer;
    }

    public Item(String itemName, String iconName, boolean selected, int cost, boolean bought) {
        this.itemName = itemName;
        this.iconName = iconName;
        this.cost = cost;
        this.selected = selected;
        this.bought = bought;
    }

    public int update(boolean withSlide, Integer lifes) {
        // The compound assignment truncates to int: at speed 0.3 each call adds 7.5, so y = -2
        // becomes 5.
        y += 25 * speed;
        if(y > maxY) {
            if(withSlide) {
                // lifes is a local copy of the boxed value, so the caller only sees the decrement
                // through the return value.
                lifes -=  1;
            }
            goToStart();
        }
        return lifes;
    }

    public void goToStart() {
        // A puzzle part stops at its start position after its first reset, since update then adds
        // 0 to y.
        if (isPuzzlePart) {
            speed = 0;
        } else if (speed < MAX_SPEED) {
            // Each reset adds 0.009, so climbing from 0.3 to about 1.7 takes roughly 156 resets;
            // the check comes before the addition, so speed may end slightly above MAX_SPEED.
            speed += 0.009;
        }

        x = generator.nextInt(maxX);
        y = MIN_Y - coordinateDiffer;
    }

    public void swapItem() {
        y -= 800;
    }

    public ArrayList<Integer[]> getCoordinates(int index, ArrayList<Integer[]> coordinates) {
        // Writes into the existing entry at index and returns the same list. That index must
        // already hold an array of at least two elements.
        coordinates.get(index)[0] = x;
        coordinates.get(index)[1] = y;

        return coordinates;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setBought() {
        this.bought = true;
    }

    public boolean isBought() {
        return bought;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getCost() {
        return cost;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Bitmap getItemIconBitmap() {
        return itemIconBitmap;
    }

    public String getIconName() {
        return iconName;
    }

    public String getItemName() {
        return itemName;
    }

    private int getIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private Bitmap getBitmapByIconName(Context context, String name) {
        return BitmapFactory.decodeResource(context.getResources(), getIdentifier(context, name));
    }
}
