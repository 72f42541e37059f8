/*
 * Builds marker bitmaps by inflating a layout, setting its label, padding and layered circle
 * background, then measuring and drawing that view into a square bitmap. The static buildBitmap
 * adds a heading arc or pointer, and drawRing adds an outline. The constructor runs configure,
 * which creates the view, text view and shapes, so makeIcon, setStyle and setFillColor need an
 * instance. Every construction and every static setter overwrites the static sizes. The shared
 * Paint and the instance's view are changed in place on each call.
 */
package app.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import ua.in.citybus.lviv.R;

/**
 * Renders round map marker bitmaps with a label and a speed arc or pointer. Sizing fields are static and
 * shared, so the last configured instance's settings also drive the static buildBitmap.
 */
public class BitmapIconBuilder {

    /**
     * Taken from system resources when the class loads, not from the context.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    private static float strokeWidth = 2.5f;
    /**
     * Padding is the stroke in pixels, rounded up. 2.5 × density 3.0 = 7.5, which becomes 8.
     */
    private static int markerPadding = (int) Math.ceil(strokeWidth * density);
    /**
     * markerSize is in dp and is turned into pixels by density. arcExtra is in degrees, and
     * arcScale is degrees per unit of speed.
     */
    private static int markerSize = 26;
    private static int arcExtra = 5;
    private static float arcScale = 2.0f;
    /**
     * Created on first use. Each draw sets its colour, alpha and width before drawing, because
     * earlier calls leave theirs behind.
     */
    private static Paint sharedPaint;
    /**
     * Draw a pointer towards the heading instead of the speed arc.
     */
    public static boolean pointerEnabled;
    private final Context context;
    private TextView textView;
    private ShapeDrawable whiteCircle;
    private ShapeDrawable fillShape;
    private ShapeDrawable innerShape;
    private LayerDrawable layerDrawable;
    private ViewGroup view;

    public BitmapIconBuilder(Context context) {
        this.context = context;
        // A static flag, so the newest builder decides pointer drawing for all callers of
        // buildBitmap.
        pointerEnabled = Settings.isMarkerPointerEnabled();
        configure(Settings.getMarkerSize(),
                Settings.getMarkerRingWidth(),
                Settings.getMarkerSpeedMultiplier(),
                Settings.getMarkerZeroSpeedAngle());
    }

    public static void setSpeedMultiplier(float scale) {
        arcScale = scale;
    }

    /**
     * Padding is derived before createDrawable uses it. The view must exist before setStyle, which
     * sets its background and text appearance.
     */
    private void configure(int size, float width, float multiplier, int extra) {
        strokeWidth = width;
        markerPadding = (int) Math.ceil(strokeWidth * density);
        markerSize = size;
        arcScale = multiplier;
        arcExtra = extra;

        layerDrawable = createDrawable(0);
        view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.map_marker, null);
        textView = view.findViewById(R.id.marker_text);
        textView.setPadding(markerPadding + 1, markerPadding + 1, markerPadding + 1, markerPadding + 1);
        setStyle(0);
    }

    /**
     * Draws the speed arc, or with pointerEnabled a pointer, in color towards heading. With inPlace
     * the arc is drawn on icon itself, which must then be mutable (bitmaps from drawToBitmap
     * qualify); otherwise icon is left as it is and a new bitmap is returned. The pointer needs
     * room outside the circle, so it always gives a new, larger bitmap. flipped adds the ring of
     * createIcon.
     */
    public static Bitmap buildBitmap(Bitmap icon, int color, int heading, int speed, boolean flipped, boolean inPlace) {
        // Speed 20 × scale 2.0 + extra 5 = a sweep of 45°. A stopped vehicle still shows an arc of
        // arcExtra degrees.
        float sweepAngle = speed * arcScale + arcExtra;

        Paint paint = getPaint();
        paint.setColor(color);
        // Alpha is set after setColor, which replaces the alpha with the colour's own.
        paint.setAlpha(204);

        Bitmap bitmap;
        // The pointer reaches one ring width plus a third of the icon beyond the circle.
        int reach = pointerEnabled ? markerPadding + icon.getWidth() / 3 : 0;
        if (pointerEnabled) {
            bitmap = Bitmap.createBitmap(icon.getWidth() + 2 * reach, icon.getHeight() + 2 * reach, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float cx = bitmap.getWidth() / 2f;
            float cy = bitmap.getHeight() / 2f;
            float radius = icon.getWidth() / 2f;
            // A triangle whose base spans the sweep on the circle and whose tip points at the
            // heading; heading 0 points up. The icon is drawn over the base.
            double h = Math.toRadians(heading);
            // Half the sweep is capped at 75°, so the base never spans more than 150° of the
            // circle. A 45° sweep gives 22.5°.
            double half = Math.toRadians(Math.min(sweepAngle, 150f) / 2);
            Path path = new Path();
            // x uses sin and y uses minus cos because canvas y grows downward, so heading 90
            // points right.
            path.moveTo(cx + (float) ((radius + reach) * Math.sin(h)), cy - (float) ((radius + reach) * Math.cos(h)));
            path.lineTo(cx + (float) (radius * Math.sin(h - half)), cy - (float) (radius * Math.cos(h - half)));
            path.lineTo(cx + (float) (radius * Math.sin(h + half)), cy - (float) (radius * Math.cos(h + half)));
            path.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            // STROKE is restored because the arc and drawRing rely on the shared paint's stroke
            // style.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawBitmap(icon, reach, reach, null);
        } else {
            // The copy is made mutable, which Canvas needs in order to draw on it.
            bitmap = inPlace ? icon : icon.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);

            // Half the padding plus 1 centres the stroke on the ring. Padding 8 gives an inset of 5.
            float inset = markerPadding / 2f + 1f;
            RectF rect = new RectF(inset, inset, canvas.getWidth() - inset, canvas.getHeight() - inset);
            // The stroke width matches the padding + 1 of the text and the fill inset, so the arc
            // covers the white ring.
            paint.setStrokeWidth(markerPadding + 1);

            // Canvas angles start at 3 o'clock, so subtracting 90 puts heading 0 at the top.
            // Subtracting half the sweep centres the arc on the heading. Heading 0 with a 45° sweep
            // starts at -112.5.
            canvas.drawArc(rect, heading - 90 - sweepAngle / 2, sweepAngle, false, paint);
        }
        if (flipped) {
            // The radius comes from the icon, and the icon is centred, so the ring also lands on
            // the circle's edge in a pointer bitmap.
            drawRing(bitmap, icon.getWidth() / 2f, color);
        }
        return bitmap;
    }

    /**
     * A copy of icon with a ring in color along its edge: the look of a flipped marker that has
     * no heading to show.
     */
    public static Bitmap createIcon(Bitmap icon, int color) {
        Bitmap bitmap = icon.copy(Bitmap.Config.ARGB_8888, true);
        drawRing(bitmap, icon.getWidth() / 2f, color);
        return bitmap;
    }

    private static void drawRing(Bitmap bitmap, float radius, int color) {
        Paint paint = getPaint();
        paint.setColor(color);
        // The width is at least 1 px, e.g. 3 px at density 3. Shrinking the radius by half the
        // width keeps the stroke inside the icon's edge.
        float width = Math.max(1f, density);
        paint.setStrokeWidth(width);
        new Canvas(bitmap).drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius - width / 2f, paint);
    }

    public static void setZeroSpeedAngle(int extra) {
        arcExtra = extra;
    }

    public static void setMarkerSize(int size) {
        markerSize = size;
    }

    /**
     * The result is used as an sp text size by renderWithColor.
     */
    private float textSizeFor(CharSequence text) {
        // Marker 26 minus 2 × 2.5 = 21. Labels of one or two characters get 12, three get 10, and
        // four or more get 8. An empty label falls to the default 0.40.
        float availableWidth = markerSize - strokeWidth * 2f;
        float scale;
        switch (text.length()) {
            case 1:
            case 2:
                scale = 0.60f;
                break;
            case 3:
                scale = 0.50f;
                break;
            default:
                scale = 0.40f;
                break;
        }
        return (float) Math.floor(availableWidth * scale);
    }

    private LayerDrawable createDrawable(int colorNumber) {
        // The same colour fills both innerShape and fillShape, so only whiteCircle differs.
        int fillColor = getColor(colorNumber);

        innerShape = new ShapeDrawable(new OvalShape());
        innerShape.getPaint().setColor(fillColor);

        whiteCircle = new ShapeDrawable(new OvalShape());
        whiteCircle.getPaint().setColor(Color.WHITE);

        fillShape = new ShapeDrawable(new OvalShape());
        fillShape.getPaint().setColor(fillColor);
        // inset == markerPadding + 1
        int inset = markerPadding + 1;

        // The inset calls index this array, so reordering the shapes changes which layer is inset.
        // The fill layer is inset by padding + 1, leaving whiteCircle visible as a ring, and
        // innerShape shows as a 1 px outer edge.
        LayerDrawable layer = new LayerDrawable(new Drawable[]{innerShape, whiteCircle, fillShape});
        // border
        layer.setLayerInset(1, 1, 1, 1, 1);
        // inner circle
        layer.setLayerInset(2, inset, inset, inset, inset);

        return layer;
    }

    private static Paint getPaint() {
        if (sharedPaint == null) {
            sharedPaint = new Paint();
            sharedPaint.setStyle(Paint.Style.STROKE);
        }
        return sharedPaint;
    }

    private Bitmap drawToBitmap() {
        // measure view size
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED lets the label take its natural width first.
        view.measure(measureSpec, measureSpec);

        int width = view.getMeasuredWidth();
        int size = (int) (markerSize * density);

        // Short labels measure narrower than the marker, so the view is remeasured at the marker
        // size. Wider labels keep their width, and the bitmap grows past getSize().
        if (width < size) {
            width = size;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            // The same exact spec is used for both axes, so the view measures square.
            view.measure(widthSpec, widthSpec);
        }
        // Height is forced to the width, so the bitmap is always square.
        view.layout(0, 0, width, width);

        // transparent background
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        // A transparent fill keeps the corners outside the circle clear.
        bitmap.eraseColor(Color.TRANSPARENT);

        // render view to bitmap
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    public int getSize() {
        // Marker size in pixels, the side of a bitmap whose label fits the marker.
        return (int) (markerSize * density);
    }

    public Bitmap makeIcon(CharSequence text) {
        return renderWithColor(text, Color.WHITE);
    }

    public Bitmap renderWithColor(CharSequence label, int color) {
        // The colour applies to both the ring and the text. Each call overwrites the shared view,
        // so returned bitmaps are snapshots.
        whiteCircle.getPaint().setColor(color);
        if (textView != null) {
            textView.setText(label);
            textView.setTextColor(color);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(label));
        }
        return drawToBitmap();
    }

    // recreate layerDrawable after changing stroke size
    public void setRingWidth(float width, int colorNumber) {
        // The static fields change, so every builder and buildBitmap use the new width.
        strokeWidth = width;
        markerPadding = (int) Math.ceil(strokeWidth * density);
        textView.setPadding(markerPadding + 1, markerPadding + 1, markerPadding + 1, markerPadding + 1);
        // New shapes take the colour of colorNumber, replacing any earlier setFillColor, and
        // whiteCircle returns to white until the next renderWithColor.
        layerDrawable = createDrawable(colorNumber);
        // The view's background must point at the new drawable, or it keeps drawing the old
        // insets.
        ViewCompat.setBackground(view, layerDrawable);
    }

    public void setStyle(int index) {
        // Index 14 gives markerColor2. A negative index leaves a negative remainder, which selects
        // the default markerColor.
        setFillColor(getColor(index % 12));
        // renderWithColor later sets its own text colour and size, which override this appearance.
        TextViewCompat.setTextAppearance(textView, R.style.AppTheme_MarkerIcon_TextAppearance_Light);
    }

    public void setFillColor(int color) {
        fillShape.getPaint().setColor(color);
        innerShape.getPaint().setColor(color);
        // The background is set again so the view keeps pointing at the current layerDrawable.
        ViewCompat.setBackground(view, layerDrawable);
    }

    public int getColor(int index) {
        int colorId;
        if (index < 0) {
            colorId = R.color.markerColor;
        } else {
            // Locale.US keeps the digits ASCII, so the name matches resources such as
            // markerColor3.
            String resourceName = String.format(Locale.US, "markerColor%d", index);
            colorId = UiUtils.getResourceId(context, resourceName, "color");
        }
        return ContextCompat.getColor(context, colorId);
    }
}
