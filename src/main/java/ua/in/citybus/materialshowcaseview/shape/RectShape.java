/*
 * Draws a rectangle sized like the target and centred on the point given to draw; update re-reads
 * the Locatable's bounds, and fullWidth replaces the width with Integer.MAX_VALUE.
 */
package ua.in.citybus.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ua.in.citybus.materialshowcaseview.target.Locatable;

public class RectShape implements Shape {

    private Rect bounds;
    private boolean fullWidth = false;
    private int width = 0;
    private int height = 0;
    private boolean autoSize = true;

    public RectShape(Rect bounds, boolean fullWidth) {
        this.fullWidth = fullWidth;
        this.height = bounds.height();
        this.width = fullWidth
                ? Integer.MAX_VALUE : bounds.width();
        updateBounds();
    }

    /**
     * Integer halves centre the size on the origin: 100 by 40 gives (-50, -20, 50, 20), and an odd
     * width of 101 spans only 100.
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
        if (!bounds.isEmpty()) {
            // Shifts the origin-centred box to (x, y) and grows each side by r, so at (300, 200)
            // with r 10 the 100 by 40 box covers 240 to 360 across and 170 to 230 down.
            canvas.drawRect(
                    x + bounds.left - r,
                    y + bounds.top - r,
                    x + bounds.right + r,
                    y + bounds.bottom + r,
                    paint);
        }
    }

    @Override
    public void update(Locatable locatable) {
        if (autoSize) {
            Rect newBounds = locatable.getBounds();
            this.height = newBounds.height();
            this.width = fullWidth
                    ? Integer.MAX_VALUE : newBounds.width();
            updateBounds();
        }
    }
}
