/*
 * Click handler that keeps five values given at construction. On each click it passes them,
 * followed by the clicked view, to the static StopSheetController.onFilterToggleClick. The
 * listener has no state that changes.
 */
package app.map;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public final class ControlClickListener implements View.OnClickListener {
    public final StopSheetController sheet;
    public final ViewGroup container;
    public final int offset;
    public final DisplayMetrics metrics;
    public final ViewGroup content;

    public ControlClickListener(StopSheetController sheet, ViewGroup container, int offset, DisplayMetrics metrics, ViewGroup content) {
        this.sheet = sheet;
        this.container = container;
        this.offset = offset;
        this.metrics = metrics;
        this.content = content;
    }

    @Override
    public final void onClick(View view) {
        // The argument order is fixed: the five captured fields come first and the clicked view
        // comes last.
        StopSheetController.onFilterToggleClick(sheet, container, offset, metrics, content, view);
    }
}
