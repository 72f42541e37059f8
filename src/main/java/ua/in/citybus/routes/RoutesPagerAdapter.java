/*
 * Supplies one routes list page per vehicle type and gives each tab an icon instead of text.
 * Positions index into vehicleTypes, so the page count and tab order follow that list.
 */
package ua.in.citybus.routes;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.p;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.Utils;

class RoutesPagerAdapter extends p {
    private final List<Integer> vehicleTypes;

    RoutesPagerAdapter(FragmentManager fragmentManager, List<Integer> vehicleTypes) {
        super(fragmentManager);
        this.vehicleTypes = vehicleTypes;
    }

    @Override
    public Fragment getItem(int position) {
        return createRoutesFragment(position);
    }

    public RoutesListFragment createRoutesFragment(int position) {
        // Each page is a new fragment carrying its type in arguments, so it can be recreated with
        // the same type.
        return RoutesListFragment.newInstance(vehicleTypes.get(position));
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The icon is found by resource name; type 2 gives "ic_vehicle_type_2".
        String resourceName = String.format(Locale.US, "ic_vehicle_type_%d", vehicleTypes.get(position));
        int resId = Utils.getAppResourceId(resourceName, "drawable");
        // mutate gives this tab its own drawable state, so tinting it white does not change other
        // uses of the same resource.
        Drawable drawable = AppCompatResources.getDrawable(CityBusApplication.getInstance(), resId).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(CityBusApplication.getInstance(), android.R.color.white));
        // ImageSpan draws using the drawable's bounds; intrinsic size keeps the icon unscaled.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // A single space is the character that the image span draws over.
        SpannableString spannable = new SpannableString(" ");
        spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
