/*
 * Shows a paged grid of video programs that LoadVideosTask fetches in the background through
 * VideoListFetcher, with pull-to-refresh and a load of the next page when the grid is scrolled to
 * its end. onCreateView wires the grid and refresh layout, starts a page-1 load when no list is
 * kept, and registers with the shared PlayerState so update can move the layout's bottom margin
 * when the banner shows or hides. Each task sets the loading flag in onPreExecute, and showResult
 * clears it and then appends to, replaces or creates the list. Tapping a video stops
 * PlayerService, logs a screen view and opens VideoPlayerActivity with a built URL, while release
 * and onDetach cancel the task and unregister the observer.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.b.a.image.NetworkUtils;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.VideoPlayerActivity;
import pt.vodafone.vodafoneFM.adapters.VideoAdapter;
import pt.vodafone.vodafoneFM.data.Program;
import pt.vodafone.vodafoneFM.network.VideoListFetcher;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * Fragment to handle the display of the video programs list
 */
public class VideosFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Observer {
    private MainActivity mainActivity;
    private View rootView;

    /**
     * Set true on the UI thread in onPreExecute and cleared in showResult, so only one
     * LoadVideosTask runs at a time. An empty page leaves it true, which stops scroll loads until a
     * refresh or onCreateView resets it.
     */
    private boolean loading = false;
    /**
     * Survives view recreation, so onCreateView reuses it with a new adapter instead of reloading;
     * it stays null until the first non-empty page arrives.
     */
    private ArrayList<Program> videos;
    private GridView videoGrid;
    private ProgressBar progressBar;
    private VideoAdapter videoAdapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Last started task; onRefresh checks its status, and release and onDetach cancel it.
     */
    private AsyncTask loadTask;
    private PlayerState dataModel;

    /**
     * Google Analytics definitions
     */
    private enum VideoTrackerId {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, MCR_TRACKER
    }

    /**
     * Filled lazily by getTracker, one Tracker per id.
     */
    private HashMap<VideoTrackerId, Tracker> trackers = new HashMap<>();

    /**
     * Creates a tracker on the first request for an id: MCR_TRACKER is built from the mcr_tracker
     * config, and every other id gets its own tracker built from global_tracker. Needs
     * mainActivity, which is set in onAttach.
     */
    private synchronized Tracker getTracker(VideoTrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            if (trackerId == VideoTrackerId.MCR_TRACKER) {
                Tracker t = GoogleAnalytics.getInstance(mainActivity.getApplicationContext()).newTracker(R.xml.mcr_tracker);
                trackers.put(trackerId, t);
            } else {
                Tracker t = GoogleAnalytics.getInstance(mainActivity.getApplicationContext()).newTracker(R.xml.global_tracker);
                trackers.put(trackerId, t);
            }
        }
        return trackers.get(trackerId);
    }

    /**
     * Method to stop the player service in order to liberate the data connection
     */
    private void stopPlayerService() {
        // PlayerService.onDestroy then sets the shared state to NoPlayer and takes down the
        // foreground notification.
        Intent stopIntent = new Intent(mainActivity, PlayerService.class);
        mainActivity.stopService(stopIntent);
    }

    /**
     * Method to load videos when the swipe refresh layout is refreshed
     */
    @Override
    public void onRefresh() {
        // Does nothing while a load is running; an empty page's loading flag, kept once its task
        // has finished, does not stop it. An offset of -1 marks a refresh, and loadVideos fetches
        // page 1 for it, which replaces the list.
        if (!loading || loadTask.getStatus() == AsyncTask.Status.FINISHED) loadTask = new LoadVideosTask().execute(new Integer[]{-1});
    }

    /**
     * Method to track the current screen according to the passed parameter
     *
     * @param screenName Name of the screen to be tracked
     */
    public void trackScreen(String screenName) {
        // The same screen name goes to two trackers, APP_TRACKER and MCR_TRACKER.
        Tracker t = getTracker(VideoTrackerId.APP_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        t = getTracker(VideoTrackerId.MCR_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        //Track the same screen name but with gemius
        if(PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("GOOGLE_ANALYTICS_EXISTS",false)){
            // Reached only when the GOOGLE_ANALYTICS_EXISTS preference is true; a missing key
            // counts as false.
            AudienceEvent audienceEvent = new AudienceEvent(mainActivity.getApplicationContext());
            audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            audienceEvent.addExtraParameter("gA", "AppAndroid/" + screenName);
            audienceEvent.sendEvent();
        }
    }

    @Override
    public String getTitle() {
        // getString needs the fragment to be attached, so a detached fragment gets an empty title.
        if (isAdded()) return getString(R.string.app_name_ucase);
        else return "";
    }

    @Override
    public void release() {
        // cancel(true) keeps onPostExecute from running, so showResult will not touch views that
        // are being torn down.
        if (loadTask != null) loadTask.cancel(true);

        dataModel.deleteObserver(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails with ClassCastException if the host activity is not MainActivity.
        mainActivity = (MainActivity) activity;
        mainActivity.updateTitle(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_videos, container, false);

        // Main activity
        mainActivity = (MainActivity) this.getActivity();

        // Data model
        dataModel = PlayerState.getInstance();
        // java.util.Observable ignores an observer that is already registered, so a repeated
        // onCreateView does not add this fragment twice.
        dataModel.addObserver(this);

        // Load the next page of videos when the end of the grid is reached
        AQuery finder = new AQuery(rootView);

        finder.id(R.id.videos_gv).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last item is visible. The totalItemCount > 3 check keeps an empty
                // or near-empty grid from firing. The next line is passed as the argument, e.g.
                // 20 items loaded gives loadVideos(21).
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 3) {
                    // The loading flag is the only guard, because onScroll fires repeatedly while
                    // the last row stays visible.
                    if (!loading) loadTask = new LoadVideosTask().execute(new Integer[]{totalItemCount + 1});
                }
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_firstLoad);

        // Video list
        videoGrid = (GridView) rootView.findViewById(R.id.videos_gv);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                trackScreen("Videos - Play");

                stopPlayerService();

                String videoUrl = null;
                // A duration value of 2 selects a YouTube embed URL with the program's url as the
                // video id; any other value appends the url to a fixed media path.
                if(videos.get(position).getDuration()==2){
                    //video type
                    videoUrl = "http://www.youtube.com/embed/" + videos.get(position).getUrl() + "?autoplay=1&vq=small";
                }else{
                    videoUrl = "http://203.0.113.10/vod/media/videos/360p/comercial/" + videos.get(position).getUrl();
                }

                Intent videoIntent = new Intent(mainActivity, VideoPlayerActivity.class);
                // The built address is handed over under the VIDEO_URL extra.
                videoIntent.putExtra("VIDEO_URL", videoUrl);
                mainActivity.startActivity(videoIntent);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The bottom margin equals the banner height only while the banner is shown; update
        // repeats this when the banner changes.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
        if (dataModel.isPubShown())
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
        else
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
        swipeRefresh.setLayoutParams(params);

        // A null list means nothing has loaded yet, so the spinner is shown and page 1 is fetched;
        // otherwise the kept list is bound to the new grid and both indicators are cleared.
        if (videos == null) {
            swipeRefresh.setRefreshing(true);
            loadTask = new LoadVideosTask().execute(new Integer[]{1});
        } else {
            videoAdapter = new VideoAdapter(mainActivity.getApplicationContext(), mainActivity, videos);
            videoGrid.setAdapter(videoAdapter);

            // Cleared so that scroll loads work again, even if an empty page left the flag set.
            loading = false;
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        // Set the fragment title
        mainActivity.refreshTitle(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same clean-up as release, done when the activity detaches.
        if (loadTask != null) loadTask.cancel(true);

        dataModel.deleteObserver(this);
    }

    /**
     * Method to load the video list in background as a Async Task
     */
    private class LoadVideosTask extends AsyncTask {
        /**
         * Both fields are written in loadVideos on the background thread and read in showResult on
         * the UI thread, which AsyncTask runs only after doInBackground returns.
         */
        private ArrayList<Program> pageVideos;
        private boolean refresh;

        /**
         * Returns -1 with no connection, -3 on a parse or IO error, -99 for a null or empty page
         * and 1 on success. Offsets -1 and 1 both fetch page 1, but only -1 sets refresh; any
         * other value, such as 21, is passed to the fetcher unchanged.
         */
        protected Integer loadVideos(Integer... offset) {
            int result;
            if (!NetworkUtils.isConnected(mainActivity))
                result = -1;
            else {
                VideoListFetcher configFetcher = new VideoListFetcher(this);
                try {
                    if (offset[0] == -1) {
                        refresh = true;
                        pageVideos = configFetcher.loadVideos(1);
                    } else if (offset[0] == 1) {
                        pageVideos = configFetcher.loadVideos(1);
                    } else {
                        pageVideos = configFetcher.loadVideos(offset[0]);
                    }
                    if (pageVideos == null || pageVideos.size() == 0) result = -99;
                    else result = 1;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    result = -3;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = -3;
                }
            }
            return result;
        }

        protected void showResult(Integer result) {
            // Skipped once the fragment is detached, because the views and resources belong to a
            // fragment that is gone.
            if (isAdded()) {
                loading = false;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);

                // -3 has no case, so a fetch error only hides the spinners. -99 sets loading back
                // to true, which blocks further scroll loads.
                switch (result) {
                    case -99:
                        loading = true;
                        break;
                    case -1:
                        if (mainActivity != null) {
                            Toast.makeText(mainActivity, "Não foi possível estabelecer uma ligação de dados!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        // Later pages are appended and a refreshed page 1 replaces the list. The
                        // first successful load creates both the list and the adapter.
                        if (videos != null && pageVideos != null) {
                            if (refresh) videos.clear();
                            videos.addAll(pageVideos);
                            videoAdapter.notifyDataSetChanged();
                        } else if (pageVideos != null) {
                            videos = pageVideos;

                            videoAdapter = new VideoAdapter(mainActivity.getApplicationContext(), mainActivity, videos);
                            videoGrid.setAdapter(videoAdapter);
                        }
                        break;
                }
            }
        }

        @Override
        protected Integer doInBackground(Object[] params) {
            // The cast succeeds because every execute call passes an Integer[], and varargs hands
            // that array through as params.
            return loadVideos((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the flag is already set when the
            // next onScroll callback checks it.
            loading = true;
            if (!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
        }
    }

    /**
     * The observable may notify from any thread, so the layout work is posted to the UI thread.
     * Only PUB_CHANGE is handled.
     */
    @Override
    public void update(Observable observable, final Object data) {

        // Refresh on UI Thread
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Up margins
                if (data.equals(PlayerState.PUB_CHANGE)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                    if (dataModel.isPubShown())
                        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
                    else
                        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
                    swipeRefresh.setLayoutParams(params);
                    // Asks for a new layout pass so the margin change takes effect now.
                    swipeRefresh.requestLayout();
                }
            }
        });
    }
}
