/*
 * Covers the main activity's shell: drawer actions, back navigation, the like prompt on exit, and
 * the extras that open a page, the favourites or a push message. Each test starts from launchMain,
 * so the city is loaded and the tutorial is done before anything is checked. Started intents are
 * read through next, and dialogs are found by fragment tag.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;


import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.map.TrackingMapFragment;
import app.settings.Settings;
import dialogs.AboutDialog;
import dialogs.InfoDialog;
import favourites.FavoritesDialog;
import routes.RoutesFragment;
import ua.in.citybus.lviv.R;

public class ShellJobsTest extends ShellTestBase {

    /**
     * Returns the text of the standard message view of a shown dialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void drawerSharesAndShowsAboutAndWhatsNew() throws Exception {
        MainActivity main = launchMain(null).get();
        NavigationView drawer = main.findViewById(R.id.nav_view);

        // Share starts a chooser, so next matches it by action rather than by class name, and the
        // real send intent is read from its extra.
        drawer.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = next(main, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is built from the formatter string with the app's package name.
        assertEquals(main.getString(R.string.share_text_formatter, "ua.in.citybus.lviv"), share.getStringExtra(Intent.EXTRA_TEXT));

        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertTrue(dialog(main, "about_dialog") instanceof AboutDialog);
        dialog(main, "about_dialog").dismiss();

        // The about item's action view only exists once that row is laid out, so the drawer is
        // opened and scrolled to its last row first.
        main.setDrawerOpen(true);
        RecyclerView menu = (RecyclerView) drawer.getChildAt(0);
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        idle(500);
        // Clicking the action view on the about row opens the what's new info dialog, not the
        // about dialog.
        drawer.getMenu().findItem(R.id.nav_about).getActionView().performClick();
        InfoDialog whatsNew = (InfoDialog) dialog(main, "info_dialog");
        assertEquals(main.getString(R.string.whats_new_text), message(whatsNew.getDialog()));
    }

    @Test
    public void backTwiceOnTheMapExitsAndOtherPagesGoBackToTheMap() throws Exception {
        // An int page_id of 2 opens another page; the first back returns to page 1, the tracking
        // map.
        ActivityController<MainActivity> controller = launchMain(new Intent().putExtra("page_id", 2));
        MainActivity main = controller.get();
        main.onBackPressed();
        await(() -> main.getCurrentPage() == 1);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackingMapFragment);

        // The first back on the map only shows the quit toast; the second back within the window
        // finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.nav_quit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The like prompt is not due in a fresh state, so leaving shows none.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("like_dialog"));
    }

    @Test
    public void exitAsksForALikeWhenDueAndOnlyWithinTheWindow() throws Exception {
        // A stored shown-at value of 1 lies far in the past, so the like prompt is due.
        Settings.setLikeDialogShownAt(1);
        MainActivity main = launchMain(null).get();
        // The first back opens the exit window; after the sleep the second back falls outside it
        // and only starts a new window, so no prompt appears yet.
        main.onBackPressed();
        Thread.sleep(3600); // the window is timed by the wall clock, which the test clock does not move
        main.onBackPressed();
        assertNull(dialog(main, "like_dialog"));

        // A back inside the window shows the like prompt instead of finishing.
        main.onBackPressed();
        AlertDialog like = (AlertDialog) dialog(main, "like_dialog").getDialog();
        assertFalse(main.isFinishing());
        // Declining closes the activity and records the prompt, so it is not due again within
        // 60000.
        like.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(main.isFinishing());
        assertFalse(Settings.shouldShowLikeDialog(60000));
    }

    @Test
    public void intentsOpenTheirPageTheFavouritesAndAPushMessage() throws Exception {
        // Here page_id is a String and dialog set to 1 opens the favourites, so both extra forms
        // are handled.
        ActivityController<MainActivity> controller = launchMain(new Intent().putExtra("page_id", "2").putExtra("dialog", "1"));
        MainActivity main = controller.get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoutesFragment);
        assertTrue(dialog(main, "favourites_dialog") instanceof FavoritesDialog);
        dialog(main, "favourites_dialog").dismiss();

        // A new intent with a title and a message switches back to the map and shows the message;
        // the idle allows for the delay before the dialog appears.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("title", "Detour").putExtra("message", "Route 101 goes round"));
        idle(1500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackingMapFragment);
        Dialog info = dialog(main, "info_dialog").getDialog();
        assertNotNull(info);
        assertEquals("Route 101 goes round", message(info));
        assertTrue(info.isShowing());
    }
}
