/*
 * A float setting edited with an inline SeekBar, whose integer progress counts steps above the
 * minimum. The range and step come from XML once, in the constructor; onSetInitialValue loads the
 * persisted value clamped to that range, and setValue clamps, persists and redraws.
 * onBindViewHolder rebinds the bar and label each time the row is drawn, showing live values while
 * dragging and storing only on release.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Locale;

import ua.in.citybus.lviv.R;

/**
 * A preference storing a float, set with an inline seek bar between a minimum and a maximum in
 * fixed steps (XML: app:floatMin, app:floatMax, app:floatStep, android:defaultValue). The change
 * listener receives the new value as a Float when the user lets go of the bar.
 */
public class FloatSeekBarPreference extends Preference {

    private float minValue = 0f;
    private float maxValue = 10f;
    private float step = 0.5f;
    /**
     * Stays 0 until onSetInitialValue runs, and is only clamped from then on.
     */
    private float value;

    public FloatSeekBarPreference(Context context) {
        this(context, null);
    }

    public FloatSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_float_seekbar);
        if (attrs != null) {
            // The styled attributes are recycled right after reading; the defaults above apply to
            // any attribute left out.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatSeekBarPreference);
            minValue = a.getFloat(R.styleable.FloatSeekBarPreference_floatMin, minValue);
            maxValue = a.getFloat(R.styleable.FloatSeekBarPreference_floatMax, maxValue);
            step = a.getFloat(R.styleable.FloatSeekBarPreference_floatStep, step);
            a.recycle();
        }
    }

    public float getValue() {
        return value;
    }

    /**
     * Clamps to the range, stores the value and redraws the row.
     */
    public void setValue(float newValue) {
        newValue = Math.max(minValue, Math.min(maxValue, newValue));
        // Equal values skip the write and the redraw, so calling setValue with the stored value
        // has no effect.
        if (newValue != value) {
            value = newValue;
            persistFloat(newValue);
            notifyChanged();
        }
    }

    /**
     * A stored value below the new minimum is raised to it.
     */
    public void setMinValue(float minValue) {
        this.minValue = minValue;
        if (value < minValue) {
            setValue(minValue);
        }
        // Called even when the value is unchanged, because the bar's maximum depends on the range.
        notifyChanged();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        if (value > maxValue) {
            setValue(maxValue);
        }
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An absent or non-float default falls back to the minimum.
        return a.getFloat(index, minValue);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // defaultValue is null when XML gives none; instanceof is false for null, so the minimum
        // is used.
        float fallback = defaultValue instanceof Float ? (Float) defaultValue : minValue;
        // A persisted value wins over the default and is clamped, in case the range changed since
        // it was stored; nothing is written back here.
        value = Math.max(minValue, Math.min(maxValue, getPersistedFloat(fallback)));
    }

    private int toProgress(float v) {
        // Rounds to the nearest step: with min 0 and step 0.5, 2.3 gives round(4.6) = 5, shown as
        // 2.5; the maximum 10 gives 20.
        return Math.round((v - minValue) / step);
    }

    private float fromProgress(int progress) {
        // The cap matters when the range is not a whole number of steps: with min 0, max 1 and
        // step 0.4, toProgress(1) = round(2.5) = 3 and 0 + 3 × 0.4 = 1.2 is cut to 1.
        return Math.min(maxValue, minValue + progress * step);
    }

    private static String format(float v) {
        // One decimal in the device locale, so the separator may be a comma.
        return String.format(Locale.getDefault(), "%.1f", v);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.float_seekbar);
        TextView valueView = (TextView) holder.findViewById(R.id.float_seekbar_value);
        // Clearing the listener first keeps the previous binding's listener from reacting to the
        // setProgress below.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(toProgress(maxValue));
        seekBar.setProgress(toProgress(value));
        seekBar.setEnabled(isEnabled());
        valueView.setText(format(value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the label follows the drag; nothing is stored until the touch ends.
                valueView.setText(format(fromProgress(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Boxed for callChangeListener; the != against the float field unboxes it, so the
                // comparison is numeric.
                Float newValue = fromProgress(bar.getProgress());
                if (newValue != value && callChangeListener(newValue)) {
                    setValue(newValue);
                } else {
                    // When the value is unchanged or the listener refuses it, the bar and label
                    // snap back to the stored value.
                    bar.setProgress(toProgress(value));
                    valueView.setText(format(value));
                }
            }
        });
    }
}
