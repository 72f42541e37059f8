package favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import dialogs.BaseDialogFragment;

import app.settings.EventBus;
import app.settings.Settings;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;

//Dialog with the favourite routes and stops tabs
public class FavoritesDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Any click other than button2 comes from the save button, since button1 is hidden. Saving
     * needs at least one selected route; with none, only a toast is shown and event 30 is not
     * posted.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == android.R.id.button2)
            dismiss();
        else{
            if(CityBusApplication.getInstance().getSelectedRouteIds().size() == 0){
                UiUtils.showToast(getContext(),getString(R.string.fav_no_routes), Toast.LENGTH_SHORT);
                return;
            }

            dismissImmediately();
            EventBus.getInstance().post(30, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_with_pager_min_height, container, false);

        // A page_id argument of 0 or more overrides the remembered tab. A missing or negative
        // value keeps the stored one.
        int pageId = Settings.getLatestFavTypeIndex(); //Get last open tab from Settings

        if (getArguments() != null) {
            int tempPageId = getArguments().getInt("page_id", -1);

            if(tempPageId >=0)
                pageId = tempPageId;
        }

        //Get save button and set its click listener
        Button save = v.findViewById(android.R.id.button3);
        save.setOnClickListener(this);

        //Show Save button only on the routes tab
        save.setVisibility(pageId == 0 ? View.VISIBLE : View.GONE);

        save.setText(R.string.fav_save_current);

        v.findViewById(android.R.id.button2).setOnClickListener(this);
        v.findViewById(android.R.id.button1).setVisibility(View.GONE);

        //Get ViewPager reference and create FragmentPagerAdapter
        ViewPager pager = v.findViewById(R.id.dialog_pager);
        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // The adapter's getCount() returns 2, so a stored index of 2 or more falls back to the routes
        // tab.
        pager.setCurrentItem(pageId < adapter.getCount() ? pageId : 0);
        // With only two pages, this keeps both tabs alive, so switching never rebuilds a list.
        pager.setOffscreenPageLimit(2); //Cache pages

        //Handle page change
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position){
                // Saved on every switch so the next opening without page_id returns here. The save
                // button follows the same rule as at creation.
                Settings.setLatestFavTypeIndex(position); //Save last open tab
                save.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });

        ((TabLayout) v.findViewById(R.id.dialog_tabs)).setupWithViewPager(pager); //Setup tabs with pager

        return v;
    }
}
