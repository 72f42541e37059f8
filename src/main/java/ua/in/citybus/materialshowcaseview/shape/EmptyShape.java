/*
 * A Shape with zero height whose draw and update do nothing, so callers can use it where no
 * outline should appear.
 */
package ua.in.citybus.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import ua.in.citybus.materialshowcaseview.target.Locatable;

public class EmptyShape implements Shape {

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int radius) {
    }

    @Override
    public void update(Locatable locatable) {
    }
}
