/*
 * Checks which screen names MainActivity records in GoogleAnalytics.sentScreens and which page
 * views it records in AudienceEvent.sentEvents. Both lists are cleared before each test, so each
 * assertion sees only that test's hits. Each test builds a fully set-up activity. tearDown takes
 * it through pause, stop and destroy, then resets PlayerState so the activity's observers do not
 * reach the next test.
 */
package pt.vodafone.vodafoneFM.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.utils.PlayerState;

/** Screen views of the sections reach the analytics stand-ins; the audience event only when allowed. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        PlayerState.getInstance().reset();
        GoogleAnalytics.sentScreens.clear();
        AudienceEvent.sentEvents.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        PlayerState.getInstance().reset();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so the hits are recorded before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewindTabsSendScreenViews() {
        // Drawer item 1 shows the rewind pager; idling lets its tab strip of three day labels be
        // built.
        activity.onNavigationDrawerItemSelected(1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.indicator);
        String[] titles = {"HOJE", "ONTEM", "ANTEONTEM"};
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());

        // Tapping tab 1 moves the ViewPager to page 1 and sends a screen view named after that
        // tab.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_last_songs)).getCurrentItem());
        // one hit each to the app tracker and the MCR tracker; no audience event by default
        assertEquals(Arrays.asList("Rewind - ONTEM", "Rewind - ONTEM"), GoogleAnalytics.sentScreens);
        assertTrue(AudienceEvent.sentEvents.isEmpty());

        // Once GOOGLE_ANALYTICS_EXISTS is true in the default preferences, the next screen view
        // also sends one FULL_PAGEVIEW audience event, with the screen name after an AppAndroid/
        // prefix under gA.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("GOOGLE_ANALYTICS_EXISTS", true).commit();
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("FULL_PAGEVIEW {gA=AppAndroid/Rewind - ANTEONTEM}"), AudienceEvent.sentEvents);
    }

    @Test
    public void bottomPlayerSendsScreenViews() {
        // Marking the ad as shown and then idling lets the bottom player show its close button
        // before it is clicked.
        PlayerState.getInstance().setPubShown(true);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.bottom_player_close_pub);
        click(R.id.bottom_player_image_button_play_pause);
        // Hits follow the click order: two equal hits for closing the ad, then two for play. No
        // audience event is sent, because the preference was never set in this test.
        assertEquals(Arrays.asList("Pub Closed", "Pub Closed", "Emissão - Play", "Emissão - Play"),
                GoogleAnalytics.sentScreens);
        assertTrue(AudienceEvent.sentEvents.isEmpty());
    }
}
