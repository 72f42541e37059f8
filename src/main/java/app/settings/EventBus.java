/*
 * Singleton dialog dispatcher driven by activity lifecycle calls. setFragmentManager and setPaused
 * decide whether anything may be shown, post shows a dialog directly when allowed, and postDelayed
 * always feeds the pending queue. dispatch moves the head of the queue into scheduled and arms a
 * main-thread timer, and showScheduled then shows it or pushes it back to the front. shownTag
 * holds the queue until onDialogDismissed or a later dispatch finds that dialog gone.
 */
package app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;

import dialogs.AboutDialog;
import dialogs.InfoDialog;
import dialogs.LikeDialog;
import dialogs.MapLayersDialog;
import favourites.FavoritesDialog;
import favourites.SaveFavouriteFragment;
import routeinfo.RouteInfoDialog;
import routes.RoutesDialogFragment;

/**
 * Opens the app's dialogs by id on the activity's fragment manager: 10 about, 20 favourites,
 * 30 save favourite, 40 message, 50 like, 60 map layers, 70 route info, 80 route selection.
 * A dialog that cannot be shown now (paused, no manager, state saved) waits in a queue; queued
 * dialogs are shown one at a time, in post order, each after its delay. Main thread only.
 */
public class EventBus {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static EventBus instance;

    /**
     * Bound to the main looper, so the delayed show always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Request> pending = new ArrayDeque<>();
    private FragmentManager fragmentManager;
    private boolean paused;
    /** The queued request waiting for its delay, or null. */
    private Request scheduled;
    /** Tag of the queued dialog on screen; the next one waits until it is dismissed. */
    private String shownTag;

    /**
     * One Runnable instance is reused, so removeCallbacks in unschedule cancels exactly the posted
     * callback.
     */
    private final Runnable showScheduled = this::showScheduled;

    private static class Request {
        final int id;
        final Bundle args;
        final int delaySeconds;

        Request(int id, Bundle args, int delaySeconds) {
            this.id = id;
            this.args = args;
            this.delaySeconds = delaySeconds;
        }
    }

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * Also serves as the fragment tag used to find an open dialog; null marks an unknown id, which
     * post and postDelayed drop.
     */
    static String getTag(int id) {
        switch (id) {
            case 10: return "about_dialog";
            case 20: return "favourites_dialog";
            case 30: return "favourites_save_dialog";
            case 40: return "info_dialog";
            case 50: return "like_dialog";
            case 60: return "map_layers_dialog";
            case 70: return "routes_info_dialog";
            case 80: return "routes_select_dialog";
            default: return null;
        }
    }

    /**
     * Reached only for ids that getTag accepted, so the default branch is not hit through post or
     * postDelayed.
     */
    static DialogFragment createDialog(int id) {
        switch (id) {
            case 10: return new AboutDialog();
            case 20: return new FavoritesDialog();
            case 30: return new SaveFavouriteFragment();
            case 40: return new InfoDialog();
            case 50: return new LikeDialog();
            case 60: return new MapLayersDialog();
            case 70: return new RouteInfoDialog();
            case 80: return new RoutesDialogFragment();
            default: return null;
        }
    }

    /**
     * isStateSaved is true after the activity saved its state, when showing a DialogFragment would
     * throw IllegalStateException.
     */
    private boolean canShow() {
        return !paused && fragmentManager != null && !fragmentManager.isStateSaved();
    }

    /**
     * Shows the dialog at once, or queues it while the dispatcher is paused or has no usable
     * manager. A dialog of that id already on screen is not opened twice.
     */
    public void post(int id, Bundle args) {
        if (getTag(id) == null) {
            return;
        }
        // The direct path skips the queue, so this dialog can appear ahead of queued ones and
        // never sets shownTag. If the same dialog is open, show returns false and the request is
        // dropped.
        if (canShow()) {
            show(id, args);
        } else {
            pending.add(new Request(id, args, 0));
        }
    }

    /**
     * Always queues; the dialog appears delaySeconds after the queue reaches it.
     */
    public void postDelayed(int id, Bundle args, int delaySeconds) {
        if (getTag(id) == null) {
            return;
        }
        // A negative delay is clamped, so -5 becomes 0 and the dialog shows as soon as the queue
        // reaches it.
        pending.add(new Request(id, args, Math.max(0, delaySeconds)));
        dispatch();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Pausing cancels the timer and puts the waiting request back at the front, so it keeps
        // its place. Resuming does not dispatch; the queue moves on at the next
        // setFragmentManager, postDelayed or onDialogDismissed.
        if (paused) {
            unschedule();
        }
    }

    /**
     * Starts the next queued dialog, unless paused, without a usable manager, or while a queued
     * dialog is still on screen.
     */
    public void dispatch() {
        if (!canShow() || scheduled != null || pending.isEmpty()) {
            return;
        }
        // If the tracked dialog has already gone, its tag is cleared here and the queue proceeds.
        if (shownTag != null) {
            if (fragmentManager.findFragmentByTag(shownTag) != null) {
                return;
            }
            shownTag = null;
        }
        scheduled = pending.poll();
        // Only one request waits at a time; a delay of 3 seconds posts the callback 3000 ms from
        // now.
        handler.postDelayed(showScheduled, scheduled.delaySeconds * 1000L);
    }

    private void showScheduled() {
        Request request = scheduled;
        scheduled = null;
        if (request == null) {
            return;
        }
        // Conditions may have changed during the delay; the request goes back to the front so
        // queue order is kept.
        if (!canShow()) {
            pending.addFirst(request);
            return;
        }
        String tag = getTag(request.id);
        if (fragmentManager.findFragmentByTag(tag) != null) {
            // The same dialog is open: this one follows when it is dismissed.
            pending.addFirst(request);
            shownTag = tag;
            return;
        }
        // Setting shownTag holds the queue until this dialog is dismissed; if nothing was shown,
        // the next request is tried at once.
        if (show(request.id, request.args)) {
            shownTag = tag;
        } else {
            dispatch();
        }
    }

    private boolean show(int id, Bundle args) {
        String tag = getTag(id);
        // Guards the direct path of post, which does not check for an open dialog of the same tag.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return false;
        }
        DialogFragment dialog = createDialog(id);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
        return true;
    }

    /**
     * The waiting request returns to the head of the queue, so it is the next one dispatched.
     */
    private void unschedule() {
        if (scheduled != null) {
            handler.removeCallbacks(showScheduled);
            pending.addFirst(scheduled);
            scheduled = null;
        }
    }

    /**
     * Called by BaseDialogFragment when a dialog goes away; the queue moves on.
     */
    public void onDialogDismissed(String tag) {
        // A tag that does not match still triggers dispatch, so any dismissal gives the queue a
        // chance to move.
        if (tag != null && tag.equals(shownTag)) {
            shownTag = null;
        }
        dispatch();
    }

    /**
     * Takes the activity's manager (called again on every start) and shows what is queued.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        dispatch();
    }

    /**
     * Drops the manager only if it is the one held: a newer activity may already have set its own.
     */
    public void clearFragmentManager(FragmentManager fragmentManager) {
        if (fragmentManager != null && this.fragmentManager == fragmentManager) {
            // The timer is cancelled and its request requeued at the front before the manager is
            // dropped.
            unschedule();
            this.fragmentManager = null;
        }
    }
}
