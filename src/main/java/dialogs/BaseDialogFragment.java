/*
 * Gives dialogs a circular reveal tied to the view that opened them. createArgs records that
 * view's centre and the current orientation in a Bundle that becomes the fragment's arguments.
 * onViewCreated waits for the first layout and runs the opening reveal from that centre. dismiss
 * plays the reverse reveal and only really dismisses when it ends, and onDismiss then reports the
 * fragment's tag to EventBus. The back key is routed through dismiss so that it also animates.
 */
package dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;

import app.settings.EventBus;
import app.settings.UiUtils;

/**
 * Dialog fragment that, on API 21 and above, opens and closes with a circular reveal centred on
 * the point stored by createArgs. Below 21 it behaves as a plain DialogFragment.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Starts a 300 ms circular reveal on the root view and returns the running animator. When in
     * is true the radius grows from 0 to dist; otherwise it shrinks from dist to 0.
     */
    private Animator animateReveal(View view, boolean in) {
        // The reveal is applied to the root view, so the whole window is revealed, not just the
        // content view.
        View root = view.getRootView();
        int[] coordinates = new int[2];
        // getLocationOnScreen writes the root's on-screen x and y into coordinates[0] and
        // coordinates[1].
        root.getLocationOnScreen(coordinates);
        boolean reorientation;
        Bundle args = getArguments();
        // Without arguments or after an orientation change the reveal starts from the middle of the root view
        reorientation = args == null || requireActivity().getResources()
                .getConfiguration().orientation != args.getInt("orientation");
        // Stored coordinates are screen-absolute. Subtracting the root's position and its
        // on-screen offset makes them local to the root, which is what createCircularReveal
        // expects.
        int centerX = !reorientation
                ? args.getInt("centerX") - (int) root.getX() - coordinates[0]
                : root.getWidth() / 2;
        int centerY = !reorientation
                ? args.getInt("centerY") - (int) root.getY() - coordinates[1]
                : root.getHeight() / 2;
        // The radius is the distance from the centre to the root's farthest corner. For example, a
        // centre at (300, 400) in a 600 x 800 root gives 500.
        int dist = (int) Math.hypot(Math.max(centerX, root.getWidth() - centerX),
                Math.max(centerY, root.getHeight() - centerY));
        // ViewAnimationUtils exists only from API 21, and both callers check the API level before
        // calling.
        Animator animator = ViewAnimationUtils.createCircularReveal(root, centerX, centerY,
                in ? 0 : dist, in ? dist : 0);
        animator.setDuration(300);
        animator.start();
        // The running animator is returned so that dismiss can attach an end listener to it.
        return animator;
    }

    /**
     * Builds the arguments that animateReveal reads: the view's centre in absolute coordinates and
     * the orientation at that moment. A later orientation mismatch makes the reveal start from the
     * root's centre instead.
     */
    public static Bundle createArgs(View view) {
        // The Bundle has to be set as the fragment's arguments before the dialog is shown, or the
        // reveal falls back to the root's centre.
        Bundle args = new Bundle();
        // getAbsoluteX sums the view's positions up to its root view, and half the width is added
        // to reach the middle, e.g. x 100 and width 50 give 125.
        args.putInt("centerX", (int) (UiUtils.getAbsoluteX(view) + view.getWidth() / 2f));
        args.putInt("centerY", (int) (UiUtils.getAbsoluteY(view) + view.getHeight() / 2f));
        // The orientation is stored so animateReveal can tell whether the recorded point still
        // matches the screen's layout.
        args.putInt("orientation", view.getContext().getResources().getConfiguration().orientation);
        return args;
    }

    /**
     * The dialogs draw their own title, so the window gets none.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, and that happens later
        // in the dialog lifecycle.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Below API 21 no reveal runs, and the back key keeps its default behaviour.
        if (Build.VERSION.SDK_INT >= 21) {
            // The reveal needs a laid-out root with a real size, so it waits for the first layout.
            // The listener then removes itself so the reveal runs only once.
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    animateReveal(view, true);
                }
            });
            // Back goes through dismiss() so it also plays the closing reveal. Both the press and
            // the release are consumed, and only the release dismisses, so one back press
            // dismisses once.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // This calls the overridden dismiss, so the closing reveal plays.
                            dismiss();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Closes without the reveal.
     */
    public void dismissImmediately() {
        // Calls the parent's dismiss directly, which skips the animated override below.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Animates only while the view is attached to a window; otherwise the dialog is dismissed
        // at once.
        if (Build.VERSION.SDK_INT >= 21 && getView() != null
                && getView().isAttachedToWindow()) {
            // The returned animator is already running, so the listener only waits for it to
            // finish.
            animateReveal(getView(), false).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The animation ends later, when the fragment may no longer have a manager.
                    // The real dismiss is skipped in that case, or when its state is saved.
                    FragmentManager manager = getFragmentManager();
                    // Dismissing after the state has been saved would commit a fragment
                    // transaction too late and throw IllegalStateException.
                    if (manager != null && !manager.isStateSaved())
                        BaseDialogFragment.super.dismiss();
                }
            });
        } else {
            super.dismiss();
        }
    }

    /**
     * Tells the dialog dispatcher that this dialog is gone, so a queued one can follow.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // getTag is the tag the dialog was shown with, and it is what identifies this dialog to
        // EventBus.
        super.onDismiss(dialog);
        EventBus.getInstance().onDialogDismissed(getTag());
    }
}
