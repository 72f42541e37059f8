/*
 * A labelled slider widget that reads an integer range, a starting value, a scale, a step and a
 * decimal precision from XML attributes, then inflates a layout showing a header, min and max
 * labels, the current value and a SeekBar. The SeekBar's progress starts at zero, so value is
 * always progress plus minValue, and every displayed number is that integer times scale. Drags
 * snap to step and notify the listener only on a real change. readAttributes must run before
 * initViews, because the views are built from the fields it fills.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ua.in.citybus.Styles;
import ua.in.citybus.lviv.R;

public class CustomSeekBar extends FrameLayout {

    private String header;
    private boolean headerVisible;
    private int minValue;
    private int maxValue;
    private int value;
    private int defaultValue;
    private float scale;
    private int step;
    private String valueFormat;

    private TextView valueView;
    private SeekBar seekBar;

    private OnValueChangeListener listener;

    public CustomSeekBar(Context context) {
        super(context);
        readAttributes(context, null);
        initViews();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Styles.Styleable.CustomSeekBar is R.styleable.CustomSeekBar, whose indices are read below.
        TypedArray attributes = context.obtainStyledAttributes(attrs, Styles.Styleable.CustomSeekBar);

        header = attributes.getString(R.styleable.CustomSeekBar_csbHeader);
        if (header == null) {
            header = "";
        }

        // Without the attribute, the header shows only when its text is non-empty.
        headerVisible = attributes.getBoolean(R.styleable.CustomSeekBar_csbHeaderVisible, header.length() > 0);
        minValue = attributes.getInt(R.styleable.CustomSeekBar_csbMin, 0);
        maxValue = attributes.getInt(R.styleable.CustomSeekBar_csbMax, 100);
        value = attributes.getInt(R.styleable.CustomSeekBar_csbValue, 0);
        // Keeps the starting value so resetValue can return to it.
        defaultValue = value;

        scale = attributes.getFloat(R.styleable.CustomSeekBar_csbScale, 1.f);
        step = attributes.getInt(R.styleable.CustomSeekBar_csbStep, 1);

        int precision = attributes.getInt(R.styleable.CustomSeekBar_csbPrecision, 0);
        // A precision of 2 gives "%.2f", so a value of 150 with scale 0.01 shows as "1.50".
        valueFormat = "%." + String.valueOf(precision) + "f";

        attributes.recycle();
    }

    @SuppressWarnings("ConstantConditions")
    private void initViews() {
        View view = inflate(getContext(), R.layout.seekbar, null);

        TextView header = view.findViewById(R.id.seekbar_header);
        header.setText(this.header);
        header.setVisibility(headerVisible ? VISIBLE : GONE);

        TextView minValueView = view.findViewById(R.id.seekbar_min_value);
        minValueView.setText(String.format(valueFormat, minValue * scale));

        TextView maxValueView = view.findViewById(R.id.seekbar_max_value);
        maxValueView.setText(String.format(valueFormat, maxValue * scale));

        valueView = view.findViewById(R.id.seekbar_value);
        valueView.setText(String.format(valueFormat, getNormalizedValue()));

        seekBar = view.findViewById(R.id.seekbar);
        // The range is shifted to start at zero: min 10 and max 60 give a SeekBar max of 50, and
        // progress 0 stands for 10.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(value - minValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division floors progress to a multiple of step: step 5 and progress 13
                // give 10. Step must be non-zero, or this throws ArithmeticException.
                progress = progress / step * step;
                int oldValue = value;
                value = progress + minValue;

                // Snapping maps several positions to one value, so text and listener update only
                // when the value actually changes.
                if (oldValue != value) {
                    valueView.setText(String.format(valueFormat, getNormalizedValue()));

                    if (listener != null) {
                        listener.onValueChanged(seekBar, value, getNormalizedValue());
                    }
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        addView(view);
    }

    public void resetValue() {
        setValue(defaultValue);
    }

    /**
     * Raw value times scale; 25 with scale 0.1 gives 2.5.
     */
    public float getNormalizedValue() {
        return value * scale;
    }

    public void setDefaultValue(float defaultValue) {
        // The scaled default becomes a raw value by dividing by scale and truncating toward zero:
        // 2.57 with scale 0.1 gives 25.
        this.defaultValue = (int) (defaultValue / scale);
        setNormalizedValue(defaultValue);
    }

    public void setNormalizedValue(float value) {
        // Truncates like setDefaultValue, so scaled values between steps of scale round toward
        // zero.
        setValue((int) (value / scale));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * No range check here; the SeekBar clamps its own progress. Because value is assigned before
     * setProgress, the progress callback finds no change when the offset is a multiple of step, so
     * the listener isn't called.
     */
    public void setValue(int value) {
        this.value = value;
        valueView.setText(String.format(valueFormat, getNormalizedValue()));
        seekBar.setProgress(this.value - minValue);
    }

    public interface OnValueChangeListener {
        void onValueChanged(SeekBar seekBar, int value, float normalizedValue);
    }

}
