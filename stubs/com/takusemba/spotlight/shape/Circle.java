// Stand-in for Spotlight's Circle shape.
package com.takusemba.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Circle implements Shape {
    private final float radius;

    public Circle(float radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, float cx, float cy, Paint paint) {
        // Drawn at full radius at once here; Spotlight's Circle grows in over its duration.
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
