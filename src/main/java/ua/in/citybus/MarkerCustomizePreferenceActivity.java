/*
 * Lets the user tune the vehicle marker while watching a live preview. The preference fragment
 * holds size, ring width, speed multiplier, zero-speed angle and the pointer toggle. Each change
 * listener pushes its new value into BitmapIconBuilder, through static calls or the activity's own
 * builder, and then redraws. Preference change listeners run before the value is stored, which is
 * why they pass the new value directly instead of reading Settings. Two seek bars under the
 * preview set a sample heading and speed that only affect the drawing.
 */
package ua.in.citybus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import java.util.Locale;

import app.settings.BitmapIconBuilder;
import app.settings.Settings;
import app.settings.UiUtils;

import ua.in.citybus.lviv.R;
import ua.in.citybus.preferences.FloatSeekBarPreference;
import ua.in.citybus.views.CustomSeekBar;

public class MarkerCustomizePreferenceActivity extends AppCompatActivity {
    /**
     * This activity's builder, set to style 1. Ring width goes to this instance; size, speed
     * multiplier, zero-speed angle and the pointer flag are set through static BitmapIconBuilder
     * members.
     */
    private BitmapIconBuilder markerDrawer;
    private View markerView;
    private CustomSeekBar speedSeekBar;
    private CustomSeekBar headingSeekBar;

    private void setRingWidth(float width) {
        markerDrawer.setRingWidth(width, 1);
    }

    /**
     * After the size is stored, the preview is made a square of getSize() pixels per side.
     * refreshMarker overrides that square only while the pointer is enabled.
     */
    private void setMarkerSize(int size) {
        BitmapIconBuilder.setMarkerSize(size);

        //resize view
        ViewGroup.LayoutParams params = markerView.getLayoutParams();
        params.height = markerDrawer.getSize();
        params.width = markerDrawer.getSize();
        markerView.setLayoutParams(params);
    }

    private void setSpeedMultiplier(float multiplier) {
        BitmapIconBuilder.setSpeedMultiplier(multiplier);
    }

    private void setZeroSpeedAngle(int angle) {
        BitmapIconBuilder.setZeroSpeedAngle(angle);
    }

    /**
     * Restores only size and ring width from Settings. The speed multiplier, zero-speed angle and
     * pointer flag stay as BitmapIconBuilder already holds them.
     */
    private void loadMarkerSettings() {
        setMarkerSize(Settings.getMarkerSize());
        setRingWidth(Settings.getMarkerRingWidth());
        refreshMarker();
    }

    /**
     * refreshMarker reads both seek bars itself, so this listener and the heading one only trigger
     * a redraw.
     */
    private void onSpeedChanged(SeekBar seekBar, int value, float newValue) {
        refreshMarker();
    }

    private void onHeadingChanged(SeekBar seekBar, int value, float newValue) {
        refreshMarker();
    }

    /**
     * Reloads all five values from Settings. It is called after the fragment has written the
     * defaults into the preferences.
     */
    private void resetMarkerSettings() {
        setMarkerSize(Settings.getMarkerSize());
        setRingWidth(Settings.getMarkerRingWidth());
        setSpeedMultiplier(Settings.getMarkerSpeedMultiplier());
        setZeroSpeedAngle(Settings.getMarkerZeroSpeedAngle());
        BitmapIconBuilder.pointerEnabled = Settings.isMarkerPointerEnabled();
        refreshMarker();
    }

    /**
     * Draws the sample label "126" in the first marker colour, using heading and speed from the
     * seek bars truncated to int. With the pointer on, the preview takes the bitmap's own width
     * and height. With it off, the square set by setMarkerSize stays.
     */
    private void refreshMarker() {
        Bitmap bitmap = BitmapIconBuilder.buildBitmap(
                markerDrawer.makeIcon("126"),
                ContextCompat.getColor(this, R.color.markerColor1),
                (int) headingSeekBar.getNormalizedValue(),
                (int) speedSeekBar.getNormalizedValue(),
                false,
                true
        );

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (BitmapIconBuilder.pointerEnabled) {
            //fit the view to the bitmap
            ViewGroup.LayoutParams params = markerView.getLayoutParams();
            params.width = bitmap.getWidth();
            params.height = bitmap.getHeight();
            markerView.setLayoutParams(params);
        }
        ViewCompat.setBackground(markerView, drawable);
    }

    @Override
    protected void attachBaseContext(Context base) {
        String language = Settings.getAppLanguage();
        if (!language.equals("default")) {
            Locale newLocale = new Locale(language);
            base = UiUtils.updateLocale(base, newLocale);
        }

        super.attachBaseContext(base);
    }

    /**
     * loadMarkerSettings must come after the seek bars, markerView and markerDrawer are set,
     * because refreshMarker reads all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marker_customize_preference_activity);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new MarkerCustomizePreferenceActivity.MarkerSettingsFragment())
                .commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        speedSeekBar = findViewById(R.id.seekbar_speed);
        speedSeekBar.setOnValueChangeListener(this::onSpeedChanged);

        headingSeekBar = findViewById(R.id.seekbar_heading);
        headingSeekBar.setOnValueChangeListener(this::onHeadingChanged);

        markerView = findViewById(R.id.marker);
        markerDrawer = new BitmapIconBuilder(this);
        markerDrawer.setStyle(1);

        loadMarkerSettings();
    }

    /**
     * Each listener casts its host to MarkerCustomizePreferenceActivity, applies the value and
     * redraws. It returns true so the preference stores the value. When detached from an activity,
     * the value is still stored but nothing is redrawn.
     */
    public static class MarkerSettingsFragment extends PreferenceFragmentCompat {

        private boolean onMarkerSizeChanged(Preference preference, Object value) {
            final Activity activity = getActivity();

            if (null != activity) {
                MarkerCustomizePreferenceActivity markerCustomizeActivity = (MarkerCustomizePreferenceActivity) activity;
                markerCustomizeActivity.setMarkerSize((int) value);
                markerCustomizeActivity.refreshMarker();
            }

            return true;
        }

        private boolean onRingWidthChanged(Preference preference, Object value) {
            final Activity activity = getActivity();

            if (null != activity) {
                MarkerCustomizePreferenceActivity markerCustomizeActivity = (MarkerCustomizePreferenceActivity) activity;
                markerCustomizeActivity.setRingWidth((float) value);
                markerCustomizeActivity.refreshMarker();
            }

            return true;
        }

        private boolean onSpeedMultiplierChanged(Preference preference, Object value) {
            final Activity activity = getActivity();

            if (null != activity) {
                MarkerCustomizePreferenceActivity markerCustomizeActivity = (MarkerCustomizePreferenceActivity) activity;
                markerCustomizeActivity.setSpeedMultiplier((float) value);
                markerCustomizeActivity.refreshMarker();
            }

            return true;
        }

        private boolean onZeroSpeedAngleChanged(Preference preference, Object value) {
            final Activity activity = getActivity();

            if (null != activity) {
                MarkerCustomizePreferenceActivity markerCustomizeActivity = (MarkerCustomizePreferenceActivity) activity;
                markerCustomizeActivity.setZeroSpeedAngle((int) value);
                markerCustomizeActivity.refreshMarker();
            }

            return true;
        }

        /**
         * Turning the pointer off raises ring width to at least 1: a stored 0.5 becomes 1 in both
         * the preference and the builder. The minimum is then 1 with the pointer off and 0 with it
         * on. With the pointer off, the size is reapplied, because refreshMarker no longer resizes
         * the view to the bitmap and the view would keep the pointer bitmap's size.
         */
        private boolean onPointerEnabledChanged(FloatSeekBarPreference ringWidthPref, SeekBarPreference sizePref, Preference preference, Object value) {
            final Activity activity = getActivity();

            if (null != activity) {
                MarkerCustomizePreferenceActivity markerCustomizeActivity = (MarkerCustomizePreferenceActivity) activity;

                Boolean pointerEnabled = (Boolean) value;

                if (!pointerEnabled && ringWidthPref.getValue() < 1) {
                    ringWidthPref.setValue(1f);
                    markerCustomizeActivity.setRingWidth(1);
                }

                ringWidthPref.setMinValue(pointerEnabled ? 0f : 1f);

                BitmapIconBuilder.pointerEnabled = pointerEnabled;

                if (!pointerEnabled) {
                    markerCustomizeActivity.setMarkerSize(sizePref.getValue());
                }

                markerCustomizeActivity.refreshMarker();
            }

            return true;
        }

        /**
         * Writes the defaults through the preference setters: pointer off, size 28, ring 2.5,
         * multiplier 2, angle 5. Setters do not call the change listeners, so the activity then
         * reloads everything from Settings. Returning false leaves the click unmarked as handled.
         */
        private boolean onResetClicked(CheckBoxPreference pointerPref, SeekBarPreference sizePref, FloatSeekBarPreference ringWidthPref,
                FloatSeekBarPreference speedMultiplierPref, SeekBarPreference zeroSpeedAnglePref, Preference preference) {
            pointerPref.setChecked(false);
            ringWidthPref.setMinValue(1f);
            sizePref.setValue(28);
            ringWidthPref.setValue(2.5f);
            speedMultiplierPref.setValue(2f);
            zeroSpeedAnglePref.setValue(5);

            final Activity activity = getActivity();
            if (null != activity) {
                MarkerCustomizePreferenceActivity markerCustomizeActivity = (MarkerCustomizePreferenceActivity) activity;
                markerCustomizeActivity.resetMarkerSettings();
            }

            return false;
        }

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.preferences_marker_customize, rootKey);

            SeekBarPreference markerSize = findPreference("marker_size");
            markerSize.setOnPreferenceChangeListener(this::onMarkerSizeChanged);

            FloatSeekBarPreference ringWidth = findPreference("marker_ring_width");
            // Starts the ring width range from the stored pointer flag, so the bar matches the
            // rule enforced in onPointerEnabledChanged.
            ringWidth.setMinValue(Settings.isMarkerPointerEnabled() ? 0f : 1f);
            ringWidth.setOnPreferenceChangeListener(this::onRingWidthChanged);

            FloatSeekBarPreference speedMultiplierPref = findPreference("marker_speed_multiplier");
            speedMultiplierPref.setOnPreferenceChangeListener(this::onSpeedMultiplierChanged);

            SeekBarPreference zeroSpeedAnglePref = findPreference("marker_zero_speed_angle");
            zeroSpeedAnglePref.setOnPreferenceChangeListener(this::onZeroSpeedAngleChanged);

            CheckBoxPreference pointerPref = findPreference("marker_pointer_enabled");
            pointerPref.setOnPreferenceChangeListener((preference, value) -> onPointerEnabledChanged(ringWidth, markerSize, preference, value));

            findPreference("marker_reset").setOnPreferenceClickListener(preference -> onResetClicked(pointerPref, markerSize, ringWidth, speedMultiplierPref, zeroSpeedAnglePref, preference));
        }
    }
}
