/*
 * Hosts the favorites dialog: a window with no title and a tabbed pager holding the routes and
 * stops pages. button2 closes the dialog, and button1 is hidden.
 */
package ua.in.citybus.favorites;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ua.in.citybus.dialog.RevealDialogFragment;
import ua.in.citybus.lviv.R;

public class FavoritesDialog extends RevealDialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_with_pager_wrap_content, container, false);
        view.findViewById(android.R.id.button2).setOnClickListener(this);
        view.findViewById(android.R.id.button1).setVisibility(View.GONE);
        ViewPager pager = (ViewPager) view.findViewById(R.id.dialog_pager);
        // Pages go through the child fragment manager, so each page's getParentFragment is this
        // dialog, which the pages cast to FavoritesDialog. A limit of 2 covers both pages, so
        // neither is destroyed on swiping.
        pager.setAdapter(new FavoritesPagerAdapter(getChildFragmentManager()));
        pager.setOffscreenPageLimit(2);
        ((TabLayout) view.findViewById(R.id.dialog_tabs)).setupWithViewPager(pager);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
