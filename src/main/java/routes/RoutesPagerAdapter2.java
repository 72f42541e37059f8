package routes;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.r_2;

import java.util.List;

class RoutesPagerAdapter2 extends r_2 {

    private final List<Integer> routeTypes;

    RoutesPagerAdapter2(FragmentManager fm, List<Integer> routeTypes) {
        // 1: only the current fragment is resumed
        super(fm, 1);
        this.routeTypes = routeTypes;
    }

    @Override
    public int c() {
        // One page per route type.
        return routeTypes.size();
    }

    /**
     * Each call creates a new page fragment for the type at that position.
     */
    @Override
    public RouteSelectFragment p(int position) {
        return RouteSelectFragment.newInstance(routeTypes.get(position));
    }
}
