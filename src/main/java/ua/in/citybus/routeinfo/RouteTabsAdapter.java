/*
 * Supplies the three pages of a route's tabbed dialog, details, stop list and map, each created
 * for the route's id, with tab titles made of an icon and, on the first tab, the route name.
 */
package ua.in.citybus.routeinfo;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.p;
import android.support.v7.content.res.AppCompatResources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RouteTabsAdapter extends p {

    private final Route route;

    RouteTabsAdapter(FragmentManager fm, Route route) {
        super(fm);
        this.route = route;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return RouteInfoFragment.newInstance(route.getId());
            case 1:
                return RouteStopsFragment.newInstance(route.getId());
            // getCount is 3, so default only serves position 2, the map page.
            default:
                return RouteMapFragment.newInstance(route.getId());
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int icon;
        switch (position) {
            case 0:
                icon = route.getVehicleIconResId();
                break;
            case 1:
                icon = R.drawable.ic_list;
                break;
            default:
                icon = R.drawable.ic_map;
        }

        Drawable icon1 = AppCompatResources.b(CityBusApplication.getInstance(), icon);
        // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size
        // first.
        icon1.setBounds(0, 0, icon1.getIntrinsicWidth(), icon1.getIntrinsicHeight());
        // The icon span covers the first character; the first tab adds a second space as a gap
        // before the name, while other tabs are one space, so their 1.2 size span from index 1
        // covers nothing.
        SpannableString title = new SpannableString(
                position == 0 ? "  " + route.getName() : " "
        );
        title.setSpan(new RelativeSizeSpan(1.2f), 1, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new ImageSpan(icon1, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}
