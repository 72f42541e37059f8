/*
 * Gives every page a default back behaviour that declines the press. On each resume the page
 * reports its id to MainActivity, so the activity tracks the page resumed most recently.
 */
package app.resources;

import androidx.fragment.app.Fragment;

import ua.in.citybus.MainActivity;

/**
 * Base of the pages shown in MainActivity's fragment_container. A page reports its id when it
 * resumes, so the activity knows the current page and styles the status bar for it; it may also
 * consume the back press.
 */
public abstract class BackHandlingFragment extends Fragment {

    /**
     * The page id: 1 tracking map, 2 routes, 3 search, 4 search results, 5 stops map, 6 smart stop.
     */
    public abstract int getScreenId();

    /**
     * Returns true when the page consumed the back press.
     */
    public boolean handleBackPressed() {
        // Returning false leaves the back press to the activity.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // instanceof is also false while getActivity returns null, so a detached fragment reports
        // nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setCurrentPage(getScreenId());
        }
    }
}
