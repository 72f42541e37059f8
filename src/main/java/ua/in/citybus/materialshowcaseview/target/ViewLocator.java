/*
 * Reports a View's centre and bounds in window coordinates, as a Locatable.
 */
package ua.in.citybus.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewLocator implements Locatable {

    private final View view;

    public ViewLocator(View view) {
        this.view = view;
    }

    @Override
    public Point getCenter() {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);

        // Adds half the laid-out size to the window position, so a view at (40, 100) sized 200 by
        // 50 centres at (140, 125).
        int x = xy[0] + view.getWidth() / 2;
        int y = xy[1] + view.getHeight() / 2;

        return new Point(x, y);
    }

    @Override
    public Rect getBounds() {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // Bounds use the measured sizes, unlike getCenter, which uses the laid-out width and
        // height.
        return new Rect(
                xy[0],
                xy[1],
                xy[0] + view.getMeasuredWidth(),
                xy[1] + view.getMeasuredHeight()
        );
    }
}
