/*
 * Lets a showcase ask any target for its centre point and bounding box. The NONE constant gives a
 * fixed off-screen location for showcases that have no real target.
 */
package ua.in.citybus.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Something on screen a showcase can point at: its centre and bounds in window coordinates.
 */
public interface Locatable {

    /**
     * No target: a point far off screen with a small box, for showcases with centred text only.
     */
    Locatable NONE = new Locatable() {
        @Override
        public Point getCenter() {
            return new Point(1000000, 1000000);
        }

        @Override
        public Rect getBounds() {
            Point center = getCenter();
            // A square 190 across, centred on getCenter and built anew on each call.
            return new Rect(center.x - 95, center.y - 95, center.x + 95, center.y + 95);
        }
    };

    Point getCenter();

    Rect getBounds();
}
