/*
 * Supplies one RoutesSelectFragment page per vehicle type, in list order, and titles each tab with
 * a string resource named after the type number. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only
 * the visible page is resumed.
 */
package routes;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;
import java.util.Locale;

import app.settings.UiUtils;

class RoutesPagerAdapter extends FragmentPagerAdapter {
    private final List<Integer> vehicleTypes;
    private final Context context;

    RoutesPagerAdapter(FragmentManager fm, List<Integer> vehicleTypes, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.vehicleTypes = vehicleTypes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String key = String.format(Locale.US, "vehicle_type_%d", vehicleTypes.get(position));
        int id = UiUtils.getResourceId(context, key, "string");
        return context.getString(id);
    }

    @Override
    public RoutesSelectFragment getItem(int position) {
        return RoutesSelectFragment.newInstance(vehicleTypes.get(position));
    }
}
