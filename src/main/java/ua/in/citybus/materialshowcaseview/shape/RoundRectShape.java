/*
 * Draws a rounded rectangle sized like the target and centred on the point given to draw, with
 * corner radii rx and ry fixed at construction; update only replaces width and height from the
 * Locatable's bounds.
 */
package ua.in.citybus.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ua.in.citybus.materialshowcaseview.target.Locatable;

public class RoundRectShape implements Shape {

    private Rect bounds;
    private int width = 0;
    private int height = 0;
    private int rx = 0;
    private int ry = 0;
    private boolean autoSize = true;

    public RoundRectShape(Rect bounds, int rx, int ry) {
        this.height = bounds.height();
        this.width = bounds.width();
        this.rx = rx;
        this.ry = ry;
        updateBounds();
    }

    /**
     * Rebuilds the origin-centred box from integer halves of width and height, so an 80 by 30
     * target gives (-40, -15, 40, 15).
     */
    private void updateBounds() {
        bounds = new Rect(
                -width / 2,
                -height / 2,
                width / 2,
                height / 2
        );
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int r) {
        // An empty box draws nothing; otherwise it is moved to (x, y), grown by r on each side and
        // passed on as a float RectF.
        if (!bounds.isEmpty()) {
            canvas.drawRoundRect(
                    new RectF(
                            x + bounds.left - r,
                            y + bounds.top - r,
                            x + bounds.right + r,
                            y + bounds.bottom + r
                    ), rx, ry,
                    paint);
        }
    }

    @Override
    public void update(Locatable locatable) {
        if (autoSize) {
            Rect newBounds = locatable.getBounds();
            this.height = newBounds.height();
            this.width = newBounds.width();
            updateBounds();
        }
    }
}
