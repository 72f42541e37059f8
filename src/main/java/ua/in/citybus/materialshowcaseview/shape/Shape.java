/*
 * Shapes report a height, draw around a centre with an extra radius, and resize themselves from a
 * Locatable.
 */
package ua.in.citybus.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import ua.in.citybus.materialshowcaseview.target.Locatable;

public interface Shape {

    int getHeight();

    void draw(Canvas canvas, Paint paint, int x, int y, int radius);

    void update(Locatable locatable);
}
