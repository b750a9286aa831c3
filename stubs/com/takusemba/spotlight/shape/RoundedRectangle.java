// Stand-in for Spotlight's RoundedRectangle shape.
package com.takusemba.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RoundedRectangle implements Shape {
    private final float height, width, radius;

    public RoundedRectangle(float height, float width, float radius) {
        this.height = height;
        this.width = width;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, float cx, float cy, Paint paint) {
        // Drawn at full size at once here; Spotlight animates it open.
        canvas.drawRoundRect(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2, radius, radius, paint);
    }
}
