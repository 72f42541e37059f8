/*
 * Turns a list of vehicle type codes into pages, one per code, and each page holds a
 * RoutesSelectFragment for that type. Tab titles carry no text: each is a single space covered by
 * the icon for its type.
 */
package ua.in.citybus.routeselect;

import android.graphics.drawable.Drawable;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.p;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.Utils;

class RoutesPagerAdapter extends p {

    private final List<Integer> routeTypes;

    RoutesPagerAdapter(l fm, List<Integer> routeTypes) {
        super(fm);
        this.routeTypes = routeTypes;
    }

    @Override
    public g a(int position) {
        return this.getFragment(position);
    }

    @Override
    public int b() {
        return routeTypes.size();
    }

    @Override
    public CharSequence c(int i) {
        // The icon is found by resource name, so type 3 gives "ic_vehicle_type_3". Locale.US keeps
        // the digits ASCII whatever the device locale is.
        int vehicleIconResId = Utils.getAppResourceId(
                String.format(Locale.US, "ic_vehicle_type_%d", routeTypes.get(i)), "drawable");

        Drawable image = android.support.v7.c.a.a_2.b(CityBusApplication.getInstance(), vehicleIconResId);
        // An ImageSpan draws its drawable within the drawable's bounds, so the bounds are set to
        // the intrinsic size before wrapping.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

        // Replace blank spaces with image icon
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public RoutesSelectFragment getFragment(int position) {
        return RoutesSelectFragment.newInstance(routeTypes.get(position));
    }
}
