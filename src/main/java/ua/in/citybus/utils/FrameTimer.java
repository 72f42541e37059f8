/*
 * Delivers per-frame ticks, with total and delta times, to one FrameListener. On JELLY_BEAN and
 * later, a TimeAnimator reports its own times through a time listener that setListener installs.
 * On older versions, a long-running ValueAnimator calls onAnimationUpdate, which works out each
 * delta itself and keeps elapsedTime.
 */
package ua.in.citybus.utils;

import android.animation.TimeAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Build;

public class FrameTimer implements ValueAnimator.AnimatorUpdateListener {
    protected long elapsedTime = 0;
    protected ValueAnimator animator;
    protected FrameListener listener;
    /**
     * Set when onAnimationUpdate rewinds the animator, so that the update the rewind itself
     * triggers is ignored.
     */
    private boolean skipNextUpdate = false;

    public FrameTimer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator = new TimeAnimator();
        } else {
            // Fallback for older versions: this object is the update listener, and the longest
            // possible duration keeps the animator running.
            animator = ValueAnimator.ofInt(0, Integer.MAX_VALUE);
            animator.addUpdateListener(this);
            animator.setDuration(Integer.MAX_VALUE);
        }
    }

    public void start() {
        elapsedTime = 0;
        animator.start();
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
        // On newer versions, no ticks arrive until this has run, because the TimeAnimator has no
        // time listener before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((TimeAnimator) animator).setTimeListener(new TimeAnimator.TimeListener() {
                @Override
                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                    FrameTimer.this.listener.onTick(FrameTimer.this, totalTime, deltaTime);
                }
            });
        }
    }

    public void stop() {
        animator.cancel();
    }

    public boolean isRunning() {
        return animator.isStarted();
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        // Play time since the last rewind is this frame's delta, so a frame 16 ms after the rewind
        // adds 16 to elapsedTime.
        long deltaTime = animation.getCurrentPlayTime();
        elapsedTime += deltaTime;
        skipNextUpdate = true;
        // Rewinding to zero keeps each delta relative to the previous frame and stops play time
        // from ever reaching the duration.
        animation.setCurrentPlayTime(0);

        if (listener != null) {
            listener.onTick(FrameTimer.this, elapsedTime, deltaTime);
        }
    }

    public interface FrameListener {
        void onTick(FrameTimer timeAnimator, long totalTime, long deltaTime);
    }
}
