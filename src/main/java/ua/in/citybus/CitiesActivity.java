/*
 * Shows the stored list of cities and lets the user choose one. onCreate fills the list from the
 * database and asks CityDataSync for a refresh when the list is empty or Settings says a check is
 * due. The callback reloads the list and then hides the progress panel or shows an error with
 * retry. Clicking a city with no database on the device downloads it with percentage progress.
 * Once its data is present, the city is saved to Settings and the application, and MainActivity
 * opens. The downloading flag blocks further clicks during a download and lets onDestroy cancel
 * it.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.settings.Analytics;
import app.settings.Settings;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.City;
import ua.in.citybus.networking.CityDataSync;

/**
 * The city list. The list comes from the local repository and is refreshed from the server when
 * due (or empty). Choosing a city whose data is not on the device downloads it first, with
 * progress and a retry on failure; then the city is set and MainActivity opens. Extra "city_id"
 * (optional) marks the current city.
 */
public class CitiesActivity extends AppCompatActivity {

    /** One sync object for the app's lifetime: it registers itself on the event bus. */
    private static CityDataSync dataSync;

    /**
     * The adapter holds this same list instance, so loadCities clears and refills it in place and
     * then notifies, rather than assigning a new list.
     */
    private final List<City> cities = new ArrayList<>();
    private CitiesAdapter adapter;
    private View progressContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    private View retryButton;
    /**
     * This is the last city a download was started for. It is never cleared, so after a failed
     * download retry downloads again rather than rechecking the list.
     */
    private City pendingCity;
    private boolean downloading;

    /**
     * Created on first use and kept in a static field, so the same instance outlives this
     * activity.
     */
    static CityDataSync getDataSync() {
        if (dataSync == null) {
            dataSync = new CityDataSync();
        }
        return dataSync;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities);
        Analytics.logScreen(this, "cities");

        // The intent extra takes priority. Without it, the saved city id is used, or 0 when no
        // city is selected.
        long currentId = getIntent().getLongExtra("city_id", Settings.isCitySelected() ? Settings.getCityId() : 0);

        RecyclerView list = findViewById(R.id.cities_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CitiesAdapter(cities, currentId, this::onCityClick);
        list.setAdapter(adapter);

        progressContainer = findViewById(R.id.progress_container);
        progressBar = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        retryButton = findViewById(R.id.retry);
        retryButton.setOnClickListener(v -> retry());

        // The list is loaded first so that the check decision can see whether anything is stored.
        loadCities();
        if (cities.isEmpty() || Settings.shouldCheckCities()) {
            checkCities();
        }
    }

    private void loadCities() {
        cities.clear();
        // A null result from the database is treated as an empty list.
        List<City> stored = CityBusApplication.getDatabase().getCities();
        if (stored != null) {
            cities.addAll(stored);
        }
        adapter.notifyDataSetChanged();
    }

    private void checkCities() {
        showProgress(getString(R.string.cities_loading), true);
        getDataSync().checkCities(this::onCitiesChecked);
    }

    private void onCitiesChecked(boolean success, long version) {
        // The check can finish after the activity is closing; in that case no views are touched.
        if (isFinishing()) {
            return;
        }
        loadCities();
        // A failed check is not shown as an error when cities were already stored; the error
        // appears only when there is nothing to list.
        if (success || !cities.isEmpty()) {
            hideProgress();
        } else {
            showError(getString(R.string.cities_error));
        }
    }

    private void onCityClick(City city) {
        if (downloading) {
            return;
        }
        // A stored database version of 0 means the city's data is not on the device yet.
        if (Settings.getDbCurrentVersion(city.getId()) == 0) {
            download(city);
        } else {
            selectCity(city);
        }
    }

    private void download(City city) {
        pendingCity = city;
        downloading = true;
        // The bar starts determinate at 0% until the first progress callback arrives.
        showProgress(getString(R.string.cities_downloading, 0), false);
        progressBar.setProgress(0);
        getDataSync().downloadDatabase(city, 0, this::onDownloadProgress, this::onDownloadFinished);
    }

    /**
     * Called on the network thread while the data arrives.
     */
    private void onDownloadProgress(long bytes, long total, boolean done) {
        // For example, 512 of 2048 bytes gives 25%. Math.min caps the value at 100 if bytes exceed
        // total, and an unknown total of 0 or less shows 0 with an indeterminate bar.
        int percent = total > 0 ? (int) Math.min(100, bytes * 100 / total) : 0;
        runOnUiThread(() -> {
            progressBar.setIndeterminate(total <= 0);
            progressBar.setProgress(percent);
            progressText.setText(getString(R.string.cities_downloading, percent));
        });
    }

    private void onDownloadFinished(boolean success, long version) {
        // The flag is cleared before the finishing check, so it is reset even when the result is
        // otherwise ignored.
        downloading = false;
        if (isFinishing()) {
            return;
        }
        if (success && pendingCity != null) {
            selectCity(pendingCity);
        } else {
            showError(getString(R.string.cities_download_error));
        }
    }

    /**
     * Retry repeats whichever operation the error came from: the download if a city was chosen,
     * else the list check.
     */
    private void retry() {
        if (pendingCity != null) {
            download(pendingCity);
        } else {
            checkCities();
        }
    }

    private void selectCity(City city) {
        Settings.setCity(city);
        CityBusApplication.setCityId(city.getId());
        openMain();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity, and finish removes this
        // one, so back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showProgress(String text, boolean indeterminate) {
        progressContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(indeterminate);
        progressText.setText(text);
        // The retry button is hidden during progress and shown only by showError, which also hides
        // the bar.
        retryButton.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    private void showError(String text) {
        progressContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setText(text);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * With a city already chosen, back returns to it; otherwise it leaves the app.
     */
    @Override
    public void onBackPressed() {
        if (Settings.isCitySelected()) {
            openMain();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling only while a download runs keeps onDownloadFinished from acting on a
        // destroyed activity's views.
        if (downloading) {
            getDataSync().cancelDownloads();
            downloading = false;
        }
        super.onDestroy();
    }

    interface OnCityClickListener {
        void onCityClick(City city);
    }

    static class CitiesAdapter extends RecyclerView.Adapter<CitiesAdapter.CityViewHolder> {
        private final List<City> cities;
        private final long currentId;
        private final OnCityClickListener listener;

        CitiesAdapter(List<City> cities, long currentId, OnCityClickListener listener) {
            this.cities = cities;
            this.currentId = currentId;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return cities.size();
        }

        @Override
        public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            CityViewHolder holder = new CityViewHolder(view);
            view.setOnClickListener(v -> {
                // The position is read at click time, and clicks on rows without a position are
                // dropped.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onCityClick(cities.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(CityViewHolder holder, int position) {
            City city = cities.get(position);
            Context context = holder.itemView.getContext();
            holder.name.setText(city.getName());
            // currentId is fixed when the adapter is built, so the selected state and the current
            // marker follow that value only.
            holder.itemView.setSelected(city.getId() == currentId);
            holder.current.setVisibility(city.getId() == currentId ? View.VISIBLE : View.GONE);
            // A new gradient from start colour to end colour is built on each bind, running from
            // bottom-right to top-left.
            holder.itemView.setBackground(new GradientDrawable(GradientDrawable.Orientation.BR_TL,
                    new int[]{city.getGradientStartColor(), city.getGradientEndColor()}));
            // Glide shows the placeholder until the logo loads, and it replaces any earlier
            // request on this reused image view.
            Glide.with(context)
                    .load(city.getLogoUrl())
                    .placeholder(R.drawable.city_placeholder)
                    .into(holder.logo);
        }

        static class CityViewHolder extends RecyclerView.ViewHolder {
            final ImageView logo;
            final TextView name;
            final View current;

            CityViewHolder(View itemView) {
                super(itemView);
                logo = itemView.findViewById(R.id.city_logo);
                name = itemView.findViewById(R.id.city_name);
                current = itemView.findViewById(R.id.city_current);
            }
        }
    }
}
