package routes;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

class RoutesPagerAdapter2 extends FragmentPagerAdapter {

    private final List<Integer> routeTypes;

    RoutesPagerAdapter2(FragmentManager fm, List<Integer> routeTypes) {
        // 1: only the current fragment is resumed
        super(fm, 1);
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
