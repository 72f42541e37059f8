/*
 * Draws a circle for a Shape whose radius follows the target: update replaces it with half the
 * larger side of the Locatable's bounds, and draw grows it by the extra radius passed in.
 */
package ua.in.citybus.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ua.in.citybus.materialshowcaseview.target.Locatable;

public class CircleShape implements Shape {

    private int radius = 200;
    private boolean autoSize = true;

    public CircleShape() {
    }

    public CircleShape(int radius) {
        this.radius = radius;
    }

    public CircleShape(Rect bbox) {
        this(radiusOf(bbox));
    }

    public CircleShape(Locatable locatable) {
        this(locatable.getBounds());
    }

    /**
     * Integer half of the larger side, so 120 by 80 gives 60 and 101 by 50 gives 50.
     */
    public static int radiusOf(Rect bbox) {
        return Math.max(bbox.width(), bbox.height()) / 2;
    }


    @Override
    public int getHeight() {
        return radius * 2;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int r) {
        // A radius of zero or below draws nothing, whatever r is.
        if (radius > 0) {
            canvas.drawCircle(x, y, radius + r, paint);
        }
    }

    @Override
    public void update(Locatable locatable) {
        if (autoSize) {
            this.radius = radiusOf(locatable.getBounds());
        }
    }
}
