/*
 * Hosts the app's main screen: a navigation drawer plus one content frame whose fragment is
 * swapped as the user picks drawer entries, with the action bar title, background and visible menu
 * items reset for each screen. Every screen change goes through switchFragment, which pushes the
 * outgoing fragment onto StackUtil's back stack unless the change is itself a back step, and
 * goBack pops that stack until it is empty and then finishes the activity. The fragment held in
 * mFragment is what the options menu, search box, key handling and connection label check to
 * forward events to a GroupedTasksFragment or InfoFragment. Lifecycle callbacks keep shared
 * application state (foreground flags, last paused activity, location timer, last login time) in
 * step with whether this screen is visible.
 */
package ru.cyvino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.cyvino.FORAppApplication;
import ru.cyvino.GroupScreenHolder;
import ru.cyvino.OnBackPressedListener;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.map.TaskGoogleMapActivity;
import ru.cyvino.activity.map.TaskYandexMapActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.database.table.AnnouncementsTable;
import ru.cyvino.database.table.ProjectDatabaseHelper;
import ru.cyvino.dialog.ErrorDialogFragment;
import ru.cyvino.fragment.menu.InfoFragment;
import ru.cyvino.fragment.menu.ProfileFragment;
import ru.cyvino.fragment.menu.SettingsFragment;
import ru.cyvino.fragment.menu.SyncFragment;
import ru.cyvino.fragment.menu.WithdrawalFragment;
import ru.cyvino.fragment.menu.lists.AvailableTasksFragment;
import ru.cyvino.fragment.menu.lists.BaseListFragment;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.fragment.menu.lists.ReportsFragment;
import ru.cyvino.geolocation.SingleLocationService;
import ru.cyvino.helpdesk.CommentCreationActivity;
import ru.cyvino.helpdesk.TicketsFragment;
import ru.cyvino.utils.AnnouncementManager;
import ru.cyvino.utils.ConnectivityChangeReceiver;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.LogoutManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.MapProvider;
import ru.cyvino.utils.MemoryManager;
import ru.cyvino.utils.StackUtil;

/**
 * Implements the drawer callbacks so NavigationDrawerFragment can report item selection, opening
 * and closing back to this activity.
 */
public class MenuActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Action view of the search menu item; null until onCreateOptionsMenu has run, which is why
     * setVisibleMenuItem and setVisibleMenuItems check it before reading or restoring the query.
     */
    public SearchView searchView;

    /**
     * True while the search action view is expanded; set by the expand listener and cleared on
     * collapse.
     */
    public boolean searchShowing;
    /**
     * Fragment currently shown in the content frame; replaced only through switchFragment and
     * saved and restored under the bundle key mFragment.
     */
    public Fragment mFragment;

    /**
     * When non-null, handles the back key instead of goBack; switchFragment resets it to null, so
     * a listener set by one screen is dropped when the next screen is shown.
     */
    private OnBackPressedListener backPressedListener;
    private NavigationDrawerFragment navigationFragment;

    /**
     * Set by goBack just before switchFragment so the fragment being left is not pushed onto the
     * back stack again; switchFragment clears it after reading it.
     */
    private boolean goingBack;

    private TextView noConnectionLabel;

    public static final int CONNECTING_STATE = 0;
    public static final int CONNECTED_STATE = 1;
    public static final int DISCONNECTED_STATE = 2;
    private int currentState = CONNECTING_STATE;
    private FrameLayout unreadTickets;
    private TextView unreadTicketsCount;
    public static volatile boolean loading = false;

    public static boolean filtersUpdated;

    /**
     * When true, both the home button and the back key are ignored: onOptionsItemSelected skips
     * the drawer toggle and onBackPressed does nothing.
     */
    public boolean disableToggle;

    /**
     * Request code handed to the Play services error dialog so a resolution result comes back
     * through onActivityResult.
     */
    private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Every toolbar item this activity manages; onCreateOptionsMenu shows each one only if its id
     * is in visibleMenuItems and hides the rest.
     */
    private final int[] ALL_MENU_ITEMS = {R.id.map_menu_item, R.id.teach, R.id.withdrawals_list_menu_item, R.id.search_menu_item, R.id.filter_menu_item, R.id.parent_filter_menu_item, R.id.calendar_menu_item, R.id.add_ticket};

    /**
     * Ids chosen for the current screen by setVisibleMenuItem or setVisibleMenuItems; read only
     * when the menu is rebuilt, so every change to it is followed by supportInvalidateOptionsMenu.
     */
    private List<Integer> visibleMenuItems = new ArrayList<>();

    /**
     * Builds the screen in a fixed order: tables are refreshed and the drawer is set up before a
     * screen is chosen, because the configure methods and the profile and server labels reach into
     * navigationFragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_fragment);

        // Runs first so the announcements table is rebuilt after a version change before
        // AnnouncementManager reads announcements at the end of this method.
        dropNecessaryTables();
        // Must precede setProfileInfo, setServerInfo and the configure methods, which all
        // dereference navigationFragment.
        setUpSlidingMenu();
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.logo_menu_padding));
        noConnectionLabel = (TextView) findViewById(R.id.menu_no_connection);

        // On recreation the fragment manager has already restored the fragment, so only the
        // reference is fetched back; otherwise a first screen is chosen from the launch intent.
        if (savedInstanceState != null)
            mFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mFragment");
        else {
            if (getIntent().getExtras() != null) {
                // A nonzero ticketId extra opens the tickets screen; other extras, or none, open
                // the grouped task list. The cast that clears firstLaunch requires the fragment
                // shown here to be a BaseListFragment.
                if (getIntent().getExtras().getLong("ticketId") != 0) {
                    showTickets(null);
                    ((BaseListFragment) mFragment).firstLaunch = false;
                } else {
                    showGroupedTasks();
                    ((BaseListFragment) mFragment).firstLaunch = false;
                }
            } else {
                showGroupedTasks();
                ((BaseListFragment) mFragment).firstLaunch = false;
            }
        }

        // Subscribes to connectivity broadcasts so network changes reach
        // ConnectivityChangeReceiver while this screen exists.
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkSDCard();

        // The application instance is checked for null before refreshing its connection info, as
        // updateSliderInfo also does.
        if (FORAppApplication.getInstance() != null)
            FORAppApplication.getInstance().setConnectionInfo();

        setProfileInfo();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setServerInfo();

        // The drawer's info row is made visible only when a non-empty value is stored under
        // help_url__key in lastuserprefs; otherwise its visibility is left as the layout defines
        // it.
        if (!getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE).getString("help_url__key", "").isEmpty())
            findViewById(R.id.slidingInfo).setVisibility(View.VISIBLE);

        AnnouncementManager.requestAndShowIfNeeded(this);

        // Keeps the display on for as long as this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows a one-button warning when external storage is in any state other than MEDIA_MOUNTED,
     * for example removed or read-only; the screen stays usable after it is dismissed.
     */
    private void checkSDCard() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.not_insert_sd);
            alertDialog.setMessage(R.string.not_insert_sd_message);
            alertDialog.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
        }
    }

    /**
     * Writes the server host and the app's version name into the drawer's version text. The host
     * comes from AndroidAPIManager and falls back to hostpref in lastuserprefs when that is empty;
     * if the package info cannot be found the label is hidden instead.
     */
    public void setServerInfo() {
        try {
            navigationFragment.getView().findViewById(R.id.version_text).setVisibility(View.VISIBLE);
            String host = AndroidAPIManager.getInstance(this).SERVER;
            if (MAStringUtils.isEmpty(host))
                host = getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE).getString("hostpref", "");
            ((TextView) findViewById(R.id.version_text)).setText(String.format(getString(R.string.version_menu_text), host, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            navigationFragment.getView().findViewById(R.id.version_text).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the unread-ticket badge only for a nonzero count, e.g. 3 unread tickets gives the text
     * "3"; INVISIBLE rather than GONE keeps the badge's space in the layout.
     */
    public void setUnreadTicketsInfo() {
        int count = User.getInstance().getUnreadTickets(this);
        if (count == 0)
            navigationFragment.unreadTickets.setVisibility(View.INVISIBLE);
        else {
            navigationFragment.unreadTickets.setVisibility(View.VISIBLE);
            navigationFragment.unreadTicketsCount.setText(count + "");
        }
    }

    /**
     * Builds the drawer name label with each name's first letter upper-cased. With first name
     * "abc" and last name "xyz" the label is "Abc Xyz"; with only the last name it is "Xyz"; with
     * only a first name, or neither, the generic profile string is used.
     */
    public void setProfileInfo() {
        String firstName = User.getInstance().getFirstName(this);
        String lastName = User.getInstance().getLastName(this);
        String text = "";
        if (!MAStringUtils.isEmpty(firstName)) {
            if (!MAStringUtils.isEmpty(lastName))
                text = firstName.substring(0, 1).toUpperCase() + firstName.substring(1) + " " + lastName.substring(0, 1).toUpperCase() + lastName.substring(1);
            else
                text = getString(R.string.profile);
        } else {
            if (!MAStringUtils.isEmpty(lastName))
                text = lastName.substring(0, 1).toUpperCase() + lastName.substring(1);
            else
                text = getString(R.string.profile);
        }

        ((TextView) navigationFragment.mDrawerLayout.findViewById(R.id.name_text)).setText(text);
    }

    /**
     * Returns whether Google Play services is available; when it is not, the library's error
     * dialog, if it supplies one for the result code, is wrapped in an ErrorDialogFragment and
     * shown. False is returned in both failure cases.
     */
    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (ConnectionResult.SUCCESS == resultCode) {
            MALogger.vdf("Google Play services is available.");
            return true;
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();

                errorFragment.setDialog(errorDialog);

                final ErrorDialogFragment finalErrorFragment = errorFragment;
                // The new thread only posts back to the UI thread, so the dialog is shown from a
                // later pass of the main message loop rather than inside the current call.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MenuActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalErrorFragment.show(getSupportFragmentManager(), "Location Updates");
                            }
                        });
                    }
                });
                thread.start();
            }

            return false;
        }
    }

    /**
     * Records this activity as the current inner activity, restarts online tracking on the first
     * resume after the app left the foreground, stops the location timer started in onPause,
     * refreshes the connection label and checks Play services.
     */
    public void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
        FORAppApplication.currentActivity = null;
        FORAppApplication.currentInnerActivity = this;

        // The appIsInForeground flag keeps online tracking from being launched again when the app
        // is already in front.
        if (!FORAppApplication.appIsInForeground){
            FORAppApplication.appIsInForeground = true;
            FORAppApplication.getInstance().launchOnlineTracking();
        }

        // Pairs with SingleLocationService.startTimer in onPause, so the timer runs only while
        // this screen is paused.
        SingleLocationService.stopTimer(this);

        // Set connection status
        FORAppApplication.getInstance().setConnectionInfo();
        FORAppApplication.redrawConnectionLabel(false);
        servicesConnected();

        // set last login for hot tracking
        SharedPreferences sp = getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE);
        // The resume time is stored as lastlogin in epoch milliseconds; commit writes it
        // synchronously before continuing.
        long timestamp = System.currentTimeMillis();
        sp.edit().putLong("lastlogin", timestamp).commit();

        User user = User.getInstance();
        // A zero hot value counts as unset, so the tracking interval and minimum distance are
        // overwritten only by nonzero hot settings.
        if (user.getHotTrackingInterval(this) != 0)
            user.setTrackingInterval(this, user.getHotTrackingInterval(this));
        if (user.getHotTrackingMinDistance(this) != 0)
            user.setTrackingMinDistance(this, user.getHotTrackingMinDistance(this));

        FORAppApplication.inBackground = false;
        // After a return from background announcements are checked again and, if the grouped task
        // list is on its top screen (screenNumber 0), it reloads from the server; nested group
        // screens are left unchanged.
        if (FORAppApplication.wasInBackground(this)) {
            MALogger.d("Returned from background");
            AnnouncementManager.requestAndShowIfNeeded(this);
            if (mFragment instanceof GroupedTasksFragment) {
                final GroupedTasksFragment groupedTasksFragmentits = (GroupedTasksFragment) mFragment;
                if (groupedTasksFragmentits.groupScreenHolder != null && groupedTasksFragmentits.groupScreenHolder.screenNumber == 0) {
                    groupedTasksFragmentits.onNeedRefreshFromServer();
                }
            }
        }
        MemoryManager.checkMemory(this);
    }

    /**
     * Приложение ушло с экрана.
     */
    public void onPause() {
        // Flags the app as backgrounded, remembers this activity as the last paused one and starts
        // the location timer that onResume stops.
        super.onPause();
        FORAppApplication.inBackground = true;
        FORAppApplication.lastPausedActivity = this;

        SingleLocationService.startTimer();
    }

    /**
     * Rebuilds the toolbar from main_tab each time the menu is invalidated, showing only ids in
     * visibleMenuItems, then wires the search view. Expanding search clears visibleMenuItems and
     * invalidates the menu, so every other action is hidden while searching; collapsing clears the
     * query and lets a grouped task list reset its search and restore its own menu through
     * initMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_tab, menu);

        for (int anALL_MENU_ITEMS : ALL_MENU_ITEMS) {
            menu.findItem(anALL_MENU_ITEMS).setVisible(visibleMenuItems.contains(anALL_MENU_ITEMS));
        }

        MenuItem searchItem = menu.findItem(R.id.search_menu_item);

        // On API 13 and lower the expand listener also switches the home indicator to
        // black_up_indicator; otherwise both listener versions behave the same.
        if (Build.VERSION.SDK_INT <= 13) {
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchShowing = true;
                    visibleMenuItems.clear();
                    supportInvalidateOptionsMenu();
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.black_up_indicator);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchShowing = false;
                    searchView.setQuery("", false);

                    if (mFragment != null && mFragment instanceof GroupedTasksFragment) {
                        ((GroupedTasksFragment) mFragment).searchTasks("");
                        ((GroupedTasksFragment) mFragment).initMenu();
                    }
                    return true;
                }
            });
        } else {
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchShowing = true;
                    visibleMenuItems.clear();
                    supportInvalidateOptionsMenu();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchShowing = false;
                    searchView.setQuery("", false);

                    if (mFragment != null && mFragment instanceof GroupedTasksFragment) {
                        ((GroupedTasksFragment) mFragment).searchTasks("");
                        ((GroupedTasksFragment) mFragment).initMenu();
                    }
                    return true;
                }
            });
        }

        // Reassigned on every rebuild, so searchView always refers to the action view of the
        // current menu.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // The query field is looked up by its id inside SearchView to give it black text and a
        // visible cursor.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setCursorVisible(true);
        try {
            // Sets TextView's private mCursorDrawableRes field to 0 by reflection; if the field is
            // absent or inaccessible the exception is only printed and the default cursor stays.
            final Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete, 0); // this line will change the cursor drawable
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each text change filters the grouped task list at once; submitting only hides the
        // keyboard, since filtering has already happened.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                hideSoftKeyboard(MenuActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (mFragment != null && mFragment instanceof GroupedTasksFragment)
                    ((GroupedTasksFragment) mFragment).searchTasks(s);
                return true;
            }
        });
        return true;
    }

    /**
     * Each handled item returns true to consume the click; ids not listed fall through to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!disableToggle)
                    navigationFragment.toggle();

                return true;
            case R.id.map_menu_item:
                Intent intent;
                // Exactly "yandex" selects the Yandex map activity and any other provider value
                // the Google one. The list extra is "available" when the available-tasks screen is
                // shown and "my" for every other screen.
                String mapProvider = MapProvider.getMapProvider(this);
                if (mapProvider.equals("yandex"))
                    intent = new Intent(getApplicationContext(), TaskYandexMapActivity.class);
                else
                    intent = new Intent(getApplicationContext(), TaskGoogleMapActivity.class);
                intent.putExtra("list", mFragment instanceof AvailableTasksFragment ? "available" : "my");
                startActivity(intent);
                return true;
            case R.id.teach:
                intent = new Intent(this, FirstStartActivity.class);
                intent.putExtra("info", true);
                startActivity(intent);
                return true;
            // Consumed without action; showing and hiding the search box is driven by the expand
            // listener set in onCreateOptionsMenu.
            case R.id.search_menu_item:
                return true;
            case R.id.filter_menu_item:
                intent = new Intent(this, FilterSettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.add_ticket:
                intent = new Intent(this, CommentCreationActivity.class);
                intent.putExtra("type", "new_ticket");
                startActivity(intent);
                return true;
            case R.id.withdrawals_list_menu_item:
                intent = new Intent(MenuActivity.this, WithdrawalsListActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Gives the info screen first claim on the back key; if it returns true the event is consumed,
     * otherwise the default key handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragment instanceof InfoFragment) {
            if (((InfoFragment) mFragment).onKeyDown(keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only list screens are told the drawer closed; other fragments get no notice.
     */
    public void onNavigationDrawerClosed() {
        if (mFragment instanceof BaseListFragment)
            ((BaseListFragment) mFragment).onMenuClosed();
    }

    @Override
    public void onNavigationDrawerItemSelected(String drawerName) {
        // Maps drawer row names to screens, with "tasks" opening the grouped task list; an unknown
        // name does nothing.
        if (drawerName.equals("tasks"))
            showMyTasks(null);
        else if (drawerName.equals("reports"))
            showReadyReports(null);
        else if (drawerName.equals("profile"))
            showUserInfo(null);
        else if (drawerName.equals("helpdesk"))
            showTickets(null);
        else if (drawerName.equals("settings"))
            showSettings(null);
        else if (drawerName.equals("synchronization"))
            showSynchronization(null);
        else if (drawerName.equals("logout"))
            showLogOut(null);
        else if (drawerName.equals("announcements"))
            showAnnouncements(null);
    }

    /**
     * Refreshing on every opening keeps the drawer's counts, server and profile text current.
     */
    @Override
    public void onNavigationDrawerOpened() {
        updateSliderInfo();
    }

    /**
     * Looks up the drawer fragment declared in the layout and attaches it to drawer_layout; every
     * later use of navigationFragment depends on this having run.
     */
    private void setUpSlidingMenu() {

        navigationFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        navigationFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        updateSliderInfo();
    }

    /**
     * Refreshes each dynamic part of the drawer: the tickets row is shown only when support is
     * enabled, the payments row is hidden when withdrawals are stopped, and the server,
     * unread-ticket and profile labels are rewritten.
     */
    private void updateSliderInfo() {
        if (FORAppApplication.getInstance() != null)
            FORAppApplication.getInstance().setConnectionInfo();

        boolean supportEnabled = User.getInstance().getSupportEnabled(this);
        if (!supportEnabled)
            navigationFragment.getView().findViewById(R.id.ticketsFrame).setVisibility(View.GONE);
        else
            navigationFragment.getView().findViewById(R.id.ticketsFrame).setVisibility(View.VISIBLE);
        setServerInfo();
        setUnreadTicketsInfo();
        setProfileInfo();
        boolean withdrawalsStopped = User.getInstance().stopWithdrawals(this);
        navigationFragment.getView().findViewById(R.id.slidingPayments).setVisibility(withdrawalsStopped ? View.GONE : View.VISIBLE);
    }

    private void configureTitleBar(int textRes, int iconRes) {
        configureTitleBar(getString(textRes), getResources().getDrawable(iconRes));
    }

    /**
     * The title is wrapped in a black font tag and parsed as HTML, so markup characters in the
     * text are interpreted rather than shown literally.
     */
    private void configureTitleBar(String text, Drawable drawable) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Html.fromHtml("<font color=\"black\">" + text + "</font>"));
            getSupportActionBar().setBackgroundDrawable(drawable);
        }
    }

    /**
     * Makes one toolbar item visible, or none for id 0; filter and map items also bring in
     * parent_filter_menu_item, so showing map_menu_item yields two visible items. The search text
     * is read first and re-submitted after invalidation so the current filter is applied again
     * after the menu rebuild.
     */
    public void setVisibleMenuItem(int id) {
        String query = searchView != null ? searchView.getQuery().toString() : "";
        visibleMenuItems.clear();
        if (id != 0) {
            if (id == R.id.filter_menu_item || id == R.id.map_menu_item)
                this.visibleMenuItems.add(R.id.parent_filter_menu_item);
            this.visibleMenuItems.add(id);
        } else
            visibleMenuItems.clear();
        supportInvalidateOptionsMenu();
        if (searchView != null)
            searchView.setQuery(query, true);
    }

    /**
     * Multi-id form of setVisibleMenuItem: zero ids are skipped, so {0, search_menu_item} shows
     * only search, and an empty array shows nothing. Duplicates only repeat an entry, since
     * visibility is tested with contains.
     */
    public void setVisibleMenuItems(Integer[] ids) {
        String query = searchView != null ? searchView.getQuery().toString() : "";
        visibleMenuItems.clear();
        if (ids.length != 0) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != 0) {
                    int id = ids[i];
                    if (id == R.id.filter_menu_item || id == R.id.map_menu_item)
                        this.visibleMenuItems.add(R.id.parent_filter_menu_item);
                    this.visibleMenuItems.add(id);
                }
            }

        } else
            visibleMenuItems.clear();
        supportInvalidateOptionsMenu();
        if (searchView != null)
            searchView.setQuery(query, true);
    }
    /**
     * Single path for every screen change. A forward move pushes the outgoing fragment onto
     * StackUtil's back stack; a back move (goingBack set) does not, and the flag is reset so the
     * next change counts as forward. fragPresent and the back listener are cleared because they
     * belonged to the old screen.
     */
    private void switchFragment(Fragment fragment) {
        if (!goingBack)
            StackUtil.putInBackStack(mFragment);
        else
            goingBack = false;
        FORAppApplication.fragPresent = null;
        setOnBackPressedListener(null);
        mFragment = fragment;
        // commitAllowingStateLoss lets the swap run even after the activity's state has been
        // saved, though such a change is then absent from that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_fragment_frame, mFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Looks up a SyncFragment registered in StackUtil.fragmentsInitiatedMap under synchronization
     * and creates and registers a new one only when none is found.
     */
    public void showSynchronization(View view) {
        configureSynchronization();
        Fragment syncFragment = StackUtil.fragmentsInitiatedMap.get("synchronization");
        if (syncFragment == null) {
            syncFragment = SyncFragment.newInstance();
            StackUtil.putInList(syncFragment);
        }
        switchFragment(syncFragment);
    }

    /**
     * Sets the drawer highlight, menu items and title without replacing the fragment;
     * showSynchronization calls it before switching.
     */
    public void configureSynchronization() {
        clearSelection();
        navigationFragment.getView().findViewById(R.id.slidingSynhronization).setSelected(true);
        setVisibleMenuItem(0);
        configureTitleBar(R.string.sliding_synchronization, R.drawable.white_bg_drawable);
    }

    /**
     * Creates a fresh InfoFragment on each call and leaves the drawer selection as it was.
     */
    public void showInfo(View view) {
        setVisibleMenuItem(0);
        configureTitleBar(R.string.sliding_info, R.drawable.white_bg_drawable);
        switchFragment(InfoFragment.newInstance());
    }

    /**
     * Only the withdrawals list action is shown on the payments screen.
     */
    public void showPayments(View view) {
        setVisibleMenuItem(R.id.withdrawals_list_menu_item);
        configureTitleBar(R.string.sliding_payments, R.drawable.white_bg_drawable);
        switchFragment(WithdrawalFragment.newInstance());
    }

    public void showMyTasks(View view) {
        showGroupedTasks();
    }

    /**
     * A new GroupedTasksFragment is created on every call, so the list is not reused from an
     * earlier visit.
     */
    public void showGroupedTasks() {
        configureGroupedTasks();
        switchFragment(GroupedTasksFragment.newInstance(this));
    }

    public void configureGroupedTasks() {
        clearSelection();
        if (navigationFragment != null) // the drawer may not be set up yet
            navigationFragment.getView().findViewById(R.id.slidingMyTasks).setSelected(true);
        setVisibleMenuItem(0);
        configureTitleBar(R.string.sliding_available_tasks, R.drawable.white_bg_drawable);
    }

    public void showAvailableTasks(View view) {
        setVisibleMenuItem(0);
        configureTitleBar(R.string.sliding_available_tasks, R.drawable.white_bg_drawable);
        switchFragment(AvailableTasksFragment.newInstance(this));
    }

    public void showReadyReports(View view) {
        configureReports();
        switchFragment(ReportsFragment.newInstance());
    }

    public void configureReports() {
        clearSelection();
        navigationFragment.getView().findViewById(R.id.slidingReadyReport).setSelected(true);
        setVisibleMenuItem(0);
        configureTitleBar(R.string.sliding_ready_reports, R.drawable.white_bg_drawable);
    }

    /**
     * Closes the drawer and posts the logout prompt to the message queue with no delay, so the
     * alert appears after the current click has been handled rather than inside it.
     */
    public void showLogOut(View view) {
        navigationFragment.mDrawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogoutManager.logOutWithAlert(MenuActivity.this);
            }
        }, 0);
    }

    public void showUserInfo(View view) {
        if (navigationFragment != null)
            navigationFragment.mDrawerLayout.closeDrawers();
        configureProfile();
        switchFragment(ProfileFragment.newInstance());
    }

    public void configureProfile() {
        clearSelection();
        navigationFragment.getView().findViewById(R.id.slidingUserInfo).setSelected(true);
        setVisibleMenuItem(0);
        configureTitleBar(R.string.profile, R.drawable.white_bg_drawable);
    }

    /**
     * With no stored announcements a short toast is shown instead of the announcement screen.
     */
    public void showAnnouncements(View v) {
        if (navigationFragment != null)
            navigationFragment.mDrawerLayout.closeDrawers();
        if (DatabaseUtils.loadAllAnnouncements(this).isEmpty())
            Toast.makeText(this, getString(R.string.no_announcements), Toast.LENGTH_SHORT).show();
        else
            AnnouncementManager.showAnnouncements(this);
    }

    public void showSettings(View view) {
        configureSettings();
        if (StackUtil.fragmentsInitiatedMap.get("settings") == null) {
            StackUtil.putInList(new SettingsFragment());
        }
        switchFragment(new SettingsFragment());
    }

    public void configureSettings() {
        clearSelection();
        navigationFragment.getView().findViewById(R.id.slidingSettings).setSelected(true);
        setVisibleMenuItem(0);
        configureTitleBar(R.string.settings, R.drawable.white_bg_drawable);
    }

    /**
     * Same lookup as showSynchronization: the fragment registered under tickets is reused, and a
     * new TicketsFragment is created and registered only when none is found.
     */
    public void showTickets(View view) {
        configureTickets();
        Fragment ticketsFragment = StackUtil.fragmentsInitiatedMap.get("tickets");
        if (ticketsFragment == null) {
            ticketsFragment = new TicketsFragment();
            StackUtil.putInList(ticketsFragment);
        }
        switchFragment(ticketsFragment);
    }

    public void configureTickets() {
        clearSelection();
        navigationFragment.getView().findViewById(R.id.slidingTickets).setSelected(true);
        setVisibleMenuItem(0);
        configureTitleBar(R.string.tickets, R.drawable.white_bg_drawable);
    }

    /**
     * Deselects the six drawer rows that screens highlight; does nothing while navigationFragment
     * is null.
     */
    private void clearSelection() {
        if (navigationFragment == null)
            return;
        View v = navigationFragment.getView();
        v.findViewById(R.id.slidingSettings).setSelected(false);
        v.findViewById(R.id.slidingSynhronization).setSelected(false);
        v.findViewById(R.id.slidingReadyReport).setSelected(false);
        v.findViewById(R.id.slidingMyTasks).setSelected(false);
        v.findViewById(R.id.slidingUserInfo).setSelected(false);
        v.findViewById(R.id.slidingTickets).setSelected(false);
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListener = listener;
    }

    /**
     * While disableToggle is set the back key is swallowed; otherwise a registered listener
     * handles it, and without one the app steps back through StackUtil.
     */
    public void onBackPressed() {
        if (!disableToggle) {
            if (backPressedListener == null) {
                goBack();
            } else {
                backPressedListener.onBackPressed();

            }
        }
    }

    /**
     * Pops the previous screen from StackUtil and shows it without re-pushing the current one;
     * when the stack is empty the activity finishes.
     */
    public void goBack() {
        Fragment fromBackStack = StackUtil.getFragmentFromBackStack();
        if (fromBackStack == null) {
            finish();
        } else {
            goingBack = true;
            switchFragment(fromBackStack);
        }
    }

    /**
     * Offline, shows the no-connection banner and unchecks the drawer's network checkbox. Online,
     * hides the banner, checks the box and, if shouldDownloadTasks is set, reloads the grouped
     * task list but only on its top screen (screenNumber 0).
     */
    public void drawConnectionLabel(boolean noConnection, boolean shouldDownloadTasks) {
        CheckBox errorIcon = navigationFragment.networkState;
        if (noConnection) {
            noConnectionLabel.setVisibility(View.VISIBLE);
            errorIcon.setChecked(false);
        } else {
            noConnectionLabel.setVisibility(View.GONE);
            errorIcon.setChecked(true);
            if (shouldDownloadTasks) {
                if (mFragment instanceof GroupedTasksFragment) {
                    final GroupedTasksFragment groupedTasksFragmentits = (GroupedTasksFragment) mFragment;
                    if (groupedTasksFragmentits.groupScreenHolder != null && groupedTasksFragmentits.groupScreenHolder.screenNumber == 0) {
                        groupedTasksFragmentits.onNeedRefreshFromServer();
                    }
                }
            }
        }
    }


    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves a reference to the current fragment so onCreate can fetch it back instead of
        // choosing a new start screen.
        getSupportFragmentManager().putFragment(outState, "mFragment", mFragment);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result for request code 234 while the grouped task list is
        // shown; any other result leaves the screen as it is.
        if (requestCode == 234) {
            if (resultCode == RESULT_OK) {
                if (mFragment instanceof GroupedTasksFragment) {
                    GroupedTasksFragment fragment = (GroupedTasksFragment) mFragment;
                    boolean possibleScreen;
                    GroupScreenHolder highestPossibleScreen = null;
                    GroupScreenHolder groupScreenHolder = fragment.groupScreenHolder;
                    // climb up while the current screen has no reservable or reserved tasks
                    while (groupScreenHolder != null && groupScreenHolder.screenNumber != 0) {
                        possibleScreen = true;
                        for (int i = 0; i < groupScreenHolder.tasks.size(); i++) {
                            if (groupScreenHolder.tasks.get(i).reservableByWorker || groupScreenHolder.tasks.get(i).reservation != null) {
                                possibleScreen = false;
                                break;
                            }
                        }
                        if (!possibleScreen)
                            break;
                        groupScreenHolder = groupScreenHolder.previousGroup;
                        if (groupScreenHolder != null)
                            highestPossibleScreen = groupScreenHolder;
                    }
                    if (highestPossibleScreen != null)
                        fragment.changeFragment(-1, highestPossibleScreen);
                }

            }
        }
    }

    /**
     * Locks the drawer shut so it cannot be opened by swipe until enableNavigationDrawer unlocks
     * it.
     */
    public void disableNavigationDrawer() {
        navigationFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void enableNavigationDrawer() {
        navigationFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Rebuilds the announcements table once per version change. The first run only records the
     * current version name; a later start with a different version name drops the table, recreates
     * it through AnnouncementsTable.onCreate and stores the new name. Any exception is logged and
     * startup continues.
     */
    private void dropNecessaryTables() {
        try {
            String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            SharedPreferences versionSP = getSharedPreferences("version", MODE_PRIVATE);
            String lastVersion = versionSP.getString("lastVersion", "");
            if (!MAStringUtils.isNotEmpty(lastVersion))
                versionSP.edit().putString("lastVersion", currentVersion).apply();
            else {
                if (!currentVersion.equals(lastVersion)) {
                    SQLiteDatabase db = ProjectDatabaseHelper.getInstance(this).getWritableDatabase();
                    db.execSQL("drop table if exists announcements");
                    AnnouncementsTable.onCreate(db);
                    versionSP.edit().putString("lastVersion", currentVersion).apply();
                }
            }
        } catch (Exception e) {
            MALogger.logException(e);
        }
    }

    /**
     * Hides the keyboard for the focused view's window. A null activity returns early, and when
     * nothing has focus getCurrentFocus returns null and the resulting NullPointerException is
     * caught, so the call does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null)
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

}
