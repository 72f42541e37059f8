/*
 * Single-method callback reporting a clicked list cell and its position.
 */
package app.settings;

import android.view.View;

/**
 * Click on a list cell (a colour cell, or a row and its buttons), with the cell's adapter position.
 */
public interface OnColorClickListener {
    void onColorClick(View view, int position);
}
