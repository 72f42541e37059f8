/*
 * Feeds a view pager one RouteSelectFragment page per route type, in the order of the given list.
 * The list is held by reference, so its size and order set the page count and page order.
 */
package routes;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

class RoutesDialogPagerAdapter extends FragmentPagerAdapter {

    private final List<Integer> routeTypes;

    RoutesDialogPagerAdapter(FragmentManager fm, List<Integer> routeTypes) {
        // Pages off screen are held at STARTED; only the visible page reaches RESUMED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.routeTypes = routeTypes;
    }

    @Override
    public int getCount() {
        // One page per route type.
        return routeTypes.size();
    }

    /**
     * Each call creates a new page fragment for the type at that position.
     */
    @Override
    public RouteSelectFragment getItem(int position) {
        return RouteSelectFragment.newInstance(routeTypes.get(position));
    }
}
