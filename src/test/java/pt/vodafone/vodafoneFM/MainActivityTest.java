/*
 * Drives MainActivity through Robolectric's ActivityController and checks the navigation drawer,
 * the section fragments it swaps into R.id.container, the login row and the stop intent. setUp
 * resets state that is static and so outlives a test: PlayerState, the login SDK's current token
 * and profile, and the LoginManager's recorded loginRequests. Each test calls start() itself, so a
 * test can set a token and profile before the activity is built. tearDown runs the lifecycle
 * through to destroy whenever a controller was built.
 */
package pt.vodafone.vodafoneFM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Collections;

import pt.vodafone.vodafoneFM.fragments.AgendaFragment;
import pt.vodafone.vodafoneFM.fragments.BaseFragment;
import pt.vodafone.vodafoneFM.fragments.BottomPlayerFragment;
import pt.vodafone.vodafoneFM.fragments.HomeFragment;
import pt.vodafone.vodafoneFM.fragments.MenuDrawerFragment;
import pt.vodafone.vodafoneFM.fragments.PlaylistFragment;
import pt.vodafone.vodafoneFM.fragments.ProgramBodyFragment;
import pt.vodafone.vodafoneFM.fragments.ProgramsFragment;
import pt.vodafone.vodafoneFM.fragments.RewindPagerFragment;
import pt.vodafone.vodafoneFM.fragments.VideosFragment;
import pt.vodafone.vodafoneFM.services.PlayerService;
import pt.vodafone.vodafoneFM.utils.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Null until start(); tearDown skips the lifecycle calls then.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        PlayerState.getInstance().reset();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        LoginManager.getInstance().loginRequests.clear();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start() {
        // setup() runs create, start, resume and makes the activity visible. The idle then runs
        // pending fragment transactions and posted callbacks, such as the drawer-opened callback
        // the first test checks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private MenuDrawerFragment drawer() {
        // The drawer fragment's view is the ListView itself, which drawerList casts.
        return (MenuDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    private ListView drawerList() {
        return (ListView) drawer().getView();
    }

    private Object shown() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private void choose(int row) {
        ListView list = drawerList();
        // Clicks with a freshly built row view and both position and id equal to row, so the
        // listener sees the row index whether or not the list has laid that row out.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Toggles the drawer as the action bar's home item does. */
    private void toggleDrawer() {
        // Sends android.R.id.home straight to the drawer fragment; the idle lets the open or close
        // callback run.
        drawer().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String rowText(int row, int id) {
        // getChildAt counts visible children, so it matches the row number only while the list is
        // not scrolled, as in these tests.
        return ((TextView) drawerList().getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void firstScreenShowsHomeDrawerAndPlayer() {
        start();
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.bottom_player) instanceof BottomPlayerFragment);
        assertEquals("RADIO", activity.getActionBar().getTitle());
        // first run: the drawer is open, its rows laid out, and the opened callback remembered it
        assertTrue(drawer().isDrawerOpen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("navigation_drawer_learned", false));
        String[] labels = {"Emissão", "Rewind", "Programas", "Vídeos", "Agenda", "Playlist"};
        // Seven children: the six section rows plus the login row at index 6.
        assertEquals(7, drawerList().getChildCount());
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], rowText(i, R.id.tv_menu_title));
        assertEquals("LOGIN", rowText(6, R.id.menu_facebook_tv_login_or_logout));

        // the closed callback puts the section's title back
        activity.getActionBar().setTitle("x");
        toggleDrawer();
        assertFalse(drawer().isDrawerOpen());
        assertEquals("RADIO", activity.getActionBar().getTitle());
    }

    @Test
    public void eachRowShowsItsSectionAndReleasesThePrevious() throws Exception {
        start();
        Class<?>[] sections = {RewindPagerFragment.class, ProgramsFragment.class, VideosFragment.class,
                AgendaFragment.class, PlaylistFragment.class, HomeFragment.class};
        // Rows are visited as 1 to 5 and then 0; sections[i] is the fragment expected for rows[i].
        int[] rows = {1, 2, 3, 4, 5, 0};
        for (int i = 0; i < rows.length; i++) {
            PlayerState state = PlayerState.getInstance();
            // Counted before each click. The drop is checked before idling, so the old section
            // must give up its observer during the click itself.
            int observers = state.countObservers();
            choose(rows[i]);
            // release() runs before the replacement commits, and drops the observer it added
            assertTrue("release before row " + rows[i], state.countObservers() < observers);
            // Blanked before the transaction runs, so a "RADIO" title after the idle must come
            // from the new section.
            activity.getActionBar().setTitle("");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(sections[i], shown().getClass());
            assertEquals("RADIO", activity.getActionBar().getTitle());
            assertFalse(drawer().isDrawerOpen());
        }
        // 99 (MenuDrawerFragment's reset) shows the first section with row 0 checked
        drawer().selectItem(99);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(0, drawerList().getCheckedItemPosition());
    }

    @Test
    public void scrolledDrawerRowsKeepTheirLayouts() {
        start();
        ListView list = drawerList();
        // One row's height; laying the list out two rows high leaves room for two rows only, so
        // scrolling makes it recycle row views.
        int row = list.getChildAt(0).getHeight();
        list.layout(0, 0, list.getWidth(), 2 * row);
        // Six one-row scrolls bring the login row, index 6, into the last visible slot. If it
        // reused a section row's layout, findViewById would find no login text view.
        for (int i = 0; i < 6; i++) list.scrollListBy(row);
        assertEquals("LOGIN", ((TextView) list.getChildAt(list.getChildCount() - 1)
                .findViewById(R.id.menu_facebook_tv_login_or_logout)).getText().toString());
    }

    @Test
    public void recreatedActivityShowsItsSectionWithOneSetOfObservers() {
        start();
        int observers = PlayerState.getInstance().countObservers();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // An equal count after recreate means the destroyed activity's fragments removed every
        // observer they added, and the new ones added the same number.
        assertEquals(observers, PlayerState.getInstance().countObservers());
    }

    @Test
    public void signInRowAsksToLogInWithoutToken() {
        start();
        choose(6);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one login request, asking only for public_profile; the row opens no section, so
        // Home stays shown.
        assertEquals(Collections.singletonList(Arrays.asList("public_profile")),
                LoginManager.getInstance().loginRequests);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void signInRowShowsNameAndLogsOut() {
        // Token and profile are set before start, so the drawer shows LOGOUT and the name when it
        // is first laid out.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "42", "hash"));
        Profile.setCurrentProfile(new Profile("Ana Lima"));
        start();
        assertEquals("LOGOUT", rowText(6, R.id.menu_facebook_tv_login_or_logout));
        assertEquals("Ana Lima", rowText(6, R.id.menu_facebook_tv_username));

        choose(6);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Logging out clears the activity's own accessToken and currentProfile fields as well as
        // the SDK's current token, and records no login request.
        assertNull(activity.accessToken);
        assertNull(activity.currentProfile);
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(LoginManager.getInstance().loginRequests.isEmpty());
        // The toggle runs the drawer callback, after which the row must read LOGIN with the name
        // hidden.
        toggleDrawer();
        assertEquals("LOGIN", rowText(6, R.id.menu_facebook_tv_login_or_logout));
        assertEquals(View.GONE, drawerList().getChildAt(6).findViewById(R.id.menu_facebook_tv_username).getVisibility());
    }

    @Test
    public void programmeOpensItsPageAndBackReturnsToTheGrid() throws Exception {
        start();
        choose(2);
        // The programme grid fills from the backend in the background, so the test waits up to 10
        // s for a non-empty adapter.
        AppHost.idleUntil("programmes", 10000, () -> grid() != null && grid().getAdapter() != null
                && grid().getAdapter().getCount() > 0);
        GridView grid = grid();
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof ProgramBodyFragment);

        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Back pops the programme page, and the grid that returns must still hold its items.
        assertTrue(shown() instanceof ProgramsFragment);
        assertTrue(grid().getAdapter().getCount() > 0);
    }

    private GridView grid() {
        BaseFragment f = (BaseFragment) shown();
        // Null while the section has no view yet, which the wait above treats as not ready.
        return f.getView() == null ? null : (GridView) f.getView().findViewById(R.id.gv_programas);
    }

    @Test
    public void stopIntentStopsThePlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        // Started before the activity so there is a running service that a stop intent could stop;
        // a plain start must stop nothing.
        app.startService(new Intent(app, PlayerService.class));
        start();
        assertNull("a plain start stops nothing", shadowOf(app).getNextStoppedService());

        // from the running activity (singleTop: onNewIntent)
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("DO", "STOP"));
        // getNextStoppedService hands out stops in order and consumes each one, so each stop is
        // checked exactly once.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.pause().stop().destroy();

        // an activity created by the notification's intent
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("DO", "STOP")).setup();
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
