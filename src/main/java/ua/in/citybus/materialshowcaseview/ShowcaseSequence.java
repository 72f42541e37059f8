/*
 * Runs a queue of showcase steps against one activity. showNext takes steps off the queue until
 * one agrees to show. The detached callback set on that step calls showNext again when the step
 * goes away.
 */
package ua.in.citybus.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayDeque;

/**
 * Shows tutorial steps one after another: each step that goes away brings the next one that is
 * still pending. Steps already shown are skipped; an empty sequence shows nothing.
 */
public class ShowcaseSequence {

    private final Activity activity;
    private final ArrayDeque<MaterialShowcaseView> steps = new ArrayDeque<>();
    private boolean stopped;

    public ShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public ShowcaseSequence addShowcase(MaterialShowcaseView showcase) {
        steps.add(showcase);
        return this;
    }

    public void start() {
        stopped = false;
        showNext();
    }

    /**
     * Drops the steps not shown yet; hiding or detaching the current one then shows nothing more.
     */
    public void stop() {
        stopped = true;
        steps.clear();
    }

    private void showNext() {
        // A step whose show returns false is dropped and the next one is tried at once; the loop
        // stops at the first step that shows.
        while (!stopped && !steps.isEmpty()) {
            MaterialShowcaseView showcase = steps.poll();
            showcase.setDetachedListener(this::onShowcaseDetached);
            if (showcase.show(activity)) {
                return;
            }
        }
    }

    private void onShowcaseDetached(MaterialShowcaseView showcase) {
        // A finishing activity or a configuration change ends the chain here, and the later steps
        // stay queued.
        if (stopped || activity.isFinishing() || activity.isChangingConfigurations()) {
            return;
        }
        showNext();
    }
}
