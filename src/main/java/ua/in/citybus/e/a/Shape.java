package ua.in.citybus.e.a;

import android.graphics.Canvas;
import android.graphics.Paint;

import ua.in.citybus.e.b.Locatable;

/**
 * Drawable marker outline that can be resized from the bounds of a Locatable.
 */
public interface Shape {

    int getHeight();

    /**
     * The last argument widens the shape outward by that many pixels on every side.
     */
    void draw(Canvas canvas, Paint paint, int x, int y, int radius);

    void update(Locatable locatable);
}
