package ua.in.citybus.utils;

import android.content.Context;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import io.b.f_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;

public abstract class Utils {

    /**
     * Milliseconds added to the local clock by getServerTime. 0 means no correction has been
     * measured.
     */
    private static long lastServerTimeOffset;

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            return Html.fromHtml(html);
        }
    }

    public static <C> List<C> toList(android.support.v4.h.f<C> sparseArray) {
        // A null input gives a null result.
        if (sparseArray == null) {
            return null;
        }
        List<C> arrayList = new ArrayList<>(sparseArray.b());
        for (int i = 0; i < sparseArray.b(); i++) {
            arrayList.add(sparseArray.c(i));
        }
        return arrayList;
    }

    public static List<Integer> toIntegerList(int[] array) {
        List<Integer> arrayList = new ArrayList<>(array.length);
        for (int i : array) {
            arrayList.add(i);
        }
        return arrayList;
    }

    public static BitmapDescriptor toMarkerIcon(Drawable iconDrawable, int width, int height) {
        // generate bitmap with particular density
        Bitmap bmp = Bitmap.createBitmap((int) (width * getScreenDensity()), (int) (height * getScreenDensity()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        iconDrawable.setBounds(0, 0, (int) (width * getScreenDensity()), (int) (height * getScreenDensity()));
        iconDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    public static f_2<String> reverseGeocode(final LatLng latLng) {

        final Geocoder geocoder = new Geocoder(CityBusApplication.getInstance());
        // Geocoder errors become an empty list, and empty results are filtered out, so a failed or
        // empty lookup emits no address.
        return f_2.a(() -> geocode(geocoder, latLng))
                .a((io.b.d.g<List>) list -> isNotEmpty(list))
                .b((List list) -> extractAddressLine(list))
                .b(io.b.h.a_2.b())
                .a(io.b.a.b.a_2.a());
    }

    static boolean isWithin(double v, double target, double radius) {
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
        String addressLine = ((Address) addresses.get(0)).getAddressLine(0);
        // Only the first line of the first address is used, and a null line becomes "".
        return (addressLine == null) ? "" : addressLine;
    }

    private static boolean isNotEmpty(List result) {
        return result.size() > 0;
    }

    private static List geocode(Geocoder geocoder, LatLng latLng) {
        try {
            return geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (Exception ex) {
            return new ArrayList();
        }
    }

    public static void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imgr != null) {
                imgr.showSoftInput(view, 0);
            }
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imgr != null) {
                imgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static int parseDigits(final String s) {
        try {
            // Every non-digit is dropped before parsing, so "12a3" gives 123 and "-5" gives 5. No
            // digits, or a value past int range, gives 0.
            return Integer.parseInt(s.replaceAll("[\\D]", ""));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static <T> void syncServerTime(c.m<T> response) {
        String header = response.d().a("Current-Timestamp");
        if (header != null) {
            // The header is read as milliseconds, and a non-numeric value throws
            // NumberFormatException.
            long serverTime = Long.parseLong(header);
            long duration = response.a().l() - response.a().k();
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

    public static long getServerTime() {
        return System.currentTimeMillis() + lastServerTimeOffset;
    }

    public static float getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public static int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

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

    public static float getAbsoluteX(View view) {
        if (view.getParent() == view.getRootView()) {
            return view.getX();
        } else {
            return view.getX() + getAbsoluteX((View) view.getParent());
        }
    }

    private static void moveCameraToLocation(GoogleMap map, Context context, com.google.android.gms.d.g result) {
        // A failed task or a null location shows a toast. With a null map, a found location is
        // ignored.
        if (!result.b() || result.d() == null) {
            Utils.showToast(context, context.getString(R.string.search_no_location_message), Toast.LENGTH_SHORT);
        } else {
            Location location = (Location) result.d();
            if (map != null) {
                map.b(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
    }

    public static void showToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        TextView v = toast.getView().findViewById(android.R.id.message);
        if (v != null) {
            v.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    public static void locateUser(Context context, GoogleMap map) {
        com.google.android.gms.d.g task = com.google.android.gms.location.f.a(context).g();
        if (task != null) {
            task.a((com.google.android.gms.d.c_2<Object>) result -> {
                moveCameraToLocation(map, context, result);
            });
        }
    }

    public static int getAppResourceId(String iconName, String type) {
        return getResourceId(CityBusApplication.getInstance(), iconName, type);
    }

    public static int getResourceId(Context context, String iconName, String type) {
        // Returns 0 when no resource with that name and type exists.
        return context.getResources().getIdentifier(iconName, type, context.getPackageName());
    }
}
