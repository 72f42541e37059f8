/*
 * Draws map markers for stops grouped by the Google Maps clustering library. Each StopClusterItem
 * wraps one Stop and reports its position. Single stops get one of the small circle icons built
 * once in the constructor, chosen by the stop's favourite flag. Clusters get a text icon whose
 * label comes from getBucket and then getClusterText.
 */
package stops;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Stop;
import app.settings.BitmapIconBuilder;
import app.settings.UiUtils;

class StopClusterRenderer extends DefaultClusterRenderer<StopClusterRenderer.StopClusterItem> {

    private final BitmapIconBuilder iconFactory;
    private final BitmapDescriptor iconFavourite;
    private final BitmapDescriptor iconDefault;
    private final BitmapDescriptor iconSpecial;
    private final BitmapDescriptor iconSelected;
    /**
     * Ascending thresholds that larger cluster sizes are rounded down to for their labels;
     * getBucket depends on this order when it scans for the first threshold above the count.
     */
    private final int[] bucketSizes = new int[]{10, 20, 30, 40, 50, 75, 100, 150, 200, 300, 400, 500, 750, 1000};

    /**
     * Lets a Stop take part in clustering; the title and snippet are both null.
     */
    static class StopClusterItem implements ClusterItem {

        final Stop stop;

        StopClusterItem(Stop stop) {
            this.stop = stop;
        }

        @Override
        public LatLng getPosition() {
            return stop.getPosition();
        }

        @Override
        public String getSnippet() {
            return null;
        }

        @Override
        public String getTitle() {
            return null;
        }

        public Stop getStop() {
            return stop;
        }
    }

    StopClusterRenderer(Context context, GoogleMap map, ClusterManager<StopClusterItem> clusterManager) {
        super(context, map, clusterManager);

        // One drawable is reused for all four icons: its circle layer is recoloured and then
        // converted, so each setColor must come directly before its own conversion or an icon
        // would take the wrong colour.
        LayerDrawable background = (LayerDrawable) AppCompatResources.getDrawable(context, R.drawable.bg_marker_stops);
        GradientDrawable circle = (GradientDrawable) background.findDrawableByLayerId(R.id.circle);

        circle.setColor(ContextCompat.getColor(context, R.color.markerColor1));
        iconFavourite = UiUtils.toBitmapDescriptor(background, 12, 12);

        circle.setColor(ContextCompat.getColor(context, R.color.markerColor));
        iconDefault = UiUtils.toBitmapDescriptor(background, 12, 12);

        circle.setColor(ContextCompat.getColor(context, R.color.markerColor2));
        iconSpecial = UiUtils.toBitmapDescriptor(background, 12, 12);

        circle.setColor(ContextCompat.getColor(context, R.color.markerColor0));
        iconSelected = UiUtils.toBitmapDescriptor(background, 12, 12);

        iconFactory = new BitmapIconBuilder(context);
        iconFactory.setStyle(1);
    }

    @Override
    protected int getBucket(Cluster<StopClusterItem> cluster) {
        // Counts up to the first threshold are returned unchanged; larger counts round down to the
        // highest threshold not above them, capped at the last. For example, 37 stops is not below
        // 20 or 30 but is below 40, so the loop returns 30; 1200 stops falls through to 1000.
        final int count = cluster.getSize();

        if (count <= bucketSizes[0]) {
            return count;
        }

        for (int i = 0; i < bucketSizes.length - 1; i++) {
            if (count < bucketSizes[i + 1]) {
                return bucketSizes[i];
            }
        }

        return bucketSizes[bucketSizes.length - 1];
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StopClusterItem> cluster, MarkerOptions markerOptions) {
        // The label is built from the bucket, not the exact size, so clusters of 37 and 39 stops
        // both read 30+.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(getClusterText(getBucket(cluster)))));
    }

    @Override
    protected void onBeforeClusterItemRendered(StopClusterItem item, MarkerOptions markerOptions) {
        final BitmapDescriptor icon;
        // Favourites get their own icon and z-index, the same ones the favourite toggle sets.
        if (item.getStop().isFavourite()) {
            icon = iconFavourite;
        } else {
            icon = iconDefault;
        }

        // Anchoring at the centre puts the circle's middle on the stop's position; the higher
        // z-index draws favourite markers above ordinary stops.
        markerOptions.icon(icon).anchor(0.5f, 0.5f).zIndex(item.getStop().isFavourite() ? 0.5f : 0.1f);
    }

    @Override
    protected String getClusterText(int i) {
        // Values below the first threshold are exact counts, so 7 reads 7; anything else is a
        // rounded bucket shown with a plus, so 30 reads 30+.
        if (i < bucketSizes[0]) {
            return String.valueOf(i);
        }

        return i + "+";
    }

    /**
     * Each getter returns the descriptor built once in the constructor, the same instance on every
     * call.
     */
    public BitmapDescriptor getSelectedIcon() {
        return iconSelected;
    }

    public BitmapDescriptor getFavouriteIcon() {
        return iconFavourite;
    }

    public BitmapDescriptor getDefaultIcon() {
        return iconDefault;
    }
}
