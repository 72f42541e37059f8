/*
 * Static helpers used across the app's screens and dialogs: HTML and date formatting, list
 * conversion, reverse geocoding off the main thread, keyboard control, screen metrics, view
 * positions, map camera moves, resource lookup, locale and status bar changes, and hashing. The
 * only shared state is a clock offset. handleResponse sets it from server response headers, and
 * now() and getTimestamp add it to the device clock, so both return plain device time until a
 * qualifying response has been handled. Display metrics, resources and the geocoder come from the
 * CityBusApplication singleton, so those methods need it to exist first.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import androidx.core.view.ViewCompat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;

/**
 * Every member is static and the class is abstract, so it is never instantiated.
 */
public abstract class UiUtils {

    /**
     * Milliseconds added to the local clock by getServerTime. 0 means no correction has been
     * measured.
     */
    private static long lastServerTimeOffset;

    /**
     * On API 24 and above the legacy mode is passed, which parses the same way as the older
     * one-argument call below, so the output matches across versions.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            return Html.fromHtml(html);
        }
    }

    /**
     * Values are copied in index order, which LongSparseArray keeps sorted by ascending key, and
     * the keys themselves are dropped.
     */
    public static <C> List<C> toList(androidx.collection.LongSparseArray<C> sparseArray) {
        // A null input gives a null result.
        if (sparseArray == null) {
            return null;
        }
        List<C> arrayList = new ArrayList<>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++) {
            arrayList.add(sparseArray.valueAt(i));
        }
        return arrayList;
    }

    /**
     * Each int is boxed in order. An empty array gives an empty list, and a null array throws
     * NullPointerException.
     */
    public static List<Integer> toList(int[] array) {
        List<Integer> arrayList = new ArrayList<>(array.length);
        for (int i : array) {
            arrayList.add(i);
        }
        return arrayList;
    }

    /**
     * The width and height are in dp and are scaled by the display density, e.g. 24 x 24 at
     * density 3 gives a 72 x 72 pixel bitmap.
     */
    public static BitmapDescriptor toBitmapDescriptor(Drawable iconDrawable, int width, int height) {
        // generate bitmap with particular density
        Bitmap bmp = Bitmap.createBitmap((int) (width * getDensity(null)), (int) (height * getDensity(null)), Bitmap.Config.ARGB_8888);
        // The canvas draws straight into bmp, so the drawable's pixels end up in the bitmap that
        // is returned.
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        // The bounds match the bitmap so the drawable fills it exactly. These bounds stay set on
        // the caller's drawable after the call.
        iconDrawable.setBounds(0, 0, (int) (width * getDensity(null)), (int) (height * getDensity(null)));
        iconDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * The Observable is cold, so no lookup runs until something subscribes. It emits at most one
     * address line and then completes, and it delivers on the main thread.
     */
    public static Observable<String> getAddress(final LatLng latLng) {

        // The geocoder is built on the application context rather than a screen context.
        final Geocoder geocoder = new Geocoder(CityBusApplication.getInstance());
        // Geocoder errors become an empty list, and empty results are filtered out, so a failed or
        // empty lookup emits no address.
        return Observable.fromCallable(() -> geocode(geocoder, latLng))
                .filter(list -> isNotEmpty(list))
                .map((List list) -> extractAddressLine(list))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static boolean isNear(double v, double target, double radius) {
        // Inclusive on both ends, e.g. target 24.02 with radius 1 accepts 23.02 through 25.02.
        return target - radius <= v && v <= target + radius;
    }

    public static String formatDate(final String dateFormat, final long timestamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.UK);
            // A timestamp of 0 means now, and an invalid pattern yields "-". Locale.UK keeps the
            // output the same whatever the device locale.
            return sdf.format((timestamp == 0) ? Calendar.getInstance().getTime() : new Date(timestamp));
        } catch (Exception ex) {
            return "-";
        }
    }

    private static String extractAddressLine(List addresses) {
        // This relies on isNotEmpty having filtered first, because an empty list would throw
        // IndexOutOfBoundsException here.
        String addressLine = ((Address) addresses.get(0)).getAddressLine(0);
        // Only the first line of the first address is used, and a null line becomes "".
        return (addressLine == null) ? "" : addressLine;
    }

    /**
     * Used as the filter predicate in getAddress, and it decides whether extractAddressLine runs
     * at all.
     */
    private static boolean isNotEmpty(List result) {
        return result.size() > 0;
    }

    /**
     * At most one result is requested. Any exception, such as an IOException when there is no
     * network or an IllegalArgumentException for out-of-range coordinates, becomes an empty list.
     */
    private static List geocode(Geocoder geocoder, LatLng latLng) {
        try {
            return geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (Exception ex) {
            return new ArrayList();
        }
    }

    /**
     * A null view or a missing input service does nothing. A flag value of 0 asks for a plain
     * request to show the keyboard.
     */
    public static void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imgr != null) {
                imgr.showSoftInput(view, 0);
            }
        }
    }

    /**
     * Hiding works through the view's window token, so any view in the window that currently holds
     * the keyboard will do.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imgr != null) {
                imgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * A null string throws NullPointerException, and that exception is not caught here.
     */
    public static int parseDigits(final String s) {
        try {
            // Every non-digit is dropped before parsing, so "12a3" gives 123 and "-5" gives 5. No
            // digits, or a value past int range, gives 0.
            return Integer.parseInt(s.replaceAll("[\\D]", ""));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Each Retrofit response has to pass through here for the offset that now() uses to be
     * measured.
     */
    public static <T> void handleResponse(retrofit2.Response<T> response) {
        String header = response.headers().get("Current-Timestamp");
        if (header != null) {
            // The header is read as milliseconds, and a non-numeric value throws
            // NumberFormatException.
            long serverTime = Long.parseLong(header);
            // The round trip comes from the send and receive times recorded on the raw OkHttp
            // response.
            long duration = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
            long diff = serverTime - System.currentTimeMillis();
            // Only responses faster than 1 s with clocks more than 1 s apart count. Half the round
            // trip is added for transit, e.g. server 10000, local 8000 and duration 400 give an
            // offset of 2200.
            if (duration < 1000 && Math.abs(diff) > 1000) {
                long newOffset = diff + duration / 2;
                // The offset changes only when none is set yet or the new one differs by more than
                // 500 ms.
                if (lastServerTimeOffset == 0 || Math.abs(lastServerTimeOffset - newOffset) > 500) {
                    lastServerTimeOffset = newOffset;
                }
            }
        }
    }

    /**
     * Device time corrected by the stored offset, e.g. a device clock of 8000 with an offset of
     * 2200 gives 10200.
     */
    public static long now() {
        return System.currentTimeMillis() + lastServerTimeOffset;
    }

    /**
     * The density comes from the default display through the application's WindowManager, e.g.
     * 2.625 on a 420 dpi screen. toBitmapDescriptor passes null as the context.
     */
    public static float getDensity(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Pixel width in the current orientation, so the width and height values swap when the screen
     * rotates.
     */
    public static int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Pixel height of the default display, read the same way as getScreenWidth.
     */
    public static int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static float getScreenWidthDp() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // E.g. 1080 px at density 2.625 gives about 411 dp.
        return metrics.widthPixels / metrics.density;
    }

    public static float getAbsoluteY(View view) {
        // Sums offsets up the parent chain and stops below the root view, so the root's own
        // position is not included. Every ancestor under the root must be a View.
        if (view.getParent() == view.getRootView()) {
            return view.getY();
        } else {
            return view.getY() + getAbsoluteY((View) view.getParent());
        }
    }

    /**
     * This is the horizontal twin of getAbsoluteY. getX includes translationX, so animated offsets
     * are counted too.
     */
    public static float getAbsoluteX(View view) {
        if (view.getParent() == view.getRootView()) {
            return view.getX();
        } else {
            return view.getX() + getAbsoluteX((View) view.getParent());
        }
    }

    private static void moveCameraToLocation(GoogleMap map, Context context, com.google.android.gms.tasks.Task<Location> result) {
        // A failed task or a null location shows a toast. With a null map, a found location is
        // ignored.
        if (!result.isSuccessful() || result.getResult() == null) {
            UiUtils.showToast(context, context.getString(R.string.search_no_location_message), Toast.LENGTH_SHORT);
        } else {
            Location location = result.getResult();
            if (map != null) {
                // newLatLng only pans the camera and keeps the current zoom.
                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
    }

    /**
     * The text is centred when the toast has a default view with a message TextView. When
     * getView() is null, the text keeps its default alignment.
     */
    public static void showToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if (v != null) {
            v.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * The fused provider returns its cached last location, which can be null, and
     * moveCameraToLocation then shows a toast. A null task means nothing happens at all.
     */
    public static void moveToMyLocation(Context context, GoogleMap map) {
        com.google.android.gms.tasks.Task<Location> task = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        if (task != null) {
            task.addOnCompleteListener(result -> {
                moveCameraToLocation(map, context, result);
            });
        }
    }

    /**
     * Looks the name up in the application's own package.
     */
    public static int getAppResourceId(String iconName, String type) {
        return getResourceId(CityBusApplication.getInstance(), iconName, type);
    }

    public static int getResourceId(Context context, String iconName, String type) {
        // Returns 0 when no resource with that name and type exists.
        return context.getResources().getIdentifier(iconName, type, context.getPackageName());
    }

    /**
     * Dark status bar icons for a light background (API 23+).
     */
    public static void updateSystemBars(Window window, boolean lightStatusBar) {
        // Below API 23 the light status bar flag does not exist, so nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar bit is set or cleared, and all other system UI flags are
            // kept.
            flags = lightStatusBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * Reads the platform's "status_bar_height" dimension in pixels, and returns 0 when the
     * platform has no such resource.
     */
    public static int getStatusBarHeight() {
        Resources res = CityBusApplication.getInstance().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The JVM default locale changes too, so locale-dependent formatting elsewhere follows. base
     * itself is left unchanged, because its configuration is copied, and the caller must use the
     * returned context.
     */
    public static Context updateLocale(Context base, Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    public static void setBadgeColor(View badge, int color, Context context) {
        // color is a resolved colour value, not a resource id. The tint replaces the background's
        // colour while keeping its shape.
        ViewCompat.setBackgroundTintList(badge, ColorStateList.valueOf(color));
    }

    public static void openLocationSettings(Activity activity) {
        // A null activity does nothing. Otherwise the system location settings screen opens.
        if (activity != null) {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Request time in seconds on the server clock; the url is not part of it.
     */
    public static long getTimestamp(String url) {
        // Integer division truncates, e.g. 10200 ms gives 10 s.
        return now() / 1000;
    }

    /**
     * Hex SHA-256 digest of the text.
     */
    public static String hash(String text) {
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes());
            // A signum of 1 keeps the digest positive, and %064x pads with leading zeros to the
            // full 64 hex digits of a 32-byte hash.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Reached only if the runtime has no SHA-256 provider.
            return "";
        }
    }
}
