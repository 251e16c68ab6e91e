/*
 * Drawer section that shows a tabbed ViewPager of days and observes the shared PlayerState
 * singleton while its view exists. The banner state in that singleton sets the pager's bottom
 * margin, both when the view is built and when an update carrying PUB_CHANGE arrives. Page changes
 * send screen hits through lazily built analytics trackers, and they stop PlayerService only while
 * it plays a file. onAttach must run first, because nearly every path goes through the activity
 * field.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.DayPagerAdapter;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * Tabbed pager of days from DayPagerAdapter. Each page change is reported to analytics and stops
 * file playback.
 */
public class RewindPagerFragment extends BaseFragment implements Observer {

    /**
     * Only APP_TRACKER and MCR_TRACKER are requested in this class; each id maps to its own cached
     * tracker.
     */
    private enum TrackerId {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
        MCR_TRACKER,
    }

    private View rootView;
    private MainActivity activity;
    private DayPagerAdapter pagerAdapter;
    /**
     * The utils PlayerState singleton, assigned in onCreateView; release and onDetach rely on that
     * having run.
     */
    private PlayerState appState;
    private AQuery finder;
    /**
     * Filled lazily by getTracker and guarded by that method's lock.
     */
    private HashMap<TrackerId,Tracker> trackers = new HashMap<TrackerId,Tracker>();

    /**
     * Creates one tracker per id on first use and caches it. MCR_TRACKER is built from the
     * mcr_tracker config; every other id gets its own instance from global_tracker. Synchronized
     * so two callers cannot create the same id twice.
     */
    private synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            if (trackerId == TrackerId.MCR_TRACKER){
                Tracker tracker = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(R.xml.mcr_tracker);
                trackers.put(trackerId, tracker);
            }else{
                Tracker tracker = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(R.xml.global_tracker);
                trackers.put(trackerId, tracker);
            }
        }

        return trackers.get(trackerId);
    }
    
    private void stopPlayerService(){
        // The singleton's state is compared with the com.b.a.player enum value; live playback and
        // every other state leave the service running.
        if (PlayerState.getInstance().getState() == com.b.a.player.PlayerState.PlayerPlayingFile) {
            Intent serviceIntent = new Intent(this.activity, PlayerService.class);
            activity.stopService(serviceIntent);
        }
    }    
    
    /**
     * Sends a screen view to the app and MCR trackers, plus an audience page view when
     * GOOGLE_ANALYTICS_EXISTS is true (default false). For screen "Rewind - X" the gA parameter
     * becomes "AppAndroid/Rewind - X".
     */
    public void trackScreen(String screen) {
        // Each tracker's screen name is set before the send and stays set for later hits from the
        // same tracker.
        Tracker appTracker = getTracker(TrackerId.APP_TRACKER);
        appTracker.setScreenName(screen);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Tracker mcrTracker = getTracker(TrackerId.MCR_TRACKER);
        mcrTracker.setScreenName(screen);
        mcrTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The flag is read from the default shared preferences on every call, so a change applies
        // from the next screen on.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("GOOGLE_ANALYTICS_EXISTS", false)) {           
            AudienceEvent event = new AudienceEvent(activity.getApplicationContext());
            event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            event.addExtraParameter("gA", "AppAndroid/" + screen);
            event.sendEvent();
        }
    }

    @Override
    public String getTitle() {
        // getString needs an attached activity, so an empty title is returned before attachment
        // and after detachment.
        return isAdded() ? getString(R.string.app_name_ucase) : "";
    }

    @Override
    public void release() {
        // The adapter is null if no view was ever built.
        if (pagerAdapter != null)
            pagerAdapter.release();

        // Harmless if the observer is already removed, so release and onDetach may both run.
        appState.deleteObserver(this);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // activity is set only here; trackScreen, stopPlayerService and update all depend on it.
        this.activity = (MainActivity) activity;
        // Sets the action bar title as soon as the section attaches.
        this.activity.updateTitle(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rewind, container, false);
        appState = PlayerState.getInstance();
        // Registered on every view creation and removed in release and onDetach; Observable
        // ignores a second add of the same observer.
        appState.addObserver(this);

        finder = new AQuery(rootView);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.vp_last_songs);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pager.getLayoutParams();
        // Only the bottom margin changes, reserving banner space while the banner is shown; update
        // repeats this.
        if (appState.isPubShown())
            layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
        else layoutParams.setMargins(0, 0, 0, 0);

        // Assigning the params again makes the pager lay out with the new margin.
        pager.setLayoutParams(layoutParams);

        // The adapter gets the activity's fragment manager, so the day pages are managed there,
        // not as children of this fragment.
        pagerAdapter = new DayPagerAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                trackScreen("Rewind - " + pagerAdapter.getPageTitle(position));
                // Changing day stops a playing episode file; other playback states are left alone.
                stopPlayerService();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Bind the tabs to the ViewPager
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.indicator);
        // Style 0 is Typeface.NORMAL.
        tabs.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        tabs.setTextSize(30);
        tabs.setTextColor(getResources().getColor(R.color.vodafonefm_dark_grey));
        // Must follow setAdapter, because the strip reads its tab titles from the pager's adapter.
        tabs.setViewPager(pager);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Repeats the cleanup in release, so a detach without a drawer switch, such as the
        // activity finishing, still removes the observer.
        if (pagerAdapter != null)
            pagerAdapter.release();

        // Without this the singleton would keep notifying, and keep a reference to, a detached
        // fragment.
        appState.deleteObserver(this);
    }

    /**
     * Posted to the UI thread because notifications may come from any thread. Only an Integer 120
     * matches.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 120 signals a change of the banner visibility
                if (arg.equals(PlayerState.PUB_CHANGE)) {
                    // Same margin rule as onCreateView, applied to the view built then;
                    // requestLayout makes the pager measure again.
                    ViewPager pager = (ViewPager) rootView.findViewById(R.id.vp_last_songs);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pager.getLayoutParams();
                    if (appState.isPubShown())
                        layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
                    else layoutParams.setMargins(0, 0, 0, 0);
                    pager.setLayoutParams(layoutParams);
                    pager.requestLayout();
                }
            }
        });
    }
}
