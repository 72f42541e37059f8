/*
 * A dialog preference for tuning the vehicle marker: four bars change size, ring width, speed
 * multiplier and zero-speed angle, and two preview-only bars set the speed and heading used to
 * draw the sample marker. Each change is pushed at once into the shared MarkerIcon settings and
 * the preview bitmap is redrawn, so the rest of the app sees the trial values while the dialog is
 * open. The layout's own OK button writes the values to shared preferences and logs one analytics
 * event, Cancel puts the stored Settings values back into MarkerIcon, and Reset loads defaults
 * without saving.
 */
package ua.in.citybus.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import ua.in.citybus.utils.MarkerIcon;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.lviv.R;
import ua.in.citybus.views.CustomSeekBar;

public class MarkerCustomizePreference extends DialogPreference {
    /**
     * Built during field initialization, which runs after the DialogPreference constructor, so
     * getContext() is already available here.
     */
    private final MarkerIcon markerHelper = new MarkerIcon(getContext());

    private CustomSeekBar sizeSeekBar;
    private CustomSeekBar ringWidthSeekBar;
    private CustomSeekBar speedMultiplierSeekBar;
    private CustomSeekBar zeroSpeedAngleSeekBar;
    private CustomSeekBar speedSeekBar;
    private CustomSeekBar headingSeekBar;
    private View markerPreview;


    /*
    /* Constructors
    /*-------------------------------------------------------------------------------------------*/
    public MarkerCustomizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerCustomizePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /*
    /* Implementation
    /*-------------------------------------------------------------------------------------------*/
    private void resetToDefaults() {
        // Defaults for the four tunable bars; nothing is saved until OK is pressed.
        sizeSeekBar.setNormalizedValue(28.0F);
        ringWidthSeekBar.setNormalizedValue(2.5F);
        speedMultiplierSeekBar.setNormalizedValue(2.0F);
        zeroSpeedAngleSeekBar.setNormalizedValue(5.0F);
        speedSeekBar.resetValue();
        headingSeekBar.resetValue();
    }

    private void applyAll() {
        applySize();
        applyRingWidth();
        redrawPreview();
    }

    private void applySize() {
        // Size is truncated to int (28.9 becomes 28) and written as a static setting before
        // getSize is read, so the preview is sized from the new value and kept square.
        MarkerIcon.setMarkerSize((int) sizeSeekBar.getNormalizedValue());

        ViewGroup.LayoutParams params = markerPreview.getLayoutParams();
        params.height = markerHelper.getSize();
        params.width = markerHelper.getSize();
        markerPreview.setLayoutParams(params);
    }

    private void applyRingWidth() {
        markerHelper.updateStroke(ringWidthSeekBar.getNormalizedValue(), 1);
    }

    private void applySpeedMultiplier() {
        MarkerIcon.setArcScale(speedMultiplierSeekBar.getNormalizedValue());
    }

    private void applyZeroSpeedAngle() {
        MarkerIcon.setArcExtra((int) zeroSpeedAngleSeekBar.getNormalizedValue());
    }

    private void redrawPreview() {
        // Each redraw allocates a fresh bitmap of a marker labelled "126", draws the arc from the
        // current heading and speed bars truncated to int, and installs it as the preview's
        // background.
        Bitmap bitmap = markerHelper.render("126");
        MarkerIcon.drawArc(bitmap, ContextCompat.getColor(getContext(), R.color.markerColor1),
                (int) headingSeekBar.getNormalizedValue(),
                (int) speedSeekBar.getNormalizedValue());

        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        ViewCompat.setBackground(markerPreview, drawable);
    }

    @Override
    protected View onCreateDialogView() {
        // Inflated with no parent; all seekbar fields are assigned here, so the apply and redraw
        // helpers must not run before this method.
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_preference_marker_customize, null);

        // Initialize all settable seekbars
        sizeSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_size);
        // Each tunable bar starts from the stored setting, and its listener first updates the
        // matching MarkerIcon value, then redraws.
        sizeSeekBar.setDefaultValue(Settings.getMarkerSize());
        sizeSeekBar.setOnValueChangeListener(new CustomSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, int progress, float scaledValue) {
                applySize();
                redrawPreview();
            }
        });

        ringWidthSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_ring_width);
        ringWidthSeekBar.setDefaultValue(Settings.getMarkerRingWidth());
        ringWidthSeekBar.setOnValueChangeListener(new CustomSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, int progress, float scaledValue) {
                applyRingWidth();
                redrawPreview();
            }
        });

        speedMultiplierSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_speed_multiplier);
        speedMultiplierSeekBar.setDefaultValue(Settings.getMarkerSpeedMultiplier());
        speedMultiplierSeekBar.setOnValueChangeListener(new CustomSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, int progress, float scaledValue) {
                applySpeedMultiplier();
                redrawPreview();
            }
        });

        zeroSpeedAngleSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_zero_speed_angle);
        zeroSpeedAngleSeekBar.setDefaultValue(Settings.getMarkerZeroSpeedAngle());
        zeroSpeedAngleSeekBar.setOnValueChangeListener(new CustomSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, int progress, float scaledValue) {
                applyZeroSpeedAngle();
                redrawPreview();
            }
        });

        // Initialize preview-only seekbars
        speedSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_speed);
        // The speed and heading bars get no stored default and change no setting; they only drive
        // the preview drawing.
        speedSeekBar.setOnValueChangeListener(new CustomSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, int progress, float scaledValue) {
                redrawPreview();
            }
        });

        headingSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_heading);
        headingSeekBar.setOnValueChangeListener(new CustomSeekBar.OnValueChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, int progress, float scaledValue) {
                redrawPreview();
            }
        });

        // Setup actions for OK / Cancel / Reset
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int size = (int) sizeSeekBar.getNormalizedValue();
                float ringWidth = ringWidthSeekBar.getNormalizedValue();
                float speedMultiplier = speedMultiplierSeekBar.getNormalizedValue();
                int zeroSpeedAngle = (int) zeroSpeedAngleSeekBar.getNormalizedValue();

                /*
                    Track combined marker params as a single number:
                    size * 1000000 + ringWidth in tenths * 10000 +
                    speedMultiplier in tenths * 100 + zeroSpeedAngle
                 */
                Bundle bundle = new Bundle();
                // Worked example: size 28, ring width 2.5, multiplier 2.0, angle 5 gives 28000000
                // + 25*10000 + 20*100 + 5 = 28252005. The parts stay separable only while ring
                // width tenths, multiplier tenths and angle each stay below 100.
                int value = (int) (size * 1E06 + (int) (ringWidth * 10.0F) * 10000.0 +
                        (int) (10.0F * speedMultiplier) * 100 + zeroSpeedAngle);

                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                // The write uses apply, so it is stored asynchronously; MarkerIcon already holds
                // these values from the live listeners, so nothing else needs updating here.
                prefs.edit()
                        .putInt("marker_size", size)
                        .putFloat("marker_ring_width", ringWidth)
                        .putFloat("marker_speed_multiplier", speedMultiplier)
                        .putInt("marker_zero_speed_angle", zeroSpeedAngle)
                        .apply();

                // The analytics event carries only the combined number, not the four separate
                // values.
                bundle.putInt("value", value);
                FirebaseAnalytics.getInstance(getContext()).logEvent("marker_customize", bundle);
                getDialog().dismiss();
            }
        });
        view.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel puts the stored values back into the shared marker settings.
                MarkerIcon.setMarkerSize(Settings.getMarkerSize());
                markerHelper.updateStroke(Settings.getMarkerRingWidth(), 1);
                MarkerIcon.setArcScale(Settings.getMarkerSpeedMultiplier());
                MarkerIcon.setArcExtra(Settings.getMarkerZeroSpeedAngle());
                getDialog().dismiss();
            }
        });

        // The third layout button is relabelled and shown for Reset; the dialog is not dismissed
        // on Reset.
        Button resetButton = (Button) view.findViewById(android.R.id.button3);
        resetButton.setText(R.string.preferences_reset);
        resetButton.setVisibility(View.VISIBLE);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Defaults are loaded into the bars and then applied explicitly through applyAll,
                // which updates size and ring width and redraws.
                resetToDefaults();
                applyAll();
            }
        });

        // Setup preview
        markerPreview = view.findViewById(R.id.marker);
        // The theme is set before the first render so the preview draws with it.
        markerHelper.applyTheme(1);
        // Runs last because applySize and redrawPreview read markerPreview, which is only assigned
        // just above.
        applyAll();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Clears the title and positive and negative buttons on the builder, leaving the layout's
        // own button1, button2 and button3 as the only actions.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }
}
