/*
 * Builds the four pages of the route info pager from one route. getItem() creates each page's
 * fragment from the route's id, except the colors page, which takes no id. getPageTitle() builds
 * each tab label as a tinted icon image span. On the first tab the route name follows the icon.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach RESUMED, so work a page
 * does in onResume() waits until that page is shown.
 */
package routeinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

/**
 * Pages of the route info dialog: data, stops, map and colors. getCount(), getPageTitle() and getItem() must agree on the
 * same four positions.
 */
class RouteInfoPagerAdapter extends FragmentPagerAdapter {

    /**
     * The context supplies the icons and colours for the titles, and the route supplies the first
     * tab's icon and name and every page's id.
     */
    private final Context context;
    private final Route route;

    RouteInfoPagerAdapter(Context context, FragmentManager fragmentManager, Route route) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.route = route;
        this.context = context;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0–3 fall back to the palette icon, matching the colors fragment that
        // getItem() returns.
        int iconId = R.drawable.ic_palette;

        switch (position) {
            case 0:
                iconId = route.getTypeIcon();
                break;

            case 1:
                iconId = R.drawable.ic_list;
                break;

            case 2:
                iconId = R.drawable.ic_map;
                break;

            case 3:
                iconId = R.drawable.ic_palette;
                break;
        }

        SpannableString iconString;

        // Index 0 holds the icon span and index 1 a space. The size and colour spans start at 1,
        // so they cover the space and the name but not the icon.
        if (position == 0) {
            iconString = new SpannableString("  " + route.getName());
            iconString.setSpan(new RelativeSizeSpan(1.2f), 1, iconString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            iconString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.fillColorPrimary)), 1, iconString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {

            iconString = new SpannableString(" ");
        }

        // mutate() gives this drawable its own state, so the tint below does not recolour other
        // users of the same resource.
        Drawable icon = AppCompatResources.getDrawable(context, iconId).mutate();

        DrawableCompat.setTint(icon,
                ContextCompat.getColor(context, R.color.fillColorPrimary));

        // ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM);
        iconString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return iconString;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions match getPageTitle(): 0 data, 1 stops, 2 map, 3 colors.
        switch (position) {
            case 0:
                return RouteDataFragment.newInstance(route.getId());

            case 1:
                return RouteStopsFragment.newInstance(route.getId());

            case 2:
                return RouteMapFragment.newInstance(route.getId());

            case 3:
                return RouteColorsFragment.newInstance();
        }

        return RouteColorsFragment.newInstance();
    }
}
