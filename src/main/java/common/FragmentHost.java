package common;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The activity that hosts the app's fragments; they report their views and state to it.
 */
public interface FragmentHost {
    /**
     * Every call carries the fragment's tag, so one host serves all its fragments.
     */
    void onFragmentViewCreated(View view, ViewGroup container, String tag);

    void onFragmentDisplayed(ViewGroup container, String tag);

    void onFragmentChanged(Fragment fragment, boolean canUndo, String tag);

    int getAdHeight();
}
