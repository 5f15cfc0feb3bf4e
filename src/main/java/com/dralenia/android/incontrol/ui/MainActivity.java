/*
 * Runs the signed-in main screen. It hosts a navigation graph of group list, device list, device
 * details, web admin, web CLI and settings screens, and keeps a drawer whose organization and
 * favorite-group menus are rebuilt from the shared Session. Background updaters from
 * UpdaterManager follow the lifecycle: resumed in onResume, paused in onStop and on the web
 * screens, destroyed on exit. Startup checks the stored profile, then fetchUserInfo loads user
 * info and organizations, and only after that succeeds does fetchPushSettings start. Logout with
 * push enabled is two-step: push is disabled first, and the session is cleared only when the
 * registration callback reports back.
 */
package com.dralenia.android.incontrol.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.internal.NavigationMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.communication.updater.Ic2PushSettingsUpdater;
import com.dralenia.android.incontrol.communication.updater.Ic2UserInfoUpdater;
import com.dralenia.android.incontrol.communication.updater.UpdaterManager;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2FavoriteGroupList;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2Organization;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;
import com.dralenia.android.incontrol.component.UserInfo;
import com.dralenia.android.incontrol.component.Util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragments report user actions through these listener interfaces. The activity turns each report
 * into Session changes, updater requests or navigation, so fragments never navigate or talk to the
 * updaters themselves.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        NavController.OnDestinationChangedListener, MainGroupListFragment.OnGroupListFragmentInteractionListener,
        MainGroupDeviceListFragment.OnDeviceListFragmentInteractionListener,
        MainDeviceDetailsFragment.OnDeviceDetailsFragmentInteractionListener,
        MainDeviceDetailsToolsFragment.OnDeviceDetailsToolsFragmentInteractionListener,
        MainSettingsFragment.SettingsFragmentInteractionListener {

    /**
     * Bundle keys that createDeviceDetailsToolsBundle fills for the web admin and web CLI
     * destinations.
     */
    public static final String ARG_PARAM_ACCESS_TOKEN = "param_access_token";
    public static final String ARG_PARAM_DEVICE_SN = "param_device_sn";
    public static final String ARG_PARAM_DOMAIN = "param_domain";
    private static final String tag = "InControl";
    /**
     * Caps how many favorite entries, headers and groups together, get menu ids, so favorite ids
     * run from MENU_ID_FAVORITE_FIRST to MENU_ID_FAVORITE_FIRST + 98.
     */
    private static final int MENU_FAVORITE_SIZE = 99;
    /**
     * Organization drawer items get id MENU_ID_ORGANIZATION_FIRST + index, with room for 16384
     * indices. onNavigationItemSelected treats any id in this range, or in the favorite range, as
     * an organization or favorite pick, so other menu ids must stay outside both ranges.
     */
    private static final int MENU_ID_ORGANIZATION_FIRST = 428410372;
    private static final int MENU_ID_ORGANIZATION_LAST = MENU_ID_ORGANIZATION_FIRST + 16384;
    /**
     * Favorite drawer items get id MENU_ID_FAVORITE_FIRST + position in menuFavoriteItems. This is
     * how a click is mapped back to its list entry.
     */
    private static final int MENU_ID_FAVORITE_FIRST = 7477297;
    private static final int MENU_ID_FAVORITE_LAST = MENU_ID_FAVORITE_FIRST + MENU_FAVORITE_SIZE;
    /**
     * Stays null if onCreate finishes early, and is set back to null in onDestroy.
     */
    private CommandManager commandManager = null; // used to get the
    // unsafe connection
    // event
    private UpdaterManager updaterManager = null;
    private ProgressBar loadingProgressBar = null;
    private TextView loadingTextView = null;
    private ProfileManager profileManager;
    private Session session;
    /**
     * Compared with the Session's profile id in onNewIntent to detect a profile switch.
     */
    private int currentProfileId;
    /**
     * True only while a logout waits for push deregistration. It blocks the back button and makes
     * the push registration callbacks finish or cancel the logout.
     */
    private boolean isLoggingOut = false;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    // navigation management
    private NavController navController;
    private Fragment navHostFragment;
    /**
     * Entries of the favorite menu in id order. It is replaced on every rebuild and is null before
     * the first rebuild or when createMenuItems gives null.
     */
    private ArrayList<Ic2MenuFavoriteItem> menuFavoriteItems = null;
    /**
     * Only the night bits of uiMode, so onConfigurationChanged can recreate the activity for a
     * night-mode change alone.
     */
    private int lastNightMode;

    public MainActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        // Day/Night dynamic theme check (must be before setContentView)
        initializeNightMode();
        // Get the ProfileManager
        profileManager = ProfileManager.getInstance(getApplicationContext());
        // Get the session
        session = Session.getInstance();
        // Get current profile id
        currentProfileId = session.getProfileId();
        // Init updater manager
        updaterManager = UpdaterManager.getInstance();
        // Verify current profile
        Profile profile = profileManager.getProfile(currentProfileId);
        // With no stored profile, or one never logged in, the activity closes before any layout
        // exists. updaterManager is already set, so onDestroy can still call destroyAll, while the
        // still-null commandManager is skipped there.
        if (profile == null || !profile.hasLoggedIn()) {
            finish();
            return;
        }
        // Get instance of CommandManager
        commandManager = CommandManager.getInstance(getApplicationContext());
        // The listener captures the profile checked above. The dialog appears only when that
        // profile's domain allows unsafe connections; otherwise the event is ignored here.
        commandManager.setUnsafeConnectionListener(
                new CommandManager.UnsafeConnectionListener() {
                    @Override
                    public void onUnsafeConnectionConnected() {
                        if (profile.isDomainAllowUnsafeConnection()) {
                            Ic2UnsafeConnectionAlertDialogHelper.show(MainActivity.this,
                                    new Ic2UnsafeConnectionAlertDialogHelper.OnClickListener() {
                                        @Override
                                        public void onPositiveButtonClicked(boolean alwaysAllow) {
                                            Log.i(tag, "Accepted untrusted certificate");
                                            // Choosing always-allow also stores the choice in the
                                            // profile. Either way all certificates are trusted on
                                            // the shared CommandManager before going back to
                                            // login.
                                            if (alwaysAllow)
                                                profileManager.editProfile(currentProfileId, true);
                                            commandManager.setTrustAllCertificates(true);
                                            reLoginSession();
                                        }

                                        @Override
                                        public void onNegativeButtonClicked() {
                                            Log.i(tag, "Rejected untrusted certificate. Logout.");
                                            logoutSession();
                                        }
                                    });
                        }
                    }
                });
        // Layout
        setContentView(R.layout.main_activity);
        toolbar = findViewById(R.id.toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Needs the layout set just above, because the nav host fragment is looked up in it.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        navController.addOnDestinationChangedListener(this);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Action menu
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toolbar title and the drawer toggle now follow the nav graph. Titles come from
        // destination labels, which onDestinationChanged rewrites.
        NavigationUI.setupWithNavController(
                toolbar, navController, drawer);

        // Fragments
        navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

        // Logging out?
        isLoggingOut = false;

        // Progress bar
        loadingProgressBar = findViewById(R.id.mainLoadingProgressBar);
        loadingTextView = findViewById(R.id.mainLoadingTextView);

        // Fetch user info
        fetchUserInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(tag, "onNewIntent");
        // Day/Night dynamic theme check
        initializeNightMode();
        // Get current profile id
        if (currentProfileId != session.getProfileId()) {
            currentProfileId = session.getProfileId();
            // Fetch user info
            fetchUserInfo();
        }
    }

    private void initializeNightMode() {
        // The follow-system mode is set only where supported, but lastNightMode is recorded in
        // every case, so onConfigurationChanged always has a value to compare against.
        if (Util.isNightModeSupported()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        // The mask keeps only the night flag bits, so a change of UI_MODE_NIGHT_NO to
        // UI_MODE_NIGHT_YES is seen even when other uiMode bits stay the same.
        lastNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
        // Start updaters
        updaterManager.resumeAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(tag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(tag, "onStop");
        // Pause updaters
        updaterManager.pauseAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");
        // Null when onCreate finished early. Clearing the listener stops the shared CommandManager
        // from opening dialogs on a destroyed activity.
        if (commandManager != null) {
            commandManager.cancelMainRequests();
            commandManager.setUnsafeConnectionListener(null);
            commandManager = null;
        }
        updaterManager.destroyAll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(tag, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(tag, "onRestoreInstanceState");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Day/Night mode change
        int newNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Recreated only when the night bits differ. Other configuration changes pass through
        // untouched.
        if (newNightMode != lastNightMode) {
            lastNightMode = newNightMode;
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        // While a logout waits for push deregistration, back presses are dropped, so the activity
        // cannot be left in the middle of it.
        if (!isLoggingOut) {
            super.onBackPressed();
        }
    }

    // Operations
    private void reLoginSession() {
        // Destroy updaters.
        updaterManager.destroyAll();
        // Go back to the login page
        Intent intent = new Intent(this, LoginActivity.class);
        // Unlike logoutSession, neither the profile's stored session nor the Session is cleared
        // here. Only updaters are destroyed before LoginActivity starts and this activity closes.
        startActivity(intent);
        finish();
    }

    /**
     * The profile id is read from the Session before session.clear(); clearing first would lose
     * the id of the profile whose session must be removed.
     */
    private void logoutSession() {
        // Destroy updaters
        updaterManager.destroyAll();
        // Clear profile
        profileManager.removeProfileSession(session.getProfileId());
        // Clear session
        session.clear();
        // Go back to the login page
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    // Navigation
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Server and settings entries use global actions. Every other id is treated as a favorite
        // or organization entry and resets navigation to the group list.
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_servers:
                navController.navigate(R.id.action_global_appliance);
                break;
            case R.id.nav_settings:
                navController.navigate(R.id.action_global_settings);
                break;
            // The empty-bodied loop pops until popBackStack returns false, emptying the back
            // stack. The loading indicator turned on next stays on until the group list fragment
            // reports through onFragmentGroupListUpdated or onFragmentGroupListUpdateFailed.
            default: {
                // Reset the navigation controller to show group list
                while (navController.popBackStack()) ;
                // Show loading message (group fragment will keep it on)
                setLoadingMessage(true);
                // Check if clicked on a favorite group
                if (menuFavoriteItems != null
                        && id >= MENU_ID_FAVORITE_FIRST
                        && id < MENU_ID_FAVORITE_FIRST + menuFavoriteItems.size()) {
                    // The bounds check above uses the list size, so ids past the last built entry
                    // fall to the organization branch. For example, id MENU_ID_FAVORITE_FIRST + 2
                    // selects entry 2.
                    int favoriteItemIndex = id - MENU_ID_FAVORITE_FIRST;
                    Ic2MenuFavoriteItem menuFavoriteItem = menuFavoriteItems.get(favoriteItemIndex);
                    // When the favorite's organization id is not in the Session, neither the
                    // organization nor the destination changes.
                    int organizationIndex = session.getOrganizationIndex(menuFavoriteItem.getOrganizationId());
                    if (organizationIndex >= 0) {
                        // Change organization
                        session.setCurrentOrganizationIndex(organizationIndex);
                        // The group list is entered first, and then the device list through its
                        // action, so back from the device list returns to that organization's
                        // groups. Header entries have a negative group id and stop at the group
                        // list.
                        navController.navigate(R.id.mainGroupListFragment);
                        // Select group?
                        int groupId = menuFavoriteItem.getGroupId();
                        if (groupId >= 0) {
                            session.setCurrentGroupId(groupId);
                            // The toolbar title is set after navigating, replacing the title taken
                            // from the destination label with the favorite's display name.
                            navController.navigate(R.id.action_mainGroupListFragment_to_mainDeviceListFragment);
                            // Change label
                            toolbar.setTitle(menuFavoriteItem.getDisplayName());
                        }
                    }
                } else {
                    // Check if clicked on an organization
                    int organizationIndex = getOrganizationIndexByNavigationItemId(id);
                    // Ids outside the organization range give -1. The organization is then left as
                    // is, and the group list is still shown.
                    if (organizationIndex >= 0)
                        session.setCurrentOrganizationIndex(organizationIndex);
                    // Navigate
                    navController.navigate(R.id.mainGroupListFragment);
                }
            }
            break;
        }
        // Hide navigation (and wait for fragment updates)
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes for every entry, and returning true marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Carries the domain, access token and device serial to the web admin or web CLI screen under
     * the ARG_PARAM_ keys.
     */
    private Bundle createDeviceDetailsToolsBundle(String domain, String accessToken, String deviceSn) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PARAM_DOMAIN, domain);
        bundle.putString(ARG_PARAM_ACCESS_TOKEN, accessToken);
        bundle.putString(ARG_PARAM_DEVICE_SN, deviceSn);
        return bundle;
    }

    @Override
    public void onDestinationChanged(@NonNull NavController controller,
                                     @NonNull NavDestination destination, Bundle arguments) {
        // Used only for the log line. For fragment destinations the regex removes the package up
        // to the last dot and any leading "Main" run, so "ui.MainGroupListFragment" logs as
        // "GroupListFragment".
        String className = destination.getNavigatorName();
        if (destination instanceof FragmentNavigator.Destination) {
            className = ((FragmentNavigator.Destination) destination)
                    .getClassName().replaceAll("^.*\\.(Main)*", "");
        }
        Log.d(tag, String.format("onDestinationChanged %s (%s)", className, destination.getLabel()));
        // Set destination title
        String destinationTitle = null;
        boolean updateLoadingMessage = false;
        // Leaving the web screens resumes the updaters that they paused
        if (destination.getId() != R.id.mainWebAdminFragment && destination.getId() != R.id.mainWebCLIFragment)
            updaterManager.resumeAll();
        // Destinations without a case return early, leaving labels, drawer menus and loading views
        // unchanged.
        switch (destination.getId()) {
            case R.id.mainGroupListFragment:
                // Use current organization name
                destinationTitle = (session.getCurrentOrganization() != null)
                        ? session.getCurrentOrganization().getName() : null;
                // Only the group list keeps the loading indicator on. Every other handled
                // destination ends with setLoadingMessage(false), which also clears the text.
                updateLoadingMessage = true;
                break;
            case R.id.mainDeviceListFragment:
                // Use current group name
                destinationTitle = session.getCurrentGroupName();
                break;
            case R.id.mainDeviceDetailsFragment:
                // Use current device name
                destinationTitle = session.getCurrentDeviceName();
                break;
            case R.id.mainWebAdminFragment:
            // Both web screens pause the updaters. Reaching any other destination resumes them
            // through the check above the switch.
            case R.id.mainWebCLIFragment:
                // Use current device name
                destinationTitle = session.getCurrentDeviceName();
                // Stop updater manager
                updaterManager.pauseAll();
                break;
            case R.id.mainSettingsFragment:
                // Set "Settings"
                destinationTitle = getString(R.string.settings);
                break;
            default:
                return;
        }
        // Set title
        destination.setLabel(destinationTitle);
        // Rebuild navigation menus
        rebuildNavigationFavoriteMenu();
        // Both menus are rebuilt on each handled destination change, so the drawer shows the
        // current organization's check mark and favorites after any switch.
        rebuildNavigationOrganizationMenu();
        // Update loading state
        setLoadingMessage(updateLoadingMessage);
    }

    /**
     * Replaces all favorite entries with fresh ones built from the Session's favorite groups.
     * Headers become top-level submenus with their groups inside.
     */
    private void rebuildNavigationFavoriteMenu() {
        // failsafe, in case navigationView is not ready yet
        if (navigationView == null)
            return;
        // Current menu
        Menu navigationMenu = navigationView.getMenu();
        // Collect the item ids of favorite items
        ArrayList<Integer> groupsToRemove = new ArrayList<>();
        // Matching ids are collected first and removed afterwards, because removing during the
        // index loop would shift later items and skip some.
        for (int i = 0; i < navigationMenu.size(); ++i) {
            MenuItem menuItem = navigationMenu.getItem(i);
            // Only top-level items are scanned. Favorite headers are top-level submenus, so
            // removing one also removes its group items.
            if (menuItem.getItemId() >= MENU_ID_FAVORITE_FIRST
                    && menuItem.getItemId() < MENU_ID_FAVORITE_LAST) {
                groupsToRemove.add(menuItem.getItemId());
            }
        }
        // Remove each favorite item with its submenu
        for (int i = groupsToRemove.size() - 1; i >= 0; --i) {
            navigationMenu.removeItem(groupsToRemove.get(i));
        }
        // Rebuild menu
        boolean allFavoriteGroupsEnabled
                = MainSettingsFragment.isShowAllOrganizationFavoriteGroupsMenu(this);
        String filterOrganizationId = null;
        if (!allFavoriteGroupsEnabled) {
            Ic2Organization currentOrganization = session.getCurrentOrganization();
            if (currentOrganization != null)
                filterOrganizationId = currentOrganization.getId();
        }
        // The position in this list decides the menu id, and onNavigationItemSelected uses the
        // same position to find the clicked entry.
        menuFavoriteItems = Ic2MenuFavoriteItem.createMenuItems(
                session.getFavoriteGroups(), filterOrganizationId);
        if (menuFavoriteItems != null) {
            SubMenu favoriteSubMenu = null;
            // Entries past MENU_FAVORITE_SIZE get no menu item, so at most 99 entries appear.
            for (int i = 0; i < menuFavoriteItems.size() && i < MENU_FAVORITE_SIZE; ++i) {
                Ic2MenuFavoriteItem item = menuFavoriteItems.get(i);
                int id = MENU_ID_FAVORITE_FIRST + i;
                // A negative group id marks an organization header. With a filter, the heading is
                // the plain favorites label; otherwise it is formatted with the organization's
                // display name.
                if (item.getGroupId() < 0) {
                    // Organization header starts a new submenu
                    favoriteSubMenu = navigationMenu.addSubMenu(0, id, 0,
                            (filterOrganizationId != null)
                                    ? getString(R.string.favorite_groups)
                                    : String.format(Locale.getDefault(),
                                    getString(R.string.favorite_fmt), item.getDisplayName()));
                } else {
                    // Group entries go into the latest header's submenu. Any group listed before
                    // the first header is skipped.
                    if (favoriteSubMenu != null)
                        favoriteSubMenu.add(0, id, 0, item.getDisplayName())
                                .setIcon(R.drawable.ic_star_black_24dp);
                }
            }
        }
    }

    /**
     * Syncs the organization submenu with the Session's organization list. It is rebuilt only when
     * a title, an id or the count differs, and check marks are updated in place otherwise.
     */
    private void rebuildNavigationOrganizationMenu() {
        // failsafe, in case navigationView is not ready yet
        if (navigationView == null)
            return;
        Menu menu = navigationView.getMenu();
        // The organization group is found by casting to the material NavigationMenu. If the layout
        // has no such group, the method only logs.
        int menuOrganizationIndex = ((NavigationMenu) menu)
                .findGroupIndex(R.id.main_nav_menu_organization);
        if (menuOrganizationIndex < 0) {
            Log.d(tag, "Menu not found");
            return;
        }
        // Menu item found
        MenuItem menuOrganizationItem = menu.getItem(menuOrganizationIndex);
        SubMenu menuOrganizationSubMenu = menuOrganizationItem.getSubMenu();
        // Current organization
        ArrayList<Ic2Organization> organizationArrayList = session.getOrganizationNames();
        // With no organizations, the submenu is emptied and nothing is compared.
        if (organizationArrayList == null || organizationArrayList.isEmpty()) {
            // Clear menu
            menuOrganizationSubMenu.clear();
            return;
        }
        // Check if changed
        boolean changed = false;
        // The submenu is reached through its own parent item. Check marks are set while comparing,
        // so with 3 unchanged organizations and current index 1, item 1 gets checked and the
        // method returns without rebuilding.
        SubMenu organizationFavoriteSubmenu = menuOrganizationSubMenu.getItem().getSubMenu();
        if (organizationFavoriteSubmenu.size() == organizationArrayList.size()) {
            for (int i = 0, n = organizationFavoriteSubmenu.size(); i < n; ++i) {
                Ic2Organization organization = organizationArrayList.get(i);
                MenuItem item = organizationFavoriteSubmenu.getItem(i);
                item.setChecked(i == session.getCurrentOrganizationIndex());
                if (item.getTitle() == null
                        || !item.getTitle().equals(organization.getName())
                        || item.getItemId() != getNavigationItemIdByOrganizationIndex(i)) {
                    changed = true;
                    break;
                }
            }
        } else {
            changed = true;
        }
        if (!changed)
            return;
        // Clean and rebuild menu
        menuOrganizationSubMenu.clear();
        // Each organization gets id MENU_ID_ORGANIZATION_FIRST + index, which
        // getOrganizationIndexByNavigationItemId later reverses.
        for (int i = 0, n = organizationArrayList.size(); i < n; ++i) {
            Ic2Organization organization = organizationArrayList.get(i);
            menuOrganizationSubMenu.add(0, getNavigationItemIdByOrganizationIndex(i), 0,
                    organization.getName())
                    .setIcon(R.drawable.ic_public_24dp)
                    .setChecked(i == session.getCurrentOrganizationIndex())
                    .setCheckable(true);
        }
    }

    // Finders
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findChildFragment(Class<T> fragmentClz) {
        // Returns the first child of the nav host that is an instance of the class, or null when
        // the host is not yet set or has no such child.
        if (navHostFragment == null)
            return null;
        List<Fragment> list = navHostFragment.getChildFragmentManager().getFragments();
        for (Fragment fragment : list) {
            if (fragmentClz.isInstance(fragment)) {
                return fragmentClz.cast(fragment);
            }
        }
        return null;
    }

    // User fetching
    private void fetchUserInfo() {
        // Show loading
        setLoadingMessage(R.string.loading);
        // Show group list
        navController.navigate(R.id.mainGroupListFragment);
        // Clear MainGroupListFragment if found
        MainGroupListFragment mainGroupListFragment = findChildFragment(MainGroupListFragment.class);
        // Emptying the group list before the fetch means groups from an earlier profile are not
        // shown while the new user info loads.
        if (mainGroupListFragment != null)
            mainGroupListFragment.clearGroupList();
        // Start to fetch user info
        updaterManager.startUserInfoUpdater(getApplicationContext(),
                profileManager.getProfile(session.getProfileId()),
                session.getUserInfo(), session.getOrganizationNames(),
                new Ic2UserInfoUpdater.Ic2UserInfoUpdaterListener() {
                    // On success the back stack is cleared and the group list entered again, so it
                    // shows the new organizations. Push settings are requested only from here,
                    // after user info has loaded.
                    @Override
                    public void onInfoUpdated(@NotNull UserInfo userInfo,
                                              @NotNull ArrayList<Ic2Organization> organizations) {
                        Log.i(tag, "Loaded user info");
                        // Update session
                        session.setUserInfo(userInfo);
                        session.setIc2OrganizationArrayList(organizations, false);
                        // Reset navigation
                        while (navController.popBackStack()) ;
                        navController.navigate(R.id.mainGroupListFragment);
                        // Fragment will stop loading
                        String noMsg = (session.getCurrentOrganization() != null)
                                ? null : "No organization";
                        // Hides the progress bar. The text is null when an organization is
                        // current, or "No organization" otherwise.
                        setLoadingMessage(false, noMsg);
                        // Fetch Push Settings
                        fetchPushSettings();
                    }

                    @Override
                    public void onGetUserInfoFailed(@NotNull String eStr) {
                        Log.i(tag, "Loading user info failed: " + eStr);
                        // Both failure callbacks stop the indicator and show "Error"; no retry is
                        // started here.
                        setLoadingMessage(false, "Error");
                    }

                    @Override
                    public void onGetOrganizationInfoFailed(@NotNull String eStr) {
                        Log.i(tag, "Loading organizations failed: " + eStr);
                        setLoadingMessage(false, "Error");
                    }

                    // Favorites can arrive apart from user info. Only the favorite menu is
                    // rebuilt, from the list just stored in the Session.
                    @Override
                    public void onFavoriteGroupsUpdated(
                            @NotNull Ic2FavoriteGroupList favoriteGroupList) {
                        Log.i(tag, "Loaded favorite success: " + favoriteGroupList
                                .getOrganizations().size());
                        // Update session
                        session.setFavoriteGroups(favoriteGroupList);
                        // Rebuild menu
                        rebuildNavigationFavoriteMenu();
                    }

                    @Override
                    public void onGetFavoriteGroupsFailed(@NotNull String eStr) {
                        // Only logged. The Session and the drawer keep whatever favorites they had
                        // before.
                        Log.i(tag, "Loaded favorite failed");
                    }
                });
    }

    /**
     * Starts the push settings updater for the current profile. Its callbacks refresh the group
     * and device list fragments and finish or cancel a pending logout.
     */
    private void fetchPushSettings() {
        updaterManager.startPushSettingsUpdater(getApplicationContext(),
                profileManager.getProfile(session.getProfileId()), session,
                new Ic2PushSettingsUpdater.Ic2PushSettingsUpdaterListener() {
                    // The group and device list fragments are updated only if they are among the
                    // host's current children; others will read the Session later.
                    @Override
                    public void onIc2PushSettingsUpdated(@NotNull Ic2PushSettingsOrganizationMap pushSettings) {
                        Log.i(tag, String.format("Push settings updated %d groups", pushSettings.keySet().size()));
                        session.setIc2PushSettingsOrganizationMap(pushSettings);
                        // Update devices
                        MainGroupDeviceListFragment groupDeviceListFragment = findChildFragment(MainGroupDeviceListFragment.class);
                        if (groupDeviceListFragment != null)
                            groupDeviceListFragment.updatePushSettingsMenuIcon();
                        // Update groups
                        MainGroupListFragment groupListFragment = findChildFragment(MainGroupListFragment.class);
                        if (groupListFragment != null)
                            groupListFragment.onPushSettingsUpdated(true, pushSettings);
                    }

                    @Override
                    public void onIc2PushRegistrationUpdated(boolean enabled) {
                        Log.i(tag, String.format("Push registration %s", enabled ? "enabled" : "disabled"));
                        session.setIc2PushSettingsEnabled(enabled);
                        if (isLoggingOut) {
                            isLoggingOut = false;
                            logoutSession();
                            return;
                        }
                        MainGroupDeviceListFragment groupDeviceListFragment = findChildFragment(MainGroupDeviceListFragment.class);
                        if (groupDeviceListFragment != null)
                            groupDeviceListFragment.updatePushSettingsMenuIcon();
                        MainSettingsFragment settingsFragment = findChildFragment(MainSettingsFragment.class);
                        if (settingsFragment != null)
                            settingsFragment.onPushRegistrationChanged(enabled);
                        // When push is disabled, the group list gets null settings together with
                        // the disabled flag.
                        if (!enabled) {
                            // Update groups
                            MainGroupListFragment groupListFragment = findChildFragment(MainGroupListFragment.class);
                            if (groupListFragment != null)
                                groupListFragment.onPushSettingsUpdated(false, null);
                        }
                    }

                    // Returns true only when a logout was pending. That logout is then cancelled,
                    // the indicator hidden and a failure snackbar shown; otherwise false is
                    // returned.
                    @Override
                    public boolean onIc2PushRegistrationFailed() {
                        if (isLoggingOut) {
                            isLoggingOut = false;
                            setLoadingMessage(false);
                            Snackbar.make(coordinatorLayout, R.string.logout_failed, Snackbar.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Turns loading on with the given string. The boolean overload below passes a null message,
     * which clears the text.
     */
    private void setLoadingMessage(@StringRes int messageResId) {
        setLoadingMessage(true, getString(messageResId));
    }

    private void setLoadingMessage(boolean loading) {
        setLoadingMessage(loading, null);
    }

    private void setLoadingMessage(boolean loading, String message) {
        // Calls arriving before onCreate has found the views are ignored. INVISIBLE keeps the
        // bar's layout space.
        if (loadingProgressBar != null && loadingTextView != null) {
            loadingProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            loadingTextView.setText(message);
        }
    }

    // Fragments interaction
    @Override
    public void onFragmentGroupListUpdated() {
        // Success and failure both stop the indicator left on by fetchUserInfo or
        // onNavigationItemSelected.
        setLoadingMessage(false);
    }

    @Override
    public void onFragmentGroupListUpdateFailed() {
        setLoadingMessage(false);
    }

    /**
     * The group id is stored before navigating because the device list destination takes its title
     * from the Session's current group.
     */
    @Override
    public void onFragmentGroupSelected(Ic2Group group) {
        Log.i(tag, "Selected group " + group.getName());
        int groupId = group.getId();
        session.setCurrentGroupId(groupId);
        // Change navigation destination
        navController.navigate(R.id.action_mainGroupListFragment_to_mainDeviceListFragment);
    }

    @Override
    public void onFragmentGroupBookmarkChanged(Ic2Group group, boolean enabled) {
        Log.i(tag, (enabled ? "Enabled bookmark for " : "Removed bookmark from ") + group.getName());
        // The return value is not used here. The drawer's favorites are rebuilt only in
        // onFavoriteGroupsUpdated.
        updaterManager.getFavoriteGroups();
    }

    /**
     * Group-level push edits go through the same submit call as the device list edits below.
     */
    @Override
    public void onFragmentGroupPushSettingsItemsClicked(String organizationId,
                                                        int groupId,
                                                        Ic2PushSettingsMap pushSettingsMap) {
        // Update settings
        updaterManager.submitGroupPushSettings(organizationId, groupId, pushSettingsMap);
    }

    @Override
    public void onFragmentDeviceSelected(Ic2Device device) {
        Log.i(tag, "Selected device " + device.getName());
        int deviceId = device.getId();
        // Navigation happens only when the Session accepts the device id. An unknown id is just
        // logged.
        if (session.setCurrentDeviceId(deviceId)) {
            navController.navigate(R.id.action_mainDeviceListFragment_to_mainDeviceDetailsFragment);
        } else {
            Log.w(tag, "Invalid device id " + deviceId);
        }
    }

    @Override
    public void onFragmentDevicePushSettingsChanged(String organizationId,
                                                    int groupId,
                                                    Ic2PushSettingsMap pushSettingsMap) {
        // Update Push Settings
        updaterManager.submitGroupPushSettings(organizationId, groupId, pushSettingsMap);
    }

    @Override
    public void onSettingsFragmentLogoutClicked() {
        // With push enabled, logout first disables push: the current group is cleared, the stack
        // is cut back to the group list, and completion waits for onIc2PushRegistrationUpdated.
        // Without push, logout happens at once.
        if (session.isIc2PushSettingsEnabled()) {
            isLoggingOut = true;
            // Clear current group
            session.setCurrentGroupId(-1);
            // Clear navigation, preserve group list fragment in back stack
            navController.popBackStack(R.id.mainGroupListFragment, false);
            // Disable push notifications
            updaterManager.submitPushNotificationsEnabled(false);
            // Show output
            setLoadingMessage(R.string.logging_out);
        } else {
            logoutSession();
        }
    }

    @Override
    public Boolean onSettingsFragmentGetPushNotificationsEnabled() {
        return updaterManager.getPushNotificationsEnabled();
    }

    @Override
    public void onSettingsFragmentPushNotificationsSwitchValueChanged(boolean enabled) {
        // The result arrives later through onIc2PushRegistrationUpdated or
        // onIc2PushRegistrationFailed.
        updaterManager.submitPushNotificationsEnabled(enabled);
    }

    @Override
    public void onSettingsFragmentFavoriteMenuSwitchValueChanged(boolean switched) {
        // The favorites setting is read on each rebuild, so rebuilding right away applies the new
        // switch value.
        rebuildNavigationFavoriteMenu();
    }

    @Override
    public void onDeviceDetailsToolsFragmentRemoteWebAdminRequested(@NotNull String domain,
                                                                    @NotNull String accessToken,
                                                                    @NotNull String deviceSn) {
        // Entering the web admin screen pauses the updaters through onDestinationChanged.
        navController.navigate(R.id.action_mainDeviceDetailsFragment_to_mainWebAdminFragment,
                createDeviceDetailsToolsBundle(domain, accessToken, deviceSn));

    }

    @Override
    public void onDeviceDetailsToolsFragmentRemoteWebCLIRequested(@NotNull String domain,
                                                                  @NotNull String accessToken,
                                                                  @NotNull String deviceSn) {
        navController.navigate(R.id.action_mainDeviceDetailsFragment_to_mainWebCLIFragment,
                createDeviceDetailsToolsBundle(domain, accessToken, deviceSn));
    }

    // Organization navigation id / index
    private int getNavigationItemIdByOrganizationIndex(int organizationIndex) {
        // Index 0 maps to MENU_ID_ORGANIZATION_FIRST, and index 5 to MENU_ID_ORGANIZATION_FIRST +
        // 5.
        return MENU_ID_ORGANIZATION_FIRST + organizationIndex;
    }

    private int getOrganizationIndexByNavigationItemId(int navigationItemId) {
        // The reverse of the mapping above: MENU_ID_ORGANIZATION_FIRST + 5 gives 5. Ids outside
        // the 16384-wide range, such as the fixed drawer ids, give -1.
        return (navigationItemId >= MENU_ID_ORGANIZATION_FIRST && navigationItemId < MENU_ID_ORGANIZATION_LAST)
                ? navigationItemId - MENU_ID_ORGANIZATION_FIRST : -1;
    }

}
