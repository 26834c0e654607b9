package de.sytatro.kommuneapp.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.util.ConstantsAndCache;

/**
 * Superclass for different list fragments API/layout.xml compatibility.
 * This class take care of "dual panel" layout where the details are show at the right hand side of an action item
 */
public abstract class BaseListFragment extends ListFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    // main url to fetch data
    protected String url;

    // link label
    protected String label = null;

    // whether to show the thumbnails of this feed
    protected boolean thumbnails;

    // whether to show the dates of this feed
    protected boolean dates;

    // whether to show the detail fragment in a panel (dual panel) or in full screen (note that some orientations could or not have
    // dual panel so this should be used on runtime to check if the second fragment exists)
    protected boolean isDualPane = false;

    // use to setup the view
    protected LayoutInflater inflater;

    // whether this feed has search option
    protected boolean searchEnabled = false;

    // whether this feed is a search provider feed
    protected boolean searchTab = false;

    // whether this feed has actions for add or clear whatever
    protected boolean actionsEnabled = false;

    // progress view: called when data is loading
    private View progressView = null;
    // error view: called when error loading data
    private View errorRetryView = null;
    // error view: called when the list is empty (typically after a search)
    private View emptyListView = null;
    // the main listview itself
    private View listView = null;
    // for the new SwipeRefreshLayout
    private SwipeRefreshLayout swipeLayout;

    /**
     * We implement here the SwipeRefreshLayout original listener to pass the call to reloadData
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh and the retry button both end up here, so reloadData must handle being
        // called repeatedly.
        reloadData();
    }

    /**
     * @return the HolderFragment containing the different dynamic content
     * fragments, or null if there is none
     */
    public HolderFragment getHolderFragment() {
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

    /**
     * Updates the menu buttons to reflect the active status
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // try to get detail or webview to close and open items
        Fragment df = fm.findFragmentByTag(ConstantsAndCache.DETAIL_FRAGMENT);
        if (df == null) {
            df = fm.findFragmentByTag(ConstantsAndCache.WEBVIEW_FRAGMENT);
        }

        MenuItem openItem = menu.findItem(R.id.open_in_browser);
        if (openItem != null) {
            // Open-in-browser shows only while one of those fragments is visible, not merely
            // added.
            openItem.setVisible(df != null && df.isVisible());
        }

        // Below API 14 the event items are not touched, so they keep whatever visibility the menu
        // resource gives them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MenuItem addEventItem = menu.findItem(R.id.addEvent);
            MenuItem editEventItem = menu.findItem(R.id.editEvent);
            MenuItem updateTimeEventItem = menu.findItem(R.id.updateEventTime);

            // All three are hidden first, then at most add, or edit plus optional update-time, is
            // shown again.
            if (addEventItem != null && editEventItem != null && updateTimeEventItem != null) {
                addEventItem.setVisible(false);
                editEventItem.setVisible(false);
                updateTimeEventItem.setVisible(false);

                if (df != null && df.isVisible() && df instanceof DetailsFragment) {
                    DetailsFragment wdf = (DetailsFragment) df;
                    Item currItem = wdf.getCurrentItem();
                    if (currItem != null && currItem.hasEventInfo()) {
                        long calEventId = Util.getCalendarEventId(getActivity(), currItem);
                        // A result of -1 means no calendar event is linked to the item, so adding
                        // is offered; any other id offers editing.
                        if (calEventId == -1) {
                            addEventItem.setVisible(true);
                        } else {
                            editEventItem.setVisible(true);

                            if (currItem.isDateDifferentFromEvent()) {
                                updateTimeEventItem.setVisible(true);
                            }
                        }
                    }

                }
            }
        }

        // Mark-as-read is hidden for every subclass except ItemListFragment.
        if (!(this instanceof ItemListFragment)) {
            MenuItem mar = menu.findItem(R.id.mark_as_read);
            if (mar != null) {
                mar.setVisible(false);
            }
        }
    }


    /**
     * @param view whatever view we need to check
     * @return true if the view can scroll up, and false if it is already at the top.
     */

    public static boolean viewCanScrollUp(View view) {
        // Below API 14 only the view's own scroll offset is checked. canScrollVertically with -1
        // tests the upward direction.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return view.getScrollY() > 0;
        } else {
            return ViewCompat.canScrollVertically(view, -1);
        }
    }

    /**
     * We store references to different views including the Null and errors so it is a lot easier to control its visibility
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // recover progressview to show or hide progress
        progressView = view.findViewById(R.id.progress_layout);
        // recover the error view retry button to show or hide and handle retrying
        errorRetryView = view.findViewById(R.id.loading_error_retry);
        // recover the empty list view
        emptyListView = view.findViewById(R.id.empty_list);
        // get the main listview
        listView = view.findViewById(android.R.id.list);
        // now recover our new SwipeRefreshLayout (pull to refresh)
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        // Any layout containing swipe_container must also contain android.R.id.list, because
        // listView is dereferenced without a check.
        if (swipeLayout != null) {
            // set it up for operation
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright);
            // only enable pull to refresh when the list is scrolled to the top
            listView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The null check covers scroll callbacks arriving after onDestroyView has
                    // cleared listView.
                    if (listView != null) {
                        // Refreshing is allowed only at the top, so a downward drag mid-list
                        // scrolls instead of triggering a reload.
                        if (!viewCanScrollUp(listView)) {
                            swipeLayout.setEnabled(true);
                        } else {
                            swipeLayout.setEnabled(false);
                        }
                    }
                }
            });
        }

        Button retryButton = (Button) view.findViewById(R.id.loading_error_retry_button);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These are cleared so no views are held past the view's lifetime; every method that uses
        // them checks for null.
        progressView = null;
        errorRetryView = null;
        emptyListView = null;
        listView = null;
        swipeLayout = null;
    }


    /**
     * This function hide de soft keyboard if is up at screen
     *
     * @param a the activity showing the keyboard
     */
    public static void hideSoftKeyboard(Activity a) {
        // we store this reference to manage keyboard visibility
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = a.getCurrentFocus();
        // When no view has focus, there is no window token to pass and nothing is done.
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. Without arguments, every field keeps its
        // default, and isDualPane stays false even on dual-pane resources.
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            // Flags arrive as strings. A missing key gives the default shown; any value other than
            // "true" (case-insensitive) is false, e.g. "yes" gives false.
            thumbnails = args.containsKey("thumbnails") ? Boolean.parseBoolean(args
                    .getString("thumbnails")) : true;
            dates = args.containsKey("dates") ? Boolean.parseBoolean(args.getString("dates")) :
                    true;
            label = args.getString("__label");
            isDualPane = getResources().getBoolean(R.bool.is_dual_pane);
            searchEnabled = args.containsKey("withSearch") ?
                    Boolean.parseBoolean(args.getString("withSearch")) : false;
            searchTab = args.containsKey("searchTab") ?
                    Boolean.parseBoolean(args.getString("searchTab")) : false;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // With a null parent, the root's layout_ attributes from the XML are not applied against
        // the container.
        View v = inflater.inflate(getInflateResourceId(), null, false);
        // this is correct: we want to handle optionsmenu in each of the activities so each set it that way
        setHasOptionsMenu(true);
        return v;
    }

    protected WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    protected int getDisplayWidth() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? getDisplayWidthHoneycomb() : getDisplayWidthDeprecated();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected int getDisplayWidthDeprecated() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected int getDisplayWidthHoneycomb() {
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize.x;
    }

    /**
     * Call this function when something goes wrong getting data
     */
    public final void showErrorHandler() {
        // This does nothing when detached. Otherwise only the retry view stays visible, and the
        // refresh spinner stops.
        if (getActivity() != null) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            if (errorRetryView != null) {
                errorRetryView.setVisibility(View.VISIBLE);
            }
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (emptyListView != null) {
                emptyListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show the list view with 1/2 possible alternatives
     * 1. Empty view or nothing data found
     * 2. Listview with data
     *
     * @param isListEmpty if there is no data in the listview
     */
    public final void showListview(boolean isListEmpty) {
        // The list and the empty view are mutually exclusive. The progress view is left unchanged,
        // so callers hide it through setProgressViewVisibility.
        if (getActivity() != null) {
            if (errorRetryView != null) {
                errorRetryView.setVisibility(View.GONE);
            }

            if (listView != null) {
                listView.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
                // The refresh spinner stops only if the list view exists.
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
            }

            if (emptyListView != null) {
                emptyListView.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
            }
        }
    }


    protected abstract void reloadData();

    protected abstract int getInflateResourceId();


    public boolean isDualPane() {
        return isDualPane;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isSearchTab() {
        return searchTab;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActionsEnabled() {
        return actionsEnabled;
    }

    /**
     * state is a View visibility constant such as View.GONE; before onViewCreated or after
     * onDestroyView this does nothing.
     */
    public void setProgressViewVisibility(int state) {
        if (progressView != null)
            progressView.setVisibility(state);
    }
}
