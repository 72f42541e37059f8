/*
 * Exposes the generated CustomSeekBar attribute array through non-instantiable holder classes, so
 * custom views can pass it to obtainStyledAttributes without touching R directly.
 */
package ua.in.citybus;

import ua.in.citybus.lviv.R;

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes.
 */
public final class Styles {

    private Styles() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * CustomSeekBar attributes; the view reads them by index: 0 header, 1 max, 2 min, 3 scale,
         * 4 precision, 5 headerVisible, 6 step, 7 value.
         */
        public static final int[] CustomSeekBar = R.styleable.CustomSeekBar;
    }
}
