/*
 * An integer preference edited in a dialog with a SeekBar whose range is offset by a minimum from
 * the attributes. The bar always runs from 0 to maxValue - minValue, so every read adds minValue
 * and every write subtracts it. A confirmed dialog passes the new value through the change
 * listener, and if that accepts it, setValue stores and persists it.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ua.in.citybus.Styles;
import ua.in.citybus.lviv.R;

public class SeekBarPreference extends DialogPreference {
    /**
     * Holds the real value, not bar progress.
     */
    private int value;
    private int minValue;
    private int maxValue;
    private String headerText;
    private boolean showHeader;
    private SeekBar seekBar;


    /*
    /* Constructors
    /*-------------------------------------------------------------------------------------------*/
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }


    /*
    /* Implementation
    /*-------------------------------------------------------------------------------------------*/
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray tArray = context.obtainStyledAttributes(attrs, Styles.Styleable.CustomSeekBar);
        headerText = tArray.getString(0);
        // A missing header attribute becomes an empty string, so later length checks and setText
        // get a non-null value.
        headerText = headerText == null ? "" : headerText;

        // Index 5 decides header visibility; without it the header shows only when its text is
        // non-empty.
        showHeader = tArray.getBoolean(5,
                headerText.length() > 0);
        // Range defaults to 0 to 100 when indices 2 and 1 are absent.
        minValue = tArray.getInt(2, 0);
        maxValue = tArray.getInt(1, 100);

        tArray.recycle();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
    }


    /*
    /* Default methods
    /*-------------------------------------------------------------------------------------------*/
    @Override
    protected View onCreateDialogView() {
        // A new container and SeekBar are built each time the dialog opens, replacing the seekBar
        // field.
        FrameLayout container = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        container.setLayoutParams(params);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.seekbar, container, true);

        TextView header = (TextView) view.findViewById(R.id.seekbar_header);
        header.setText(headerText);
        header.setVisibility(showHeader ? View.VISIBLE : View.GONE);

        TextView minView = (TextView) view.findViewById(R.id.seekbar_min_value);
        minView.setText(String.valueOf(minValue));

        TextView maxView = (TextView) view.findViewById(R.id.seekbar_max_value);
        maxView.setText(String.valueOf(maxValue));

        final TextView valueView = (TextView) view.findViewById(R.id.seekbar_value);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean byUser) {
                // Shows progress plus the minimum, e.g. min 10 and progress 25 shows 35.
                valueView.setText(String.valueOf(progress + minValue));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        return container;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Only a positive close saves; clearing focus first ends any pending interaction
            // before progress is read.
            seekBar.clearFocus();
            int newValue = seekBar.getProgress() + minValue;
            // The value is stored only if the change listener accepts it.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Max must be set before progress, because SeekBar clamps progress to the current max.
        // Example: min 10, max 60, value 35 gives max 50 and progress 25.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(getValue() - minValue);
        // At progress 0 the bar does not call onProgressChanged, so the label is set here too.
        ((TextView) view.findViewById(R.id.seekbar_value)).setText(String.valueOf(seekBar.getProgress() + minValue));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray tArray, int index) {
        // The default from XML is read as an int, falling back to minValue.
        return tArray.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Either the persisted value (minValue if none) or the XML default is taken, and setValue
        // persists it again.
        setValue(restorePersistedValue ? getPersistedInt(minValue) : (Integer) defaultValue);
    }
}
