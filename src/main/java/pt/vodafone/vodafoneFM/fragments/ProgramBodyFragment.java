/*
 * Shows one programme's episodes in a paged, pull-to-refresh list, under a header built from the
 * Options passed as the "Rubrica" argument. onCreateView builds the header and the list. It then
 * either starts LoadPodcastsTask for the first page or rebinds the episodes kept from an earlier
 * view. The task fetches a page off the UI thread, and handleResult, back on the UI thread,
 * creates, replaces or extends the shared podcasts list and its adapter; the loading flag keeps
 * the scroll listener and onRefresh from starting overlapping loads. The fragment observes
 * PlayerState to move the list clear of the banner, and release and onDetach cancel the task, stop
 * file playback and unregister observers.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.b.a.image.NetworkUtils;
import com.androidquery.AQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.PodcastAdapter;
import pt.vodafone.vodafoneFM.data.Episode;
import pt.vodafone.vodafoneFM.data.Options;
import pt.vodafone.vodafoneFM.network.RubricaFetcher;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

public class ProgramBodyFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    private View rootView;
    private MainActivity activity;
    /**
     * Read from the arguments only when still null, so a recreated view keeps the same programme.
     */
    private Options category;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until the first non-empty page arrives; it outlives the view, so a recreated view
     * rebinds it without fetching again.
     */
    private ArrayList<Episode> podcasts;
    private ListView podcastList;
    private PodcastAdapter adapter;
    private ProgressBar progressBar;
    private PlayerState appState;
    /**
     * Holds the most recently started task, which onRefresh checks and release and onDetach
     * cancel.
     */
    private AsyncTask loadTask;
    /**
     * True while a load task is in flight, and also once a load has returned an empty page; either
     * way it blocks further scroll loads, and only the first blocks a refresh. Only touched on the
     * UI thread.
     */
    private boolean loading = false;

    /**
     * Stops PlayerService only while the shared state reports PlayerPlayingFile; in any other
     * player state the service is left running.
     */
    private void stopPlayerService(){
        if (PlayerState.getInstance().getState() == com.b.a.player.PlayerState.PlayerPlayingFile) {
            Intent serviceIntent = new Intent(this.activity, PlayerService.class);
            activity.stopService(serviceIntent);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh also retries a failed first load; only a task still running blocks it.
        if (!loading || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // -1 is the refresh marker: the task fetches page 1 and sets refresh, so handleResult
            // clears the list before adding the new page.
            loadTask = new LoadPodcastsTask().execute(-1);
        }
    }

    /**
     * Each instance runs one fetch, since an AsyncTask executes only once. The Integer argument
     * picks the page. The result code is 1 for data, -1 when offline, -3 on a parse or I/O
     * failure, and -99 for an empty page.
     */
    private class LoadPodcastsTask extends AsyncTask<Integer, Void, Integer> {

        private ArrayList<Episode> results;
        /** Set for a refresh, whose first page replaces the episodes shown. */
        private boolean refresh;

        protected Integer loadPodcasts(Integer... params) {
            // Connectivity is checked before any fetch; -1 becomes a toast in handleResult and
            // leaves the list untouched.
            if (!NetworkUtils.isConnected(activity)) {
                return -1;
            }

            RubricaFetcher fetcher = new RubricaFetcher(this);
            // Written on the background thread and read in onPostExecute, which AsyncTask runs
            // after doInBackground with its writes visible.
            refresh = params[0] == -1;
            try {
                // -1 and 1 both fetch page 1; any other value, such as 11 from the scroll
                // listener, goes to loadRubricas unchanged.
                if (params[0] == -1)
                    results = fetcher.loadRubricas(category.getIndex(), 1);
                else if (params[0] == 1)
                    results = fetcher.loadRubricas(category.getIndex(), 1);
                else
                    results = fetcher.loadRubricas(category.getIndex(), params[0]);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // Parse and I/O failures share -3, which has no case in the switch below, so only
                // the common reset runs and the list stays as it was.
                return -3;
            } catch (IOException e) {
                e.printStackTrace();
                return -3;
            }

            // -99 marks that the last page has been reached
            if (results == null || results.size() == 0)
                return -99;

            return 1;
        }

        protected void handleResult(final Integer result) {
            // A task can finish after the fragment has left its activity; returning here keeps it
            // from touching views, but the loading flag keeps its in-flight value.
            if (!isAdded())
                return;

            // Runs for every result code before the switch, so the spinners always stop while the
            // fragment is added.
            loading = false;
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);

            switch(result) {
                case 1:
                    // The first page creates the adapter; a refresh replaces the list and later
                    // pages are appended to it, and the adapter is notified.
                    if (podcasts != null && results != null) {
                        if (refresh)
                            podcasts.clear();
                        podcasts.addAll(results);
                        adapter.notifyDataSetChanged();
                    } else if (results != null){
                        podcasts = results;
                        adapter = new PodcastAdapter(activity.getApplicationContext(), activity, category, podcasts);
                        podcastList.setAdapter(adapter);
                    }
                    break;
                case -1:
                    // Shows a short toast in the app's language while the host activity is still
                    // set.
                    if (activity != null) {
                        Toast.makeText(activity, 
                                "N\u00e3o foi poss\u00edvel estabelecer uma liga\u00e7\u00e3o de dados!",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case -99:
                    // Left true so scrolling starts no further load until a refresh or the view is
                    // recreated; a refresh still reloads the first page.
                    loading = true;

                    // If there is no adapter associated, then set one.
                    if (adapter == null) {
                        adapter = new PodcastAdapter(activity.getApplicationContext(), activity, category, podcasts);
                        podcastList.setAdapter(adapter);
                    }
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return loadPodcasts(params);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading = true;
            // onPreExecute runs on the UI thread before doInBackground starts, so loading is
            // already true when onScroll next fires, which prevents a second load of the same
            // page.
            if (!refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public String getTitle() {
        // getString needs the fragment attached, so a detached fragment gets a run of spaces
        // instead.
        return isAdded() ? getString(R.string.app_name_ucase) : 
            "           ";
    }

    @Override
    public void release() {
        if (loadTask != null) {
            // cancel(true) interrupts the background fetch, and a cancelled AsyncTask skips
            // onPostExecute, so handleResult never touches a released fragment.
            loadTask.cancel(true);
        }

        stopPlayerService();

        // Removing an observer that is not registered is harmless, so release and onDetach may
        // both run. The episodes' adapter goes with the fragment.
        appState.deleteObserver(this);
        appState.deleteObserver(adapter);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity; any other activity throws
        // ClassCastException here.
        this.activity = (MainActivity) activity;
        this.activity.updateTitle(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_programas_body, container, false);
        activity = (MainActivity) getActivity();
        appState = PlayerState.getInstance();
        // This runs on every view creation; java.util.Observable ignores an observer that is
        // already registered, so it is never added twice.
        appState.addObserver(this);

        if(category == null)
            this.category = (Options)getArguments().getSerializable("Rubrica");

        progressBar = (ProgressBar)rootView.findViewById(R.id.pb_firstLoad);
        podcastList = (ListView)rootView.findViewById(R.id.podcast_lv_podcast_list);

        //HEADER
        View headerv = inflater.inflate(R.layout.podcast_body_header, podcastList, false);
        // The header is not selectable, and ListView counts it in totalItemCount, so the scroll
        // listener's counts include one row that is not an episode.
        podcastList.addHeaderView(headerv, null, false);
        AQuery headerFinder = new AQuery(headerv);
        // Text is upper-cased first, then passed through Html.fromHtml, which decodes any entities
        // or tags in the field.
        headerFinder.id(R.id.podcast_body_tv_title).text(Html.fromHtml(category.getName().toUpperCase()));
        headerFinder.id(R.id.podcast_body_tv_when).text("- " + Html.fromHtml(category.getTitle().toUpperCase()) + " -");
        headerFinder.id(R.id.programa_list_item_tv_text).text(Html.fromHtml(category.getUrl()));

        // The cached noimage bitmap serves both as the fallback when a download fails and as the
        // image when the category has no value.
        Bitmap errorImage = headerFinder.getCachedImage(R.drawable.noimage);
        // A non-empty value is fetched through the resize URL, with noalbum shown while it loads;
        // otherwise the placeholder is set directly.
        if (!category.getValue().equals(""))
            headerFinder.id(R.id.podcast_body_iv_image)
            .image("http://www.radio.example/global_aspx/resize.aspx?h=225&w=400&img=" + category.getValue(), true, true, 0,
                    R.drawable.noalbum, errorImage, -1, Float.MAX_VALUE);
        else headerFinder.id(R.id.podcast_body_iv_image).image(errorImage, Float.MAX_VALUE);
        //HEADER

        AQuery vf = new AQuery(rootView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
        // When the banner is shown, the bottom margin equals its height with padding, so the list
        // ends above it; update() applies the same rule when the state changes.
        if (appState.isPubShown())
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 
                    getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
        else layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);

        refreshLayout.setLayoutParams(layoutParams);

        vf.id(R.id.podcast_lv_podcast_list).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                    int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is visible
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (totalItemCount > 3 && !loading)
                        loadTask = new LoadPodcastsTask().execute(totalItemCount);
                }
            }
        });

        if (podcasts == null) {
            refreshLayout.setRefreshing(true);
            // First page for a new fragment; the refresh spinner is shown at once rather than
            // waiting for onPreExecute.
            loadTask = new LoadPodcastsTask().execute(1);
        } else  {
            // A new ListView needs a new adapter over the kept list. Resetting loading here also
            // clears an end-of-list mark left by -99, so scrolling can request pages again.
            adapter = new PodcastAdapter(activity.getApplicationContext(), activity, category, podcasts);
            podcastList.setAdapter(adapter);
            loading = false;
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        if (rootView.findViewById(R.id.banner) instanceof WebView) {
            // JavaScript is enabled before the banner page loads, and only when the layout's
            // banner view is a WebView.
            vf.id(R.id.banner).getWebView().getSettings().setJavaScriptEnabled(true);
            vf.id(R.id.banner).getWebView().loadUrl("http://www.radio.example/pub/banner.asp");
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
        
        stopPlayerService();

        appState.deleteObserver(this);
        appState.deleteObserver(adapter);
    }

    @Override
    public void update(Observable observable, final Object arg) {
        // Observable may notify from any thread, so the margin change is posted to the UI thread,
        // where the views may be changed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 120 signals a change of the banner visibility
                if (arg.equals(PlayerState.PUB_CHANGE)) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                    if (appState.isPubShown())
                        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 
                                getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
                    else layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
                    refreshLayout.setLayoutParams(layoutParams);
                    refreshLayout.requestLayout();
                }
            }
        });
    }
}
