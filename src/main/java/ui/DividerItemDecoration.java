/*
 * Lines a RecyclerView with dividers: getItemOffsets reserves the divider's height below every
 * row, and onDraw paints into that space for each attached child except the adapter's last item. A
 * missing divider drawable disables both.
 */
package ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider under every row but the last, starting indent pixels from the row's start edge.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int indent;
    /**
     * Reused on every draw to avoid allocating per row.
     */
    private final Rect bounds = new Rect();

    /**
     * @param drawableRes divider drawable, or 0 for the theme's android:listDivider
     * @param indent      start indent in pixels
     */
    public DividerItemDecoration(Context context, int drawableRes, int indent) {
        if (drawableRes != 0) {
            divider = ContextCompat.getDrawable(context, drawableRes);
        } else {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            // Null when the theme defines no list divider; onDraw and getItemOffsets then do
            // nothing.
            divider = a.getDrawable(0);
            a.recycle();
        }
        this.indent = indent;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // In right-to-left layout the indent moves to the right end, so it always sits on the
        // start side.
        int left = parent.getPaddingLeft() + (rtl ? 0 : indent);
        int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? indent : 0);
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Children without an adapter position (such as rows on their way out) get no divider,
            // nor does the last item.
            if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adding translationY lets the divider follow a row while it animates.
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            divider.setBounds(left, bottom - divider.getIntrinsicHeight(), right, bottom);
            // Fading rows fade their divider too; the alpha stays set on the shared drawable until
            // the next row sets its own.
            divider.setAlpha((int) (child.getAlpha() * 255));
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space is reserved under every row, the last included, even though no divider is drawn
        // there.
        outRect.set(0, 0, 0, divider == null ? 0 : divider.getIntrinsicHeight());
    }
}
