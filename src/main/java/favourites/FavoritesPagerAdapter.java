/*
 * Supplies the two Favourites tabs: routes at position 0 and stops at any other position, each
 * titled with an icon instead of text.
 */
package favourites;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;

//Adapter class for the tabs pager
class FavoritesPagerAdapter extends FragmentPagerAdapter {

    FavoritesPagerAdapter(FragmentManager fm){
        // Only the visible page reaches the resumed state; the other page stays started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount(){
        return 2;
    }

    @Override
    public Fragment getItem(int position){
        // A new fragment is built on each call, and FragmentPagerAdapter calls this only when none
        // exists yet for that position.
        return position ==0 ? new FavRoutesFragment() : new FavStopsFragment();
    }

    //Add icons to tabs instead of the text
    @Override
    public CharSequence getPageTitle(int position) {
        Drawable image = AppCompatResources.getDrawable(CityBusApplication.getInstance(), position == 0 ? R.drawable.ic_nav_routes : R.drawable.ic_nav_stops);

        // An ImageSpan draws within the drawable's bounds, which start empty, so without this the
        // icon would not show.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // The single space is the character the span covers and replaces with the icon.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }
}
