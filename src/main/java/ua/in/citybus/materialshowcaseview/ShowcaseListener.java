/*
 * Callbacks for a showcase step being shown and for it going away.
 */
package ua.in.citybus.materialshowcaseview;

/**
 * Told when a showcase step appears and when it goes away (dismissed, skipped or detached).
 */
public interface ShowcaseListener {
    void onDisplayed(MaterialShowcaseView showcase);

    void onDismissed(MaterialShowcaseView showcase);
}
