/*
 * Hosts the navigation drawer and one section fragment in the container. A drawer selection
 * replaces the section after calling release on the old one, while showDetailFragment stacks a
 * detail that back undoes. Position 6 is not a section: it toggles the Facebook login instead. An
 * intent carrying DO=STOP stops PlayerService, whether it starts the activity or arrives later.
 */
package pt.vodafone.vodafoneFM;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import pt.vodafone.vodafoneFM.fragments.AgendaFragment;
import pt.vodafone.vodafoneFM.fragments.BaseFragment;
import pt.vodafone.vodafoneFM.fragments.HomeFragment;
import pt.vodafone.vodafoneFM.fragments.MenuDrawerFragment;
import pt.vodafone.vodafoneFM.fragments.PlaylistFragment;
import pt.vodafone.vodafoneFM.fragments.ProgramsFragment;
import pt.vodafone.vodafoneFM.fragments.RewindPagerFragment;
import pt.vodafone.vodafoneFM.fragments.VideosFragment;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * The drawer activity: one section at a time in the container, the bottom player below.
 */
public class MainActivity extends Activity implements MenuDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Both are read once, when the activity is constructed; in this class only the logout branch
     * changes them.
     */
    public AccessToken accessToken = AccessToken.getCurrentAccessToken();
    public Profile currentProfile = Profile.getCurrentProfile();

    private MenuDrawerFragment menuDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer fragment selects row 0 while this inflates; its transaction is committed
        // and runs once the container exists.
        setContentView(R.layout.activity_main);
        menuDrawer = (MenuDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // Checked both here and in onNewIntent, so the stop request works whether the intent
        // starts the activity or is delivered to a running one.
        stopPlayerIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        stopPlayerIfAsked(intent);
    }

    /**
     * The notification's stop button sends DO=STOP.
     */
    private void stopPlayerIfAsked(Intent intent) {
        if ("STOP".equals(intent.getStringExtra("DO")))
            stopService(new Intent(this, PlayerService.class));
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        BaseFragment next;
        switch (position) {
            case 1: next = new RewindPagerFragment(); break;
            case 2: next = new ProgramsFragment(); break;
            case 3: next = new VideosFragment(); break;
            case 4: next = new AgendaFragment(); break;
            case 5: next = new PlaylistFragment(); break;
            case 6:
                if (accessToken == null) {
                    // Login only starts here; its result does not come back through this method,
                    // and the fields are not updated in it.
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                } else {
                    LoginManager.getInstance().logOut();
                    accessToken = null;
                    currentProfile = null;
                    // The drawer is refreshed after the fields are cleared, and the method returns
                    // without touching the container.
                    menuDrawer.refreshDrawerItems();
                }
                return;
            // Any position outside 1 to 6 also lands here, so an unknown index shows the home
            // section.
            default: next = new HomeFragment(); // 0 and 99
        }
        // A section restored with the activity (e.g. on rotation) has no view yet: nothing to release.
        BaseFragment shown = shownFragment();
        if (shown != null && shown.getView() != null) shown.release();
        // No back stack entry is added, so back cannot undo a section change, unlike
        // showDetailFragment.
        getFragmentManager().beginTransaction().replace(R.id.container, next).commit();
    }

    private BaseFragment shownFragment() {
        // Null when the container is empty; the cast requires whatever fills the container to be a
        // BaseFragment.
        return (BaseFragment) getFragmentManager().findFragmentById(R.id.container);
    }

    public void updateTitle(BaseFragment fragment) {
        getActionBar().setTitle(fragment.getTitle());
    }

    public void refreshTitle(BaseFragment fragment) {
        updateTitle(fragment);
    }

    public void showActionBarTitle() {
        BaseFragment shown = shownFragment();
        // Does nothing before the first section has been placed.
        if (shown != null) updateTitle(shown);
    }

    /**
     * Back first leaves a detail for its section (the host's Activity.onBackPressed may only
     * finish).
     */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) super.onBackPressed();
    }

    /**
     * Shows a detail over the current section; back returns to it.
     */
    public void showDetailFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // setArguments comes before the transaction because Android rejects arguments on a
        // fragment that is already active, so the fragment must be new. Unlike a section change,
        // the current section is not released.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }
}
