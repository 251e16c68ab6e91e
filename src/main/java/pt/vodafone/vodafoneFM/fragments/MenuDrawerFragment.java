/*
 * Hosts the navigation drawer: a ListView filled by MenuAdapter whose selection is passed to the
 * activity through NavigationDrawerCallbacks. The activity must call setUp once the layout exists,
 * which wires the DrawerLayout to an action-bar toggle: the v4 toggle on API 17 and below, the v7
 * one above. The first time the drawer opens, a preference records it, and until then the drawer
 * opens itself on a fresh start. The selected position survives recreation through the saved
 * instance state, and onCreate reports it to the activity before the list view exists.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.MenuAdapter;

/**
 * Menu Lateral
 */
public class MenuDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference that tracks whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private android.support.v7.app.ActionBarDrawerToggle appCompatToggle;
    /**
     * Only one of the two toggles is ever set, chosen in setUp by API level. Every method that
     * uses a toggle checks both for null.
     */
    private android.support.v4.app.ActionBarDrawerToggle legacyToggle;

    private ListView drawerList;
    private View drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Mirrors PREF_USER_LEARNED_DRAWER. It is set on the first drawer open and is never cleared
     * here.
     */
    private boolean learned;
    /**
     * True when the fragment was recreated from saved state, which stops setUp from opening the
     * drawer on its own.
     */
    private boolean restored;
    /**
     * Position reported to the activity and checked in the list. It defaults to 0 and is restored
     * from and saved to the instance state.
     */
    private int currentPosition = 0;
    private MenuAdapter adapter;
    private MainActivity mainActivity;

    private ActionBar getActivityActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Safe to call before the view or setUp exist: each step is skipped while its target is null.
     * For position 99, row 0 is checked in the list, while the callback still receives 99.
     */
    public void selectItem(int position) {
        currentPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            if(position == 99 && drawerList != null){
                drawerList.setItemChecked(0,true);
            }
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must be a MainActivity, or this cast throws before the callbacks check. It
        // must also implement NavigationDrawerCallbacks, or the exception is rethrown with a
        // clearer message.
        this.mainActivity = (MainActivity)activity;

        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (appCompatToggle != null)
            appCompatToggle.onConfigurationChanged(newConfig);
        if (legacyToggle != null)
            legacyToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read before setUp runs, because setUp uses it to decide whether to open the drawer.
        learned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restored = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the global menu replaces the screen's items and the title shows
        // the app name. The toggles call invalidateOptionsMenu on open and close so this is run
        // again.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        drawerList = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The adapter uses the action bar's themed context, so the activity must have an action
        // bar by this point.
        adapter = new MenuAdapter(getActivityActionBar().getThemedContext(),getActivity());
        drawerList.setAdapter(adapter);

        // Re-applies the restored or default position, since the earlier selectItem call ran
        // before the list existed.
        drawerList.setItemChecked(currentPosition, true);
        return drawerList;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callbacks makes selectItem stop notifying once the activity is gone.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home/drawer button first; other items go to the default
        // handling.
        if (appCompatToggle != null && appCompatToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (legacyToggle != null && legacyToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    /**
     * Set up
     * @param fragmentId
     * @param drawerLayout
     */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId must be this fragment's container in the activity layout; open and close
        // calls act on that view.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(
                R.drawable.drawer_shadow,
                Gravity.START
        );

        ActionBar actionBar = getActivityActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        if (Build.VERSION.SDK_INT <= 17) {
            legacyToggle = new android.support.v4.app.ActionBarDrawerToggle(
                    getActivity(),
                    drawerLayout,
                    R.drawable.ic_drawer,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close
            ) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Drawer callbacks can arrive after the fragment is removed, when
                    // getActivity() would no longer work, so they stop early.
                    if (!isAdded()) {
                        return;
                    }

                    // Persists the learned flag once, so the drawer is not opened by itself on
                    // later launches.
                    if (!learned) {
                        learned = true;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                    }

                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // On close, MainActivity restores its own title and the menu is rebuilt
                    // without the global items.
                    super.onDrawerClosed(drawerView);
                    if (!isAdded()) {
                        return;
                    }

                    ((MainActivity) getActivity()).showActionBarTitle();

                    getActivity().invalidateOptionsMenu();
                }
            };
        } else {
            appCompatToggle = new android.support.v7.app.ActionBarDrawerToggle(
                    getActivity(),
                    drawerLayout,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close
            ) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (!isAdded()) {
                        return;
                    }

                    if (!learned) {
                        learned = true;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                    }

                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (!isAdded()) {
                        return;
                    }

                    ((MainActivity) getActivity()).showActionBarTitle();

                    getActivity().invalidateOptionsMenu();
                }
            };
        }

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!learned && !restored) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        if (appCompatToggle != null) {
            // syncState is posted so it runs after the DrawerLayout has restored its open or
            // closed state. The toggle is also set as the drawer listener to receive open and
            // close events.
            this.drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    appCompatToggle.syncState();
                }
            });
            this.drawerLayout.setDrawerListener(appCompatToggle);
        }
        if (legacyToggle != null) {
            this.drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    legacyToggle.syncState();
                }
            });
            this.drawerLayout.setDrawerListener(legacyToggle);
        }

    }

    private void showGlobalContextActionBar() {

        ActionBar actionBar = getActivityActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // Applied only while the drawer is open; the close callback hands the title back to
        // MainActivity.
        actionBar.setTitle(R.string.app_name_ucase);

    }

    public void setItemsSelectable(boolean selectable) {
        // Needs onCreateView to have run, since drawerList is used without a null check.
        drawerList.setChoiceMode(selectable ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has given a DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void refreshDrawerItems() {
        // Posted to the UI thread so it can be called from any thread. The adapter is invalidated
        // and then told it changed, so the list rebuilds its rows.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetInvalidated();
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        // Applies to whichever toggle setUp created; before setUp it does nothing.
        if (appCompatToggle != null)
            appCompatToggle.setDrawerIndicatorEnabled(enabled);
        if (legacyToggle != null)
            legacyToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {

        /**
         * Receives each selected position, including the one chosen in onCreate.
         */
        void onNavigationDrawerItemSelected(int position);
    }

}
