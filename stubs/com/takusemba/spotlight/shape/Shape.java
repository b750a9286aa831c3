// Stand-in for Spotlight's Shape: draws itself centred on a point.
package com.takusemba.spotlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Shape {
    void draw(Canvas canvas, float cx, float cy, Paint paint);
}
