// Stand-in for SpinKit's Circle: a ring of 12 dots, the brightest one stepping round with the
// clock; each draw asks for the next frame.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class Circle extends Drawable {
    private static final int DOTS = 12;
    private static final long STEP_MS = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    public Circle() {
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float dotRadius = Math.min(bounds.width(), bounds.height()) / 14f;
        int head = (int) (SystemClock.uptimeMillis() / STEP_MS % DOTS);
        canvas.save();
        for (int i = 0; i < DOTS; i++) {
            // age 0 is the brightest dot; older dots fade and shrink behind it
            int age = (head - i + DOTS) % DOTS;
            paint.setAlpha(alpha * (DOTS - age) / DOTS);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY() - 6 * dotRadius,
                    dotRadius * (1f - age / (2f * DOTS)), paint);
            canvas.rotate(360f / DOTS, bounds.exactCenterX(), bounds.exactCenterY());
        }
        canvas.restore();
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
