/*
 * A dialog preference that stores a map zoom as a float and lets the user pick a whole level from
 * 14 to 21. The picker is built in onCreateDialogView, filled from the current zoom in
 * onBindDialogView, and read in onDialogClosed. That value is persisted through setZoom if the
 * change listeners accept it. The initial value is the persisted float or the XML default, each
 * falling back to 14.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * Picker for map zoom
 */
public class ZoomPreference extends DialogPreference {

    private NumberPicker picker;
    private float zoom;

    public ZoomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        // Every set, including the initial one from onSetInitialValue, is handed to persistFloat
        // under this preference's key.
        persistFloat(this.zoom);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker.setMinValue(14);
        picker.setMaxValue(21);
        picker.setWrapSelectorWheel(false);
        // A fractional zoom is truncated, so 15.7 shows as 15. With wrapping off, the picker
        // clamps out-of-range values, so 12 shows as 14.
        picker.setValue((int)getZoom());
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any number typed into the picker's text field before getValue
            // reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                setZoom(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 14);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the saved float is read with 14 as fallback; otherwise the Float from
        // onGetDefaultValue is unboxed.
        setZoom(restoreValue? getPersistedFloat(14) : (float)defaultValue);
    }
}
