/*
 * Gives subclass fragments two kinds of helpers: finding the holder fragment, and measuring the
 * default display in pixels. The display width and height helpers choose a path by SDK level. From
 * HONEYCOMB_MR2 up, Display.getSize fills a Point. Below that level, the older getWidth and
 * getHeight calls are used. Every helper goes through getActivity(), so the display ones need the
 * fragment to be attached.
 */
package de.sytatro.kommuneapp.fragments;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import de.sytatro.kommuneapp.R;

public abstract class BaseFragment extends Fragment {

    protected WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    /**
     * @return the HolderFragment containing the different dynamic content
     * fragments, or null if there is none
     */
    public HolderFragment getHolderFragment() {
        // Returns null in three cases: when the fragment is detached, when nothing sits in
        // R.id.replace_me (a null cast passes), and when the fragment there is not a
        // HolderFragment, since the ClassCastException is swallowed.
        if (getActivity() != null) {
            try {
                return (HolderFragment) getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.replace_me);
            } catch (ClassCastException e) {
                // noop
            }
        }
        return null;
    }

    protected int getDisplayWidth() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getDisplayWidthHoneycomb() : getDisplayWidthDeprecated();
    }

    protected int getDisplayHeight() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getDisplayHeightHoneycomb() : getDisplayHeightDeprecated();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected int getDisplayWidthDeprecated() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected int getDisplayWidthHoneycomb() {
        // getSize writes into the Point passed in rather than returning a size.
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize.x;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected int getDisplayHeightDeprecated() {
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected int getDisplayHeightHoneycomb() {
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize.y;
    }

}
