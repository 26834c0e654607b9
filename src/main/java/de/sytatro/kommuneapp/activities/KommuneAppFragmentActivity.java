/*
 * Hosts the app's main screen as action-bar tabs built from the config.properties asset, where
 * each tab carries its fragment as its tag and swaps it into R.id.replace_me when selected. On
 * create, when Play Services is available, it gets a GCM registration ID, cached in private
 * preferences together with the app versionCode, and posts it with the configured prefix codes to
 * register_url, chaining the two background tasks as promises. The notification extras "id" and
 * "tab" pick the starting tab and are passed into the tab fragments. Tab and item positions and a
 * search URL are saved across recreation and handed back to the tab's fragment, while the Up
 * button and the options menu follow the fragment back stack.
 */
package de.sytatro.kommuneapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.sytatro.kommuneapp.R;
import de.sytatro.kommuneapp.Util;
import de.sytatro.kommuneapp.adapter.ItemAdapter;
import de.sytatro.kommuneapp.fragments.DetailsFragment;
import de.sytatro.kommuneapp.fragments.HolderFragment;
import de.sytatro.kommuneapp.fragments.ImprintFragment;
import de.sytatro.kommuneapp.fragments.ItemDetailFragment;
import de.sytatro.kommuneapp.fragments.ItemFragmentHolder;
import de.sytatro.kommuneapp.fragments.ItemListFragment;
import de.sytatro.kommuneapp.gcm.NotificationDataHolder;
import de.sytatro.kommuneapp.model.Configline;
import de.sytatro.kommuneapp.model.Item;
import de.sytatro.kommuneapp.task.KommAppDeferredAsyncTask;
import de.sytatro.kommuneapp.util.ConstantsAndCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Activity that displays most of the screens.
 *
 * @see de.sytatro.kommuneapp.activities.SplashActivity
 */
public class KommuneAppFragmentActivity extends ActionBarActivity implements ActionBar.TabListener,
        FragmentManager.OnBackStackChangedListener {

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Key in the getGCMPreferences file for the registration ID; storeRegistrationId writes it
     * together with PROPERTY_APP_VERSION.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play Services error dialog, so its result can be matched to that
     * dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * GCM sender ID (project number).
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Selected item position in the shown list or detail screen, -1 when none; captured in
     * onSaveInstanceState and handed to a HolderFragment when its tab is selected again.
     */
    private int lastSelectedItemPos = -1;
    /**
     * Tab position, -1 until one is known; onResume uses it to reselect a tab, and onTabSelected
     * uses it to detect re-entering the same tab after recreation.
     */
    private int lastSelectedTabPos = -1;
    /**
     * Keeps the recoverable Play Services dialog to one showing per activity instance, since
     * checkPlayServices runs in both onCreate and onResume.
     */
    private boolean googlePlayServicesErrorDialogShown = false;
    /**
     * Values of the "id" and "tab" extras of the launching intent; they stay null when the intent
     * has no extras or Play Services is missing.
     */
    private String notificationItemId = null;
    private String notificationTab = null;
    /**
     * URL of a search tab's list, kept so that tab can be restored with the same search.
     */
    private String lastUrl;


    @Override
    protected void onResume() {
        super.onResume();
        // When Play Services is missing, checkPlayServices has already shown its dialog or
        // finished the activity, and the tab selection is left alone.
        if (checkPlayServices()) {

            // Coming back to the screen resets the stored notifications and their count, the same
            // reset onCreate does.
            NotificationDataHolder.getInstance().getLastSixNotifications().clear();
            NotificationDataHolder.getInstance().getNotificationsCount().setInteger(0);

            // unless started from a notification, restore the last selected tab (or the first one)
            if (!ConstantsAndCache.applicationStart && (notificationTab == null || notificationTab.isEmpty())) {

                // Example: after a rotation with tab 2 saved, lastSelectedTabPos is 2 and tab 2 is
                // reselected; with -1 the first tab is used.
                int position = 0;
                if(lastSelectedTabPos != -1) {
                    position = lastSelectedTabPos;
                }

                // Selecting only on a change avoids the reselect path, which would pop the back
                // stack and reload the tab's fragment.
                if(position != getSupportActionBar().getSelectedNavigationIndex()) {
                    getSupportActionBar().setSelectedNavigationItem(position);
                }
            }

            // applicationStart is a shared static flag; clearing it makes every later resume
            // restore the tab and makes shouldSelectOnStart in onCreate false for later
            // recreations.
            ConstantsAndCache.applicationStart = false;
        }
    }

    /**
     * Saves the tab position and, from whichever list or detail fragment is shown, the selected
     * item position and a search URL, mirroring them into the fields read by onResume and
     * onTabSelected.
     */
    protected void onSaveInstanceState(Bundle outState) {

        lastSelectedTabPos = getSupportActionBar().getSelectedTab().getPosition();
        outState.putInt(ConstantsAndCache.SELECTED_TAB_POSITION, getSupportActionBar().getSelectedTab().getPosition());

        // fragment_item is tried first and dynamic_fragment_aux second; which one exists depends
        // on the inflated layout.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_item);

        if(f == null) {
            f = getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment_aux);
        }

        if(f instanceof ItemListFragment) {
            ListAdapter adapter = ((ItemListFragment)f).getListAdapter();

            // Saves -1 while the list has no adapter yet; otherwise the adapter is cast to
            // ItemAdapter to read its selection.
            outState.putInt(ConstantsAndCache.SELECTED_ITEM_POSITION, adapter != null ? ((ItemAdapter)adapter).getSelectedPos() : -1);

            lastSelectedItemPos = outState.getInt(ConstantsAndCache.SELECTED_ITEM_POSITION);

            // The URL is saved only for search tabs; for other lists lastUrl keeps whatever value
            // it had.
            if(((ItemListFragment)f).isSearchTab()) {
                lastUrl = ((ItemListFragment) f).getUrl();
                outState.putString(ConstantsAndCache.SELECTED_URL, lastUrl);
            }
        } else if (f instanceof ItemDetailFragment) {
            Item item = ((ItemDetailFragment)f).getCurrentItem();

            // A detail screen saves its item's position, so the list can mark the same item when
            // it comes back.
            outState.putInt(ConstantsAndCache.SELECTED_ITEM_POSITION, item != null ? item.getPosition() : -1);

            lastSelectedItemPos = outState.getInt(ConstantsAndCache.SELECTED_ITEM_POSITION);

        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If a key was never written, getInt gives 0 rather than -1 and getString gives null.
        lastSelectedItemPos = savedInstanceState.getInt(ConstantsAndCache.SELECTED_ITEM_POSITION);
        lastSelectedTabPos = savedInstanceState.getInt(ConstantsAndCache.SELECTED_TAB_POSITION);
        lastUrl = savedInstanceState.getString(ConstantsAndCache.SELECTED_URL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // is_dual_pane is a resource boolean, so its value follows the device configuration.
        boolean isDualPane = this.getResources().getBoolean(R.bool.is_dual_pane);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbarfull, menu);

        // Single pane: a visible detail or web view fragment hides the first menu item; otherwise
        // an ItemFragmentHolder shown in replace_me hides the second one, and an empty replace_me
        // clears the whole menu.
        if(!isDualPane) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(ConstantsAndCache.DETAIL_FRAGMENT);
            if (f == null) {
                f = getSupportFragmentManager().findFragmentByTag(ConstantsAndCache.WEBVIEW_FRAGMENT);
            }
            if (f != null && f.isVisible()) {
                MenuItem item = menu.getItem(0);
                item.setVisible(false);
            } else {
                f = getSupportFragmentManager().findFragmentById(R.id.replace_me);
                if(f != null && f instanceof ItemFragmentHolder && f.isVisible()) {
                    MenuItem item = menu.getItem(1);
                    item.setVisible(false);
                }

                if(f == null) {
                    menu.clear();
                }
            }
        } else {
            // In dual pane only the imprint screen removes the menu.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.replace_me);
            if(f != null && f instanceof ImprintFragment) {
                menu.clear();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            FragmentManager fm = getSupportFragmentManager();
            // The current details screen is looked up by the DETAIL_FRAGMENT tag, then by
            // WEBVIEW_FRAGMENT; the actions below cast either one to DetailsFragment.
            Fragment f = fm.findFragmentByTag(ConstantsAndCache.DETAIL_FRAGMENT);

            if(f == null) {
              f = fm.findFragmentByTag(ConstantsAndCache.WEBVIEW_FRAGMENT);
            }

            // Opens the current item's link in an external app through an ACTION_VIEW intent.
            if (item.getItemId() == R.id.open_in_browser) {
               if (f != null) {
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((DetailsFragment)f).getCurrentItem().getLink()));
                  startActivity(browserIntent);
               }
            }

            // The calendar actions are handled only on API level 14 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                if (item.getItemId() == R.id.addEvent) {
                    if (f != null) {
                        Item currentItem = ((DetailsFragment) f).getCurrentItem();
                        Util.createCalendarEvent(this, currentItem);
                    }
                }

                if (item.getItemId() == R.id.editEvent) {
                    if (f != null) {
                        Item currentItem = ((DetailsFragment) f).getCurrentItem();
                        Util.editCalendarEvent(this, currentItem);
                    }
                }

               // After the event times change and a message is added, a present list fragment is
               // reloaded so it reflects the change.
               if (item.getItemId() == R.id.updateEventTime) {
                  if (f != null) {
                     Item currentItem = ((DetailsFragment) f).getCurrentItem();
                     Util.updateEventTimes(this, currentItem);
                     Util.addEventUpdatedMessage(getApplicationContext(), getResources());

                     Fragment listFragment = fm.findFragmentByTag(ConstantsAndCache.LIST_FRAGMENT);
                     if (listFragment != null && listFragment instanceof ItemListFragment)
                        ((ItemListFragment)listFragment).reloadList();
                  }
               }
            }

            // Only Home returns true directly; every other id, handled here or not, ends with the
            // superclass result.
            if (item.getItemId() == android.R.id.home) {
                // The Up button pops the fragment back stack.
                getSupportFragmentManager().popBackStack();
                return true;
            }

            return super.onOptionsItemSelected(item);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Reads the activity's own preferences file; the context argument is used only to get the
        // current version.
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("GCM", "Registration not found.");
            return "";
        }
        // A stored registration ID is discarded once the app version changes.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("GCM", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns the installed package's versionCode; failing to find the app's own package becomes
     * an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * One private preferences file, named after this class's simple name, holds both the ID and
     * its version.
     */
    private SharedPreferences getGCMPreferences() {
        return getSharedPreferences(KommuneAppFragmentActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Runs gcm.register with SENDER_ID in a background task and resolves with the returned ID; the
     * attached callbacks only log, so onCreate can chain further steps on the result.
     */
    private Promise<String, Throwable, Void> promiseToRegisterWithGCM() {
        KommAppDeferredAsyncTask<String> registerWithGCMOperation = new KommAppDeferredAsyncTask<String>() {
            @Override
            protected String doInBackgroundSafe(Void... params) throws Exception {
                Log.i("GCM", "Send registration");
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(KommuneAppFragmentActivity.this);
                return gcm.register(SENDER_ID);
            }
        };
        return registerWithGCMOperation.promiseToExecute().then(new DoneCallback<String>() {
            @Override
            public void onDone(String result) {
                Log.i("GCM", "Got registration ID");
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                Log.i("GCM", "Registration failed!\n" + (result != null ? result.toString() : ""));
            }
        });
    }

    /**
     * Posts the ID to register_url and resolves with that same ID, so a caller ends up with the ID
     * that the server accepted.
     */
    Promise<String, Throwable, Void> promiseToSendRegistrationToBigfeed(final String registrationId) {
        KommAppDeferredAsyncTask<String> sendRegistrationToAppServerOperation = new KommAppDeferredAsyncTask<String>() {
            @Override
            protected String doInBackgroundSafe(Void... params) throws Exception {
                Log.i("GCM", "Register with Bigfeed");

                HttpClient httpclient = new DefaultHttpClient();

                String url = getResources().getString(R.string.register_url);
                // String.replace swaps every "{regId}" placeholder; the empty-string concatenation
                // turns a null ID into the text "null".
                url = url.replace("{regId}", "" + registrationId);
                HttpPost httppost = new HttpPost(url);

                // Add data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                String[] prefixCodes = getResources().getStringArray(R.array.prefixCodes);

                for (String code: prefixCodes) {
                    // Each code becomes a repeated field, so codes A and B encode as
                    // prefixCode%5B%5D=A&prefixCode%5B%5D=B.
                    nameValuePairs.add(new BasicNameValuePair("prefixCode[]", code));
                }

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                // The status is read before the client's connection manager is shut down; each
                // call builds its own client.
                int statusCode = response.getStatusLine().getStatusCode();
                httpclient.getConnectionManager().shutdown();

                // Only 200 and 204 count as success; any other status throws.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT ) {
                    return registrationId;
                } else {
                    throw new RuntimeException("Could not register with Bigfeed");
                }
            }
        };
        return sendRegistrationToAppServerOperation.promiseToExecute().then(new DoneCallback<String>() {
            @Override
            public void onDone(String result) {
                Log.i("GCM", "Registered with Bigfeed");
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                Log.i("GCM", "Registration with Bigfeed failed!\n" + (result != null ? result.toString() : ""));
            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        Log.i("GCM", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // The ID and its version are written in one edit, so getRegistrationId reads them as a
        // pair.
        editor.commit();
    }

    /**
     * An empty register_url resource turns the whole GCM registration flow off.
     */
    private boolean shouldRegisterWithGCM() {
        final String registerUrl = getResources().getString(R.string.register_url);
        return (registerUrl != null && registerUrl.length() > 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        try {

            // Without Play Services, registration and the notification extras are skipped, but the
            // tabs are still built below.
            if(checkPlayServices()) {

                if(shouldRegisterWithGCM()) {
                    // With no stored ID or a changed app version, a new ID is requested, stored,
                    // then piped into the server post; an ID that is already stored is posted
                    // again on every create.
                    String registrationId = getRegistrationId(this);
                    if (registrationId == null || registrationId.length() == 0) {
                        promiseToRegisterWithGCM().then(new DoneCallback<String>() {
                            @Override
                            public void onDone(String result) {
                                // Only a non-empty ID is stored; the pipe below still passes
                                // whatever result arrived on to the server post.
                                if (result != null && result.length() > 0) {
                                    storeRegistrationId(KommuneAppFragmentActivity.this, result);
                                }
                            }
                        }).then(new DonePipe<String, String, Throwable, Void>() {
                            @Override
                            public Promise<String, Throwable, Void> pipeDone(String result) {
                                return promiseToSendRegistrationToBigfeed(result);
                            }
                        });

                    } else {
                        promiseToSendRegistrationToBigfeed(registrationId);
                    }
                }

                // Extras of a notification launch: "tab" is matched against tab URLs and "id" is
                // passed into the tab fragments.
                if(getIntent() != null && getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                    notificationItemId = getIntent().getExtras().getString("id");

                    notificationTab = getIntent().getExtras().getString("tab");
                }


                NotificationDataHolder.getInstance().getLastSixNotifications().clear();
                NotificationDataHolder.getInstance().getNotificationsCount().setInteger(0);

            }

            // -1 marks that nothing was saved, as on a first start.
            lastSelectedItemPos = savedInstanceState != null ? savedInstanceState.getInt(ConstantsAndCache.SELECTED_ITEM_POSITION)
                    : -1;

            lastSelectedTabPos = savedInstanceState != null ? savedInstanceState.getInt(ConstantsAndCache.SELECTED_TAB_POSITION)
                    : -1;

            // Set up the action bar to show tabs.
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            Resources res = getResources();

            int i = 0;
            // Load config.properties file and iterate over it
            String config = Util.getPlainTextFromAssets(this, "config.properties");

            // Each line that is neither empty nor starting with # becomes one tab, parsed by
            // Configline into label, fragment and icon; i counts the tabs added.
            for (String line : config.split("\n")) {
                // Skip empty lines or comments
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;

                Configline cl = Configline.fromLine(line);
                Tab t = actionBar.newTab().setText(cl.getLabel(this.getResources()));
                t.setTabListener(this);
                Fragment f = cl.getFragment(this);
                t.setTag(f);

                // The fragment's "url" argument is what a notification's tab value is matched
                // against.
                String url = f.getArguments().getString("url");

                Drawable d = cl.getDrawable(res);

                if(d != null) {
                    t.setIcon(d);
                }

                // Example: notificationTab "events" selects a tab whose URL contains "events";
                // without a notification tab, only the first tab is selected, and only on
                // application start.
                boolean urlMatchesNotificationTab = notificationTab != null && url != null && url.contains(notificationTab);
                boolean shouldSelectOnStart = ConstantsAndCache.applicationStart && i == 0 && notificationTab == null;

                // Each tab fragment gets the notification item ID in its arguments.
                if(notificationItemId != null && !notificationItemId.isEmpty()) {
                    f.getArguments().putString("notificationItemId", notificationItemId);
                }

                actionBar.addTab(t, i, urlMatchesNotificationTab || shouldSelectOnStart);
                // shouldDisplayHomeUp at the end of onCreate resets this to match the back stack.
                actionBar.setDisplayHomeAsUpEnabled(true);

                i++;
            }

            // if we have at least one tab so far (i > 0) and the application is an MM customer add a tab for the MM fragment
            if (i != 0 && getResources().getBoolean(R.bool.is_mm_customer)) {
                // A fixed config line describes the extra tab, parsed the same way as the asset
                // lines.
                Configline cl = Configline.fromLine("MMFragment|maengelmelder|maengelmelder|ic_tab_mm");
                Tab t = actionBar.newTab().setText(cl.getLabel(this.getResources()));
                t.setTabListener(this);
                Fragment f = cl.getFragment(this);
                t.setTag(f);
                Drawable d = cl.getDrawable(res);
                if(d != null) {
                    t.setIcon(d);
                }
                // Inserted at i - 1, before the last configured tab: with three configured tabs it
                // lands at position 2 and the former last tab moves to 3.
                actionBar.addTab(t, i - 1, false);

                i += 1;
            }

            // No usable config line means no tabs, so a dialog offers only quitting.
            if (i == 0) {
                AlertDialog alert = new AlertDialog.Builder(this).
                        setTitle("Error loading configuration").
                        setMessage("Sorry, the Application could not load the configuration.").
                        create();
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        KommuneAppFragmentActivity.this.finish();
                    }
                });
                alert.show();
            }
            // Registering the listener and then calling shouldDisplayHomeUp sets the Up button for
            // the back stack as it stands now.
            getSupportFragmentManager().addOnBackStackChangedListener(this);
            shouldDisplayHomeUp();
        } catch (Exception e) {
            // Any exception during setup is only logged; the activity stays open with whatever was
            // built up to that point.
            Log.e(e.getMessage(), e.getMessage(), e);
        }
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {

        // The tag holds the fragment attached to the tab in onCreate.
        Fragment f = (Fragment) tab.getTag();

        // Re-entering the last shown tab, such as after a rotation, clears the back stack and
        // hands a HolderFragment the saved item position and a non-empty search URL before it is
        // attached again.
        if(tab.getPosition() == lastSelectedTabPos) {
          getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            if(f instanceof HolderFragment) {

                if (lastSelectedItemPos != -1)
                    ((HolderFragment) f).setRotationSelectedPos(lastSelectedItemPos);

                if(!Util.isEmpty(lastUrl))
                    ((HolderFragment) f).setUrl(lastUrl);
            }
        }

        lastSelectedTabPos = tab.getPosition();

        // The replace runs in the transaction supplied by the action bar, so it is not committed
        // here.
        ft.replace(R.id.replace_me, f);

    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
        // A second tap on the current tab clears the back stack, and a HolderFragment reloads
        // within the given transaction.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = (Fragment) tab.getTag();
        if (f instanceof HolderFragment) {
            ((HolderFragment) f).onReload(ft);
        }
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        // Leaving a tab pops every back stack entry, so its detail screens do not stay behind
        // under the next tab.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (!googlePlayServicesErrorDialogShown) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    googlePlayServicesErrorDialogShown = true;
                }
            } else {
                Log.i("GCM", "This device is not supported.");
                finish();
            }
            // Both cases return false; an unrecoverable error also finishes the activity.
            return false;
        }
        return true;
    }


    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    public void shouldDisplayHomeUp() {
        //Enable Up button only  if there are entries in the back stack
        boolean canback = getSupportFragmentManager().getBackStackEntryCount()>0;
        // The same flag drives both calls, so the Up arrow and the clickable home button always
        // agree.
        getSupportActionBar().setDisplayHomeAsUpEnabled(canback);
        getSupportActionBar().setHomeButtonEnabled(canback);
    }

}
