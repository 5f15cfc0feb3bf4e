/*
 * Shows the session's current device as a set of tabbed pages, with a loading panel in front until
 * the device's feature list is known. If the Session already holds the features, onCreateView
 * builds the tabs at once. Otherwise the features updater's callback stores them and builds the
 * tabs. initUpdaters fetches the group list first when no current group is set, and only then
 * creates the device details and features updaters. Details and group list results are pushed to
 * the child tab fragments, which are found through tags the pager adapter records. The updaters
 * are enabled in onStart, disabled in onStop and obsoleted in onDestroyView.
 */
package com.dralenia.android.incontrol.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.communication.CommandManager;
import com.dralenia.android.incontrol.communication.updater.Ic2DevDetailsUpdater;
import com.dralenia.android.incontrol.communication.updater.Ic2FeaturesUpdater;
import com.dralenia.android.incontrol.communication.updater.Ic2GroupListUpdater;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.Ic2LanInterface;
import com.dralenia.android.incontrol.component.Ic2WanInterface;
import com.dralenia.android.incontrol.component.Profile;
import com.dralenia.android.incontrol.component.ProfileManager;
import com.dralenia.android.incontrol.component.Session;

import java.util.ArrayList;

public class MainDeviceDetailsFragment extends Fragment {

    public interface OnDeviceDetailsFragmentInteractionListener {

    }

    private RelativeLayout loadingLayout=null;
    private TextView loadingTextView=null;
    private ViewPager viewPager=null;
    protected TabLayout tabLayout = null;
    /**
     * Null until initTabLayout runs. While it is null, findFragment returns null and no child tab
     * receives updates.
     */
    private TabsFragmentPagerAdapter tabsFragmentPagerAdapter = null;
    /**
     * Set on the first initTabLayout call for the current view and cleared in onDestroyView. It
     * can be reached from onCreateView or from the features callback, and a second run on one view
     * would attach another page listener and add a second set of tabs.
     */
    private boolean hasInitializedTabLayout = false;

    /**
     * Each updater field is non-null only between its creation and its obsoletion. The lifecycle
     * methods skip any that are null.
     */
    private Ic2GroupListUpdater groupListUpdater = null;
    private Ic2DevDetailsUpdater deviceDetailsUpdater = null;
    private Ic2FeaturesUpdater deviceFeaturesUpdater = null;

    public MainDeviceDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Without an activity no layout is inflated and no updater is created. The returned field
        // is null unless an earlier view set it.
        if (activity == null)
            return viewPager;
        View view = inflater.inflate(R.layout.device_details, container, false);
        loadingLayout = view.findViewById(R.id.deviceLoadingLayout);
        loadingTextView = view.findViewById(R.id.deviceLoadingTextView);
        viewPager = view.findViewById(R.id.mainViewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        Session sess = Session.getInstance();
        // With features already in the Session the tabs are built now. Otherwise the loading panel
        // stays visible until the features callback calls initTabLayout.
        if (sess.hasIc2CurrentDeviceFeatures()) {
            initTabLayout();
        }
        else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        // Runs whether or not the tabs were built above, so device details are still fetched when
        // features were already known.
        initUpdaters(activity);
        return view;
    }

    private void initTabLayout() {
        if (hasInitializedTabLayout) return;
        hasInitializedTabLayout = true;
        Session sess = Session.getInstance();
        Ic2Device dev = sess.getCurrentDevice();

        loadingLayout.setVisibility(View.GONE);

        // A missing device counts as not BalanceMAX, so no Connection tab is added.
        boolean isBalance = (dev != null && dev.isDeviceTypeBalanceMAX());
        boolean isCardReaderSupported = sess.isCurrentDeviceCardReadingSupported();

        // The tab set is fixed here from the Session flags. A later change to those flags only
        // shows after the view is rebuilt.
        tabsFragmentPagerAdapter = new TabsFragmentPagerAdapter(getChildFragmentManager(), isBalance, isCardReaderSupported);
        viewPager.setAdapter(tabsFragmentPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip's indicator in step when the page is changed by swiping.
                MainDeviceDetailsFragment.this.tabLayout.setScrollPosition(position, 0f, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0, true);
        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.setVisibility(View.VISIBLE);
        // Drops the tabs that setupWithViewPager made from the adapter, so the loop below can add
        // them with titles from getTitleResId.
        tabLayout.removeAllTabs();
        // Selecting or reselecting a tab moves the pager to the matching page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }
        });
        // One tab is added per adapter page, in the same order, so a tab's index equals its page
        // position.
        for (int i = 0; i < tabsFragmentPagerAdapter.getCount(); ++i) {
            tabLayout.addTab(tabLayout.newTab().setText(tabsFragmentPagerAdapter.getTitleResId(i)));
        }
    }

    /**
     * Reads profile, organization, group and ids from the Session. If any is missing (null profile
     * or organization, or a negative group or device id), it returns without creating any updater.
     */
    private void initUpdaters(@NonNull Activity activity) {
        Context context = activity.getApplicationContext();
        final Session session = Session.getInstance();
        final ProfileManager profileManager = (context != null) ? ProfileManager.getInstance(context) : null;
        final Profile profile = (profileManager != null) ? profileManager.getProfile(session.getProfileId()) : null;
        final String orgId = session.getCurrentOrganizationId();
        final Ic2Group group = session.getCurrentGroup();
        final int groupId = session.getCurrentGroupId();
        final int deviceId = session.getCurrentDeviceId();

        if (profile == null || orgId == null || groupId < 0 || deviceId < 0)
            return;

        // initDeviceUpdater needs a current group for its timezone. So without one, the group list
        // is fetched first and the device updaters are started from its callback.
        if (group == null) {
            groupListUpdater = new Ic2GroupListUpdater(context, profile, orgId, new Ic2GroupListUpdater.Listener() {
                @Override
                public void onIc2GroupUpdated(String updatedOrgId, Ic2GroupList groupList) {
                    Log.i("InControl", String.format("Retrieved group list for %s", updatedOrgId));

                    // The list is stored only when it belongs to the organization captured at
                    // setup.
                    if (updatedOrgId.equals(orgId)) {
                        session.setIc2GroupList(groupList);
                    }

                    // Storing the list may now resolve the current group. Only then are the device
                    // updaters started and both event log tabs told. The tools tab is told in
                    // either case.
                    if (session.getCurrentGroup() != null) {
                        initDeviceUpdater(context, profile, session);

                        MainEventLogFragment eventLogFragment = findDevEventLogFragment();
                        if (eventLogFragment != null) {
                            eventLogFragment.onGroupListUpdated();
                        }

                        MainEventLogFragment readerEventLogFragment = findReaderEventLogFragment();
                        if (readerEventLogFragment != null) {
                            readerEventLogFragment.onGroupListUpdated();
                        }
                    }

                    MainDeviceDetailsToolsFragment toolsFragment = findToolsFragment();
                    if (toolsFragment != null) {
                        toolsFragment.onGroupListUpdated();
                    }

                    // The group list is wanted once. After the first result the updater is
                    // obsoleted and dropped, so the lifecycle methods skip it from then on.
                    if (groupListUpdater != null) {
                        groupListUpdater.setObsoleted();
                        groupListUpdater = null;
                    }
                }

                @Override
                public void onIc2GroupUpdateFailed() {
                    Log.i("InControl", String.format("Retrieving group list for %s failed", orgId));
                    // On failure the same updater is started again after its repeat interval.
                    groupListUpdater.startAfterRepeatInterval();
                }

                @Override
                public void onIc2GroupBookmarkUpdated(int groupId, boolean bookmarked) {}

                @Override
                public void onIc2GroupBookmarkUpdateFailed(int groupId, boolean bookmarked) {}
            });
        }
        else {
            initDeviceUpdater(context, profile, session);
        }
    }

    /**
     * Re-reads the Session instead of taking values from initUpdaters, because the group list
     * callback may just have set the group. The null checks keep each updater to one instance per
     * view.
     */
    private void initDeviceUpdater(@NonNull Context c, @NonNull Profile p, @NonNull Session s) {
        String currentOrganizationId = s.getCurrentOrganizationId();
        Ic2Group currentGroup = s.getCurrentGroup();
        int currentGroupId = s.getCurrentGroupId();
        int currentDeviceId = s.getCurrentDeviceId();

        if (currentOrganizationId == null || currentGroup == null)
            return;

        // The loading panel's text changes to the device details message. The panel itself stays
        // visible until the tabs are built.
        loadingTextView.setText(R.string.loading_device_details);

        if (deviceDetailsUpdater == null) {
            deviceDetailsUpdater = createDetailsUpdater(c, p, currentOrganizationId, currentGroupId, currentDeviceId, currentGroup.getTimezone());
        }

        if (deviceFeaturesUpdater == null) {
            deviceFeaturesUpdater = new Ic2FeaturesUpdater(c, p, currentOrganizationId, currentGroupId, currentDeviceId, new Ic2FeaturesUpdater.Ic2FeaturesUpdaterListener() {
                @Override
                public boolean onIc2FeaturesUpdated(ArrayList<Ic2Device.Feature> featureList) {
                    Log.i("InControl", "Received device features");
                    // The features are stored before the tabs are built, because initTabLayout
                    // reads the card reader support from the Session. If the tabs already exist,
                    // the call returns at once.
                    s.setIc2CurrentDeviceFeatureList(featureList);
                    initTabLayout();

                    return true;
                }

                @Override
                public void onError() {
                    Log.i("InControl", "Device features request failed");
                }
            });
        }
    }

    private Ic2DevDetailsUpdater createDetailsUpdater(@NonNull Context c, @NonNull Profile p, @NonNull String orgId, int groupId, int deviceId, @NonNull String timezone) {
        final Session session = Session.getInstance();

        // The group's timezone is passed to the updater. Results are saved to the Session and then
        // pushed to whichever tabs currently exist.
        return new Ic2DevDetailsUpdater(c, p, orgId, groupId, deviceId, timezone, new Ic2DevDetailsUpdater.Ic2DevDetailsUpdaterListener() {
            @Override
            public void onIc2DevDetailsUpdated(Ic2Device device, ArrayMap<Integer, Ic2WanInterface> wanList, ArrayMap<Integer, Ic2LanInterface> lanList) {
                Log.i("InControl", "Received device details");
                session.setIc2WanInterfaceArrayMap(wanList);
                session.setIc2LanInterfaceArrayMap(lanList);

                // A tab that is not in this device's set, or not yet created, is found as null and
                // skipped.
                MainDeviceDetailsConnectionFragment connectionFragment = findConnectionFragment();
                if (connectionFragment != null) {
                    connectionFragment.onDeviceDetailsUpdated(device, wanList, lanList);
                }

                // The info tab re-reads the device from the Session, so it takes no arguments.
                MainDeviceDetailsInfoFragment infoFragment = findFragment(MainDeviceDetailsInfoFragment.class, MainDeviceDetailsFragment.TabsFragmentPagerAdapter.TAB_ID_INFO);
                if (infoFragment != null) {
                    infoFragment.onDeviceDetailsUpdated();
                }

                MainDeviceDetailsToolsFragment toolsFragment = findToolsFragment();
                if (toolsFragment != null) {
                    toolsFragment.onDeviceDetailsUpdated(device.isOnline(), device.isWlanSupported());
                }
            }

            @Override
            public void onError() {
                Log.i("InControl", "Receiving device details failed");
                // Only the connection tab is told about the failure.
                MainDeviceDetailsConnectionFragment connectionFragment = findConnectionFragment();
                if (connectionFragment != null) {
                    connectionFragment.onDeviceDetailsUpdateError();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Obsoleting and nulling each updater stops late callbacks from reaching this view's
        // fields through these references. A later onCreateView creates new updaters.
        if (deviceDetailsUpdater != null) {
            deviceDetailsUpdater.setObsoleted();
            deviceDetailsUpdater = null;
        }
        if (deviceFeaturesUpdater != null) {
            deviceFeaturesUpdater.setObsoleted();
            deviceFeaturesUpdater = null;
        }
        if (groupListUpdater != null) {
            groupListUpdater.setObsoleted();
            groupListUpdater = null;
        }
        tabLayout.setVisibility(View.GONE);
        // Clearing the flag lets the next view build its own adapter, listeners and tabs.
        hasInitializedTabLayout = false;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Updaters are enabled only while the fragment is started, and disabled again in onStop.
        if (groupListUpdater != null) {
            groupListUpdater.setEnabled(true);
        }
        if (deviceFeaturesUpdater != null) {
            deviceFeaturesUpdater.setEnabled(true);
        }
        if (deviceDetailsUpdater != null) {
            deviceDetailsUpdater.setEnabled(true);
        }
    }

    @Override
    public void onStop() {
        if (groupListUpdater != null) {
            groupListUpdater.setEnabled(false);
        }
        if (deviceFeaturesUpdater != null) {
            deviceFeaturesUpdater.setEnabled(false);
        }
        if (deviceDetailsUpdater != null) {
            deviceDetailsUpdater.setEnabled(false);
        }
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps a tab id to the tag the adapter recorded when that page was created, then looks the tag
     * up in the child FragmentManager. It returns null when there is no adapter, or when no
     * fragment of the requested class is found under that tag.
     */
    private <T extends Fragment> T findFragment(@NonNull Class<T> fragmentClass, int fragmentId) {
        if (tabsFragmentPagerAdapter == null) {
            Log.d("InControl", "Fragment pager unavailable");
            return null;
        }
        String tag = tabsFragmentPagerAdapter.getFragmentTagById(fragmentId);
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        // The type check guards the cast. Both event log tabs share one class, so only the tab id
        // tells them apart.
        if (fragment != null && fragmentClass.isAssignableFrom(fragment.getClass())) {
            return fragmentClass.cast(fragment);
        }
        else {
            return null;
        }
    }

    private @Nullable MainDeviceDetailsConnectionFragment findConnectionFragment() {
        return findFragment(MainDeviceDetailsConnectionFragment.class, TabsFragmentPagerAdapter.TAB_ID_CONNECTION);
    }

    private @Nullable MainEventLogFragment findDevEventLogFragment() {
        return findFragment(MainEventLogFragment.class, TabsFragmentPagerAdapter.TAB_ID_EVENT_LOG_LIST);
    }

    private @Nullable MainEventLogFragment findReaderEventLogFragment() {
        return findFragment(MainEventLogFragment.class, TabsFragmentPagerAdapter.TAB_ID_READER_LOG_LIST);
    }

    private @Nullable MainDeviceDetailsToolsFragment findToolsFragment() {
        return findFragment(MainDeviceDetailsToolsFragment.class, TabsFragmentPagerAdapter.TAB_ID_TOOLS);
    }

    /**
     * Pages are addressed by position, but tabs are named by fixed ids. For example, with
     * isBalance false and card reader support true, tabIdList is [INFO, EVENT_LOG_LIST,
     * READER_LOG_LIST, CLIENT_LIST, TOOLS]. Position 2 is then the reader log, and CONNECTION has
     * no position.
     */
    public static class TabsFragmentPagerAdapter extends FragmentPagerAdapter {
        static final int TAB_ID_INFO = 0;
        static final int TAB_ID_CONNECTION = 1;
        static final int TAB_ID_CLIENT_LIST = 2;
        static final int TAB_ID_EVENT_LOG_LIST = 3;
        static final int TAB_ID_READER_LOG_LIST = 4;
        static final int TAB_ID_TOOLS = 5;

        /**
         * Position to tab id, in display order. This order does not follow the id values:
         * CLIENT_LIST (2) comes after both event logs.
         */
        private final Integer[] tabIdList;
        /**
         * Tab id to fragment tag, filled in as pages are instantiated.
         */
        private final ArrayMap<Integer, String> fragmentIdTagArrayMap = new ArrayMap<>();

        public TabsFragmentPagerAdapter(FragmentManager fm, boolean isBalance, boolean isCardReaderSupported) {
            // With this behavior only the page on screen is resumed. The other created pages stay
            // in the started state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            ArrayList<Integer> idList = new ArrayList<>();
            idList.add(TAB_ID_INFO);
            if (isBalance) idList.add(TAB_ID_CONNECTION);   // add Connection tab for Balance devices only
            idList.add(TAB_ID_EVENT_LOG_LIST);
            if (isCardReaderSupported) idList.add(TAB_ID_READER_LOG_LIST);
            idList.add(TAB_ID_CLIENT_LIST);
            idList.add(TAB_ID_TOOLS);
            tabIdList = idList.toArray(new Integer[0]);
        }

        @Override
        public Fragment getItem(int position) {
            final Session session = Session.getInstance();
            final String orgId = session.getCurrentOrganizationId();
            final int groupId = session.getCurrentGroupId();
            final int deviceId = session.getCurrentDeviceId();
            // The organization, group and device ids are read from the Session when the page is
            // created, not when the adapter is built.
            final int tabId = tabIdList[position];

            switch (tabId) {
                case TAB_ID_CONNECTION:
                    return MainDeviceDetailsConnectionFragment.newInstance();
                case TAB_ID_CLIENT_LIST:
                    return MainClientListFragment.newInstance(orgId, groupId, deviceId);
                case TAB_ID_EVENT_LOG_LIST:
                    return MainEventLogFragment.newInstance(orgId, groupId, deviceId, CommandManager.EventType.Device);
                case TAB_ID_READER_LOG_LIST:
                    return MainEventLogFragment.newInstance(orgId, groupId, deviceId, CommandManager.EventType.Reader);
                case TAB_ID_TOOLS:
                    return new MainDeviceDetailsToolsFragment();
                case TAB_ID_INFO:
                default:
                    return new MainDeviceDetailsInfoFragment();
            }
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass may return an existing fragment restored under its tag rather than
            // one from getItem. The tag is recorded either way, so findFragment also works after
            // recreation.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                fragmentIdTagArrayMap.put(tabIdList[position], ((Fragment)obj).getTag());
            }
            return obj;
        }

        @Override
        public int getCount() {
            return tabIdList.length;
        }

        public int getTitleResId(int position) {
            final int tabId = tabIdList[position];

            switch (tabId) {
                case TAB_ID_CONNECTION:
                    return R.string.tab_connection;
                case TAB_ID_CLIENT_LIST:
                    return R.string.tab_client_list;
                case TAB_ID_EVENT_LOG_LIST:
                    return R.string.tab_event_log_list;
                case TAB_ID_READER_LOG_LIST:
                    return R.string.tab_reader_log_list;
                case TAB_ID_TOOLS:
                    return R.string.tab_tools;
                case TAB_ID_INFO:
                    return R.string.tab_info;
                // Ids from the constructor all have a title, so 0 is returned only for an unknown
                // id.
                default:
                    return 0;
            }
        }

        String getFragmentTagById(int fragmentId) {
            // Null for a tab whose page has not been instantiated yet.
            return fragmentIdTagArrayMap.get(fragmentId);
        }
    }
}
