/*
 * Turns a map camera into a scale bar: update computes metres per screen pixel from zoom, latitude
 * and density, picks a round distance with roundDistance, and stores the bar's pixel length and
 * label before invalidating. onDraw only reads those stored fields, so nothing shows until update
 * has run once. onMeasure gives a default size of a 100 dp bar plus one text line.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.lviv.R;

/**
 * A map scale bar: the longest round distance (1, 2 or 5 times a power of ten metres) that fits
 * the view's width, drawn as a line with end ticks under its label.
 */
public class MapScaleView extends View {

    /** Metres per map pixel at zoom 0 on the equator (256 px world, WGS84 circumference). */
    private static final double EQUATOR_METERS_PER_PIXEL = 156543.03392;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used both in the scale maths and for stroke, tick and text sizes.
     */
    private final float density;
    private String label = "";
    /**
     * In pixels; 0 until the first update, which onDraw takes as nothing to draw.
     */
    private float barLength;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
    }

    /**
     * Recomputes the bar for the camera's zoom and latitude. Screen pixels are map pixels times the
     * density, so at zoom 15 on latitude 49.84 one dp is 3.08 m, and a 100 dp wide view shows 200 m
     * on a 65 dp bar.
     */
    public void update(CameraPosition position) {
        double metersPerPixel = EQUATOR_METERS_PER_PIXEL * Math.cos(Math.toRadians(position.target.latitude))
                / Math.pow(2, position.zoom) / density;
        // Subtracting the stroke width leaves room for the square caps, each reaching half a
        // stroke past the line's ends.
        float maxLength = getWidth() - getPaddingLeft() - getPaddingRight() - linePaint.getStrokeWidth();
        if (maxLength <= 0 || metersPerPixel <= 0) {
            // Not laid out yet: a full-width bar is assumed for a 100 dp view.
            maxLength = 100 * density;
        }
        int meters = roundDistance(maxLength * metersPerPixel);
        // The bar is the round distance in pixels, so it is usually shorter than maxLength: 200 m
        // at 3.08 m per pixel gives about 65 px.
        barLength = (float) (meters / metersPerPixel);
        // Round distances of 1000 m or more are whole kilometres (1000, 2000, 5000, ...), so
        // integer division loses nothing.
        label = meters >= 1000
                ? getContext().getString(R.string.map_scale_km, meters / 1000)
                : getContext().getString(R.string.map_scale_m, meters);
        invalidate();
    }

    /**
     * The largest 1, 2 or 5 times a power of ten not above max, e.g. 730 gives 500 and 1.7 gives 1.
     */
    static int roundDistance(double max) {
        // Below one metre, 1 m is used.
        if (max < 1) {
            return 1;
        }
        int power = 1;
        // Raises power to the largest power of ten not above max: for 730, 1 and 10 pass the test
        // against 73, 100 fails, leaving 100.
        while (power <= max / 10) {
            power *= 10;
        }
        // Then the largest of 5, 2 or 1 times power that fits: 730 ≥ 500, so 500; 150 with power
        // 100 gives 100.
        if (max >= 5 * power) {
            return 5 * power;
        }
        return max >= 2 * power ? 2 * power : power;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw before update has set a length.
        if (barLength <= 0) {
            return;
        }
        // Half a stroke is inset so the line and its caps stay inside the padding.
        float left = getPaddingLeft() + linePaint.getStrokeWidth() / 2;
        float bottom = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth() / 2;
        float tick = 4 * density;
        canvas.drawLine(left, bottom, left + barLength, bottom, linePaint);
        canvas.drawLine(left, bottom, left, bottom - tick, linePaint);
        canvas.drawLine(left + barLength, bottom, left + barLength, bottom - tick, linePaint);
        // The label's baseline sits 2 dp above the ticks' tops, starting 2 dp in from the bar's
        // left end.
        canvas.drawText(label, left + 2 * density, bottom - tick - 2 * density, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wraps to a 100 dp bar with one line of text above it.
        int width = resolveSize((int) (100 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // Default height is one text line plus 10 dp for the bar and its ticks.
        int height = resolveSize((int) (textPaint.getTextSize() + 10 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
