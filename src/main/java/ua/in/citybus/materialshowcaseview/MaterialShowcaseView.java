/*
 * Draws one tutorial step as an overlay added to the activity's decor view. onDraw paints the
 * mask, and the Shape erases the hole. updateTarget runs on every global layout, moves the hole
 * with the target, and puts the text box above or below it. show, hide, detach and
 * onDetachedFromWindow share three flags. dismissed marks a step that is over, displayed makes
 * onDisplayed fire once on the first sized layout, and dismissedFired makes onDismissed fire once,
 * whichever path ends the step. Builder writes fields directly and picks the shape only in build.
 */
package ua.in.citybus.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import ua.in.citybus.materialshowcaseview.shape.CircleShape;
import ua.in.citybus.materialshowcaseview.shape.EmptyShape;
import ua.in.citybus.materialshowcaseview.shape.RectShape;
import ua.in.citybus.materialshowcaseview.shape.RoundRectShape;
import ua.in.citybus.materialshowcaseview.shape.Shape;
import ua.in.citybus.materialshowcaseview.target.Locatable;
import ua.in.citybus.materialshowcaseview.target.ViewLocator;
import ua.in.citybus.lviv.R;

/**
 * One tutorial step: a dark overlay over the whole window with a hole around the target, and a
 * box with a title, a text, a "next" button and an optional "skip" button placed above or below
 * the hole. With an id the step is shown once: its status ("status_<id>" in
 * "material_showcaseview_prefs") is -1 once shown, 0 while pending.
 */
public class MaterialShowcaseView extends FrameLayout {

    /**
     * Notified once when the overlay leaves the window. The listener is then cleared.
     */
    interface DetachedListener {
        void onShowcaseDetached(MaterialShowcaseView showcase);
    }

    /**
     * updateTarget compares against NONE by identity to centre the box.
     */
    private Locatable target = Locatable.NONE;
    private Shape shape = new EmptyShape();
    private int shapePadding;
    private int contentMargin;
    private int offset;
    private String id;
    private ShowcaseListener listener;
    private DetachedListener detachedListener;
    private OnClickListener skipListener;

    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A mostly opaque dark colour painted over the whole view before the hole is erased.
     */
    private final int maskColor = Color.argb(0xDD, 0x10, 0x10, 0x10);
    private final View contentBox;
    private final TextView titleView;
    private final TextView contentView;
    private final TextView dismissButton;
    private final TextView skipButton;

    private boolean dismissed;
    private boolean displayed;
    private boolean dismissedFired;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateTarget;

    MaterialShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; this turns the mask drawing on.
        setWillNotDraw(false);
        // A clickable overlay takes all touches, so the screen below cannot be used during the
        // step.
        setClickable(true);
        // The hardware layer gives the view its own buffer, so the CLEAR paint erases only the
        // mask and not the activity beneath it.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        eraser.setColor(Color.TRANSPARENT);
        // CLEAR makes the pixels the shape covers fully transparent, which cuts the hole through
        // the mask.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Inflating against this view gives the box FrameLayout.LayoutParams, which updateTarget
        // casts to and edits.
        contentBox = LayoutInflater.from(context).inflate(R.layout.showcase_content, this, false);
        addView(contentBox);
        titleView = contentBox.findViewById(R.id.showcase_title);
        contentView = contentBox.findViewById(R.id.showcase_content);
        dismissButton = contentBox.findViewById(R.id.showcase_button);
        skipButton = contentBox.findViewById(R.id.showcase_skip);
        dismissButton.setOnClickListener(v -> hide());
        skipButton.setOnClickListener(this::onSkipClick);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    private void onSkipClick(View view) {
        if (skipListener != null) {
            skipListener.onClick(view);
        } else {
            hide();
        }
    }

    public void setSkipListener(OnClickListener skipListener) {
        this.skipListener = skipListener;
    }

    void setDetachedListener(DetachedListener detachedListener) {
        this.detachedListener = detachedListener;
    }

    /**
     * Adds the overlay to the activity's window. Returns false, showing nothing, when this step
     * was already shown.
     */
    public boolean show(Activity activity) {
        // Each instance is single-use: once it is attached or ended, it cannot be shown again.
        if (getParent() != null || dismissed) {
            return false;
        }
        if (id != null) {
            SharedPreferences prefs = getPrefs(activity);
            if (prefs.getInt("status_" + id, 0) == -1) {
                return false;
            }
            // The step is marked shown when it is shown. onDetachedFromWindow puts the status back
            // to 0 if the overlay goes away without a dismissal.
            prefs.edit().putInt("status_" + id, -1).apply();
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener runs on every layout pass, including the first one after attaching, which
        // is when the overlay gets its size.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return true;
    }

    /**
     * Fades out, then detaches. Counts as a dismissal: the step stays done.
     */
    public void hide() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // A step that was never attached skips the fade and fires the dismissal directly.
        if (getParent() == null) {
            fireDismissed();
            return;
        }
        // detach runs after the 300 ms fade. onDetachedFromWindow then sees dismissed already true
        // and leaves the status at -1.
        animate().alpha(0f).setDuration(300).withEndAction(this::detach).start();
    }

    /**
     * Removes the overlay from the window at once. Safe to call more than once.
     */
    public void detach() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is removed first, so updateTarget stops following the target once the view
        // is detached.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (!dismissed && id != null) {
            // Torn down without a dismissal (e.g. rotation): the step is pending again.
            getPrefs(getContext()).edit().putInt("status_" + id, 0).apply();
        }
        // This is set for every detach, so show refuses this instance afterwards.
        dismissed = true;
        fireDismissed();
        if (detachedListener != null) {
            // The field is cleared before the call, so a second detach cannot notify twice.
            DetachedListener l = detachedListener;
            detachedListener = null;
            l.onShowcaseDetached(this);
        }
    }

    private void fireDismissed() {
        if (!dismissedFired) {
            dismissedFired = true;
            if (listener != null) {
                listener.onDismissed(this);
            }
        }
    }

    /**
     * Follows the target's place and size, and puts the text box on the side with more room.
     */
    private void updateTarget() {
        // A zero size means the first layout has not happened yet. Returning here also delays
        // onDisplayed until the overlay is sized.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The shape is refreshed from the target's current place on every pass.
        shape.update(target);
        Point center = target.getCenter();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentBox.getLayoutParams();
        int[] before = {params.gravity, params.topMargin, params.bottomMargin, params.leftMargin};
        params.leftMargin = contentMargin;
        params.rightMargin = contentMargin;
        if (target == Locatable.NONE) {
            params.gravity = Gravity.CENTER;
            params.topMargin = 0;
            params.bottomMargin = 0;
        } else {
            // The distance from the centre to the edge of the hole. For example, shape height 100
            // with padding 10 gives 60.
            int radius = shape.getHeight() / 2 + shapePadding;
            // A target in the lower half puts the box at the bottom, ending above the hole. For
            // example, view height 2000, centre y 1500, radius 60 and offset 20 give bottomMargin
            // 2000-1500+60+20 = 580.
            if (center.y > getHeight() / 2) {
                params.gravity = Gravity.BOTTOM;
                params.topMargin = 0;
                params.bottomMargin = getHeight() - center.y + radius + offset;
            } else {
                params.gravity = Gravity.TOP;
                // For example, centre y 400, radius 60 and offset 20 give topMargin 480, just
                // below the hole.
                params.topMargin = center.y + radius + offset;
                params.bottomMargin = 0;
            }
        }
        // Laid out again only when the box moved: a new layout calls this listener again.
        if (!java.util.Arrays.equals(before, new int[] {params.gravity, params.topMargin, params.bottomMargin, params.leftMargin})) {
            contentBox.setLayoutParams(params);
        }
        // The view is redrawn on every pass, because the hole may have moved even when the box did
        // not.
        invalidate();
        if (!displayed) {
            displayed = true;
            if (listener != null) {
                listener.onDisplayed(this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColor);
        Point center = target.getCenter();
        // The hole is erased around the target's current centre and widened by shapePadding.
        shape.draw(canvas, eraser, center.x, center.y, shapePadding);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcase;
        /**
         * Shape choice flags. The later of withRectangleShape and withOvalShape wins, and
         * withoutTarget overrides both in build.
         */
        private boolean rectangle;
        private boolean oval;
        private boolean noTarget;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcase = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View view) {
            showcase.target = new ViewLocator(view);
            noTarget = false;
            return this;
        }

        public Builder withoutTarget() {
            showcase.target = Locatable.NONE;
            noTarget = true;
            return this;
        }

        /**
         * The first value widens the hole around the target, the second is the text box's side
         * margin; both in pixels.
         */
        public Builder setPadding(int shapePadding, int contentMargin) {
            showcase.shapePadding = shapePadding;
            showcase.contentMargin = contentMargin;
            return this;
        }

        /**
         * Extra distance in pixels between the hole and the text box; may be negative.
         */
        public Builder setOffset(int offset) {
            showcase.offset = offset;
            return this;
        }

        public Builder setTitleText(int resId) {
            showcase.titleView.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            showcase.contentView.setText(resId);
            return this;
        }

        public Builder setDismissText(int resId) {
            showcase.dismissButton.setText(resId);
            return this;
        }

        public Builder setSkipText(int resId) {
            showcase.skipButton.setText(resId);
            // The skip button is visible only when a skip text is set.
            showcase.skipButton.setVisibility(VISIBLE);
            return this;
        }

        public Builder setId(String id) {
            // Without an id the status is never stored, so the step shows every time.
            showcase.id = id;
            return this;
        }

        public Builder setListener(ShowcaseListener listener) {
            showcase.listener = listener;
            return this;
        }

        public Builder withRectangleShape() {
            rectangle = true;
            oval = false;
            return this;
        }

        public Builder withOvalShape() {
            oval = true;
            rectangle = false;
            return this;
        }

        public MaterialShowcaseView build() {
            // The shape starts from the target's bounds at build time, and updateTarget refreshes
            // it on each layout.
            Locatable target = showcase.target;
            if (noTarget) {
                showcase.shape = new EmptyShape();
            } else if (rectangle) {
                showcase.shape = new RectShape(target.getBounds(), false);
            } else if (oval) {
                // Corner radii larger than the box give round ends (a pill around the target).
                int r = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                        activity.getResources().getDisplayMetrics().heightPixels);
                showcase.shape = new RoundRectShape(target.getBounds(), r, r);
            } else {
                // A circle is the shape used when none was chosen.
                showcase.shape = new CircleShape(target);
            }
            return showcase;
        }
    }
}
