/*
 * Supplies the two favorites pages and an icon-only tab title for each. Position 0 is the routes
 * page, and any other position is the stops page.
 */
package ua.in.citybus.favorites;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.p;
import android.support.v7.content.res.AppCompatResources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;

class FavoritesPagerAdapter extends p {
    FavoritesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FavRoutesPage();
            default:
                return new FavStopsPage();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int icon;
        switch (position) {
            case 0:
                icon = R.drawable.ic_nav_routes;
                break;
            default:
                icon = R.drawable.ic_nav_stops;
                break;
        }
        // The title is a one-space string whose single character is covered by an ImageSpan of the
        // icon. The bounds are set to the drawable's intrinsic size because ImageSpan measures and
        // draws from the drawable's bounds.
        Drawable drawable = AppCompatResources.getDrawable(CityBusApplication.getInstance(), icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
