/*
 * Shows a route's text details in a fragment: newInstance stores the route id under "route_id",
 * a(Bundle) loads the Route from the application's route store with that id, and onCreateView
 * fills the inflated layout from it. Rows without data are hidden together with the view that
 * follows each in the container.
 */
package ua.in.citybus.routeinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RouteInfoFragment extends Fragment {

    private Route route;

    public static RouteInfoFragment newInstance(long routeId) {
        RouteInfoFragment f = new RouteInfoFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        f.g(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_routes_info_data, container, false);
        // The default locale decides digit and decimal separators for the interval, price and
        // length strings.
        Locale locale = Locale.getDefault();

        ViewGroup infoContainer = (ViewGroup) rootView.findViewById(R.id.routes_info_container);

        ((TextView) rootView.findViewById(R.id.routes_info_name)).setText(route.getName());
        ((TextView) rootView.findViewById(R.id.routes_info_description))
                .setText(Utils.fromHtml(route.getDescription()));

        // Two zero interval bounds hide the working-hours row and its next sibling, which must
        // exist for getChildAt to return a view; otherwise start and end times are cut to their
        // first five characters, so "06:30:00" shows as "06:30" and each must be at least five
        // long.
        if (route.getIntervalMin() == 0 && route.getIntervalMax() == 0) {
            View work = rootView.findViewById(R.id.routes_info_work);
            work.setVisibility(View.GONE);
            infoContainer
                    .getChildAt(infoContainer.indexOfChild(work) + 1)
                    .setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.routes_info_work_start))
                    .setText(route.getWorkStart().substring(0, 5));
            ((TextView) rootView.findViewById(R.id.routes_info_work_end))
                    .setText(route.getWorkEnd().substring(0, 5));
            int min = route.getIntervalMin();
            int max = route.getIntervalMax();
            // Equal bounds pick the short format; both values are still passed and String.format
            // ignores extras, so 7 and 7 use route_info_interval_short while 5 and 12 use
            // route_info_interval.
            String format = a(
                    min == max
                            ? R.string.route_info_interval_short
                            : R.string.route_info_interval
            );
            ((TextView) rootView.findViewById(R.id.routes_info_interval))
                    .setText(String.format(locale, format, min, max));
        }

        TextView price = ((TextView) rootView.findViewById(R.id.routes_info_price));
        // A zero price hides the price view and the sibling after it, as for the working hours.
        if (route.getPrice() == 0) {
            price.setVisibility(View.GONE);
            infoContainer
                    .getChildAt(infoContainer.indexOfChild(price) + 1)
                    .setVisibility(View.GONE);
        } else {
            price.setText(String.format(
                    locale,
                    a(R.string.route_info_price),
                    route.getPrice()));
        }
        ((TextView) rootView.findViewById(R.id.routes_info_length_forward))
                .setText(String.format(
                        locale,
                        a(R.string.route_info_length),
                        route.getLengthForward() * 0.001));
        // Lengths are scaled by 0.001, so 12500 becomes 12.5 before formatting; a backward length
        // of zero or less shows "-".
        String reverse = route.getLengthBackward() > 0
                ?
                String.format(
                        locale,
                        a(R.string.route_info_length),
                        route.getLengthBackward() * 0.001)
                : "-";
        ((TextView) rootView.findViewById(R.id.routes_info_length_backward))
                .setText(reverse);
        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        Bundle arguments = n();
        // The route is only looked up when arguments are present, under the same "route_id" key
        // newInstance writes.
        if (arguments != null) {
            route = CityBusApplication.getInstance().getRouteStore()
                    .getRoute(arguments.getLong("route_id"));
        }
    }
}
