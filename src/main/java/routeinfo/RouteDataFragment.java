/*
 * Fills the route-details page from a Route that onCreate looks up in the application's route
 * cache by the id in the arguments. onCreateView then writes the badge, name, type, the stops
 * split out of the description, the note, working hours and interval, price and lengths into the
 * inflated layout. Sections with no data are hidden.
 */
package routeinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

import java.util.Arrays;
import java.util.Locale;

import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

public class RouteDataFragment extends Fragment {

    private Route route;

    /**
     * The id travels in the arguments bundle so it survives fragment recreation; onCreate reads it
     * back under the same "route_id" key.
     */
    public static RouteDataFragment newInstance(long routeId) {
        RouteDataFragment fragment = new RouteDataFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            long routeId = args.getLong("route_id");
            // onCreateView reads route without a null check, so the fragment relies on being
            // created through newInstance with an id the cache can resolve.
            route = CityBusApplication.getInstance().getRouteCache().getRoute(routeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.dialog_routes_info_data, container, false);

        Locale locale = Locale.getDefault();

        view.findViewById(R.id.badge).setBackgroundResource(route.getBadgeResource());
        ((TextView) view.findViewById(R.id.name)).setText(route.getName());
        ((TextView) view.findViewById(R.id.type)).setText(route.getTypeName());

        TextView startNameTextView = view.findViewById(R.id.start_name);
        TextView finishNameTextView = view.findViewById(R.id.finish_name);
        TextView middleNameTextView = view.findViewById(R.id.middle_name);
        View middleView = view.findViewById(R.id.middle);

        // The whole description is set first, and stays if the split below yields no parts.
        startNameTextView.setText(UiUtils.fromHtml(route.getDescription()));
        // Splits on a hyphen with whitespace on both sides: "A - B - C - D" gives start "A",
        // finish "D" and middle "B<br>C". A description without a separator gives one part, so the
        // finish and middle rows are hidden.
        final String[] route_title = route.getDescription().split("\\s-\\s");
        if (route_title.length > 0) {
            startNameTextView.setText(UiUtils.fromHtml(route_title[0]));
            finishNameTextView.setText(UiUtils.fromHtml(route_title[route_title.length - 1]));
        }

        finishNameTextView.setVisibility(route_title.length > 1 ? View.VISIBLE : View.GONE);
        middleView.setVisibility(route_title.length > 2 ? View.VISIBLE : View.GONE);
        if (route_title.length > 2) {
            final String middleNames = TextUtils.join("<br>",
                    Arrays.asList(route_title).subList(1, route_title.length - 1).toArray(new String[route_title.length - 2])
            );

            middleNameTextView.setText(UiUtils.fromHtml(middleNames));
        }

        TextView textView = view.findViewById(R.id.note);
        // A disabled route's notice takes precedence over any note text.
        if (route.isDisabled()) {
            textView.setText(R.string.routes_disabled);
            textView.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            textView.setText(UiUtils.fromHtml(route.getNote()));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Both intervals at zero counts as no schedule and hides the whole work section; otherwise
        // start and end times are cut to their first five characters, so both must be at least
        // that long.
        if (route.getIntervalMin() == 0 && route.getIntervalMax() == 0) {
            view.findViewById(R.id.work).setVisibility(View.GONE);
        } else {
            ((Chip) view.findViewById(R.id.work_hours)).setText(
                    String.format(locale, "%s - %s",
                            route.getWorkStart().substring(0, 5),
                            route.getWorkEnd().substring(0, 5)
                    )
            );

            int minInterval = route.getIntervalMin();
            int maxInterval = route.getIntervalMax();
            // With equal bounds the short string is used; String.format ignores the extra
            // maxInterval argument, so both strings take the same two arguments.
            int intervalStrId = (minInterval == maxInterval ? R.string.route_info_interval_short : R.string.route_info_interval);
            String interval = getString(intervalStrId);
            ((Chip) view.findViewById(R.id.info_interval)).setText(
                    String.format(locale, interval, minInterval, maxInterval)
            );
        }
        TextView textPrice = view.findViewById(R.id.price);
        if (route.getPrice() == 0) {
            // INVISIBLE rather than GONE keeps the price's space in the layout.
            textPrice.setVisibility(View.INVISIBLE);
        } else {
            textPrice.setText(route.getPriceText(getContext()));
        }

        // Lengths are multiplied by 0.001 before formatting, so 12500 becomes 12.5. A circular
        // route shows one length, the larger of its two directions, and hides the backward chip's
        // container.
        if (route.isCircular()) {
            Chip chipForward = view.findViewById(R.id.length_forward);
            chipForward.setChipIconResource(R.drawable.ic_circular);
            chipForward.setText(getString(R.string.route_info_length,
                    Math.max(route.getForwardLength(), route.getBackwardLength()) * 0.001d));
            ((ViewGroup) view.findViewById(R.id.length_backward).getParent()).setVisibility(View.GONE);
        } else {
            ((Chip) view.findViewById(R.id.length_forward)).setText(getString(R.string.route_info_length,
                    route.getForwardLength() * 0.001d));
            ((Chip) view.findViewById(R.id.length_backward)).setText(getString(R.string.route_info_length,
                    route.getBackwardLength() * 0.001d));
        }

        return view;
    }
}
