/*
 * Loads a playlist in the background for the phone hash taken from the activity's access token,
 * shows it in a grid, and follows the shared PlayerState to update that grid and a bottom margin.
 * Each load runs through LoadPlaylistTask: onPreExecute sets loading and the spinner,
 * doInBackground returns a result code from loadPlaylistItems, and showResult applies it on the UI
 * thread. The songs list and its adapter are made together on the first successful load and reused
 * when the view is made again. The player's notifications drive update, which forwards progress,
 * clears the playing item and resizes the refresh layout.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.image.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.PlaylistAdapter;
import pt.vodafone.vodafoneFM.network.PlaylistFetcher;
import pt.vodafone.vodafoneFM.data.MediaItem;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

public class PlaylistFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    private View rootView;
    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * Only ever reset to -1, by reload.
     */
    private int selectedIndex;
    /**
     * The latest task started; release and onDetach cancel it.
     */
    private AsyncTask loadTask;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until the first result of 1; after that the same list object is refilled in place.
     */
    private ArrayList<MediaItem> songs;
    /**
     * Created together with songs, so a non-null songs implies a non-null adapter.
     */
    private PlaylistAdapter adapter;
    private MainActivity activity ;
    private RelativeLayout menuLayer;
    private TextView songNameView;
    private TextView artistNameView;
    /**
     * True while a task runs, and left true after a -99 result; onRefresh checks it.
     */
    private boolean loading = false;
    private PlayerState player;

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so an empty title is returned otherwise.
        if(isAdded()) {
            return getString(R.string.app_name_ucase);
        }

        return "";
    }

    @Override
    public void release() {

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Stop the play on selected one
        stopPlayerService();
        // Both this fragment and the adapter are taken off the shared player's observers.
        player.deleteObserver(this);
        player.deleteObserver(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        activity = (MainActivity) getActivity();

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_firstLoad);
        menuLayer = (RelativeLayout)rootView.findViewById(R.id.playlist_rl_menu_layer);
        gridView = (GridView) rootView.findViewById(R.id.playlist_gv);
        songNameView = (TextView)rootView.findViewById(R.id.playlist_tv_song_name);
        artistNameView = (TextView)rootView.findViewById(R.id.playlist_tv_artist_name);
        player = PlayerState.getInstance();
        // The player singleton outlives this view, so release and onDetach must remove this
        // observer again.
        player.addObserver(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams)refreshLayout.getLayoutParams();

        // The bottom margin makes room for the banner only while player.isPubShown() is true; the
        // PUB_CHANGE branch of update repeats this when that changes.
        if(player.isPubShown()) {
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
        } else {
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
        }

        refreshLayout.setLayoutParams(layoutParams);

        // Without an access token the task is given an empty phone hash.
        final String phoneHash = (activity.accessToken != null )?activity.accessToken.getPhoneHash():"";

        // A first creation fetches; a view made again reuses the loaded songs with a new adapter
        // and hides the spinners at once.
        if (songs == null) {
            refreshLayout.setRefreshing(true);
            loadTask = new LoadPlaylistTask().execute(new String[]{phoneHash});
        } else {
            adapter = new PlaylistAdapter(activity.getApplicationContext(), activity, songs);
            gridView.setAdapter(adapter);
            loading = false;

            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(ProgressBar.GONE);
        }

        // Also run here so that a file left playing stops when the playlist is shown.
        stopPlayerService();

        activity.refreshTitle(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Set before onCreateView runs, which casts getActivity() into the same field again.
        this.activity = (MainActivity) activity;
        this.activity.updateTitle(this);
    }

    @Override
    public void onDetach() {

        // Stop the one playing
        super.onDetach();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        stopPlayerService();
        player.deleteObserver(this);
        player.deleteObserver(adapter);
    }


    private void stopPlayerService() {
        // Only a playing file stops the service; streaming states keep it running.
        if (PlayerState.getInstance().getState() == com.b.a.player.PlayerState.PlayerPlayingFile) {
            Intent intent = new Intent(this.activity, PlayerService.class);
            this.activity.stopService(intent);
        }
    }

    @Override
    public void update(Observable observable, Object object) {

        if (object.equals(PlayerState.PLAYER_PROGRESS_CHANGED)) {

            int pos = player.getPosition();

            if (pos >= 30000) {
            }

             // Progress is forwarded only once the adapter exists.
             if (adapter != null) {
                adapter.updateProgress(pos);
            }
        }
        else if (object.equals(PlayerState.PLAYER_STREAMING_BUFFERING) && adapter != null) {
            // This branch and the 110 branches below are skipped as well until the adapter
            // exists.
            adapter.clearPlayingItem();
        }
        else if (object.equals(PlayerState.SONG_CHANGED) && adapter != null && player.getState() == com.b.a.player.PlayerState.PlayerPlayingFile) {
            // SONG_CHANGED clears the playing item only in the file, stream and starting-stream
            // states; in any other state it is left as is.
            adapter.clearPlayingItem();
        }
        else if (object.equals(PlayerState.SONG_CHANGED) && adapter != null && player.getState() == com.b.a.player.PlayerState.PlayerPlayingStream) {
            adapter.clearPlayingItem();

        } else if (object.equals(PlayerState.SONG_CHANGED) && adapter != null && player.getState() == com.b.a.player.PlayerState.PlayerStartingStream) {
            adapter.clearPlayingItem();
        } else if (object.equals(PlayerState.PUB_CHANGE)) {
            // Layout params are changed through runOnUiThread, which runs the block at once when
            // already on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();

                    if(player.isPubShown()) {
                        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
                    } else {
                        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
                    }

                    refreshLayout.setLayoutParams(layoutParams);
                    // requestLayout makes the new margins take effect.
                    refreshLayout.requestLayout();
                }
            });
        }
    }

    /**
     * Requires adapter. A result of 1 replaces the items of the current list with the fetched ones.
     */
    public void reload() {

        selectedIndex = -1;
        // Throws if no list has been loaded yet, since adapter is then null.
        adapter.playingPosition = -1;
        final String phoneHash = (activity.accessToken != null) ? activity.accessToken.getPhoneHash() : "";

        // Turned on before execute, so onPreExecute sees it already refreshing and leaves it.
        refreshLayout.setRefreshing(true);
        loadTask = new LoadPlaylistTask().execute(new String[]{phoneHash});
    }

    @Override
    public void onRefresh() {

        // Ignored until a first load has produced songs and while a task runs; a -99 result leaves
        // loading set, but its task has finished. The gesture's spinner is cleared here; a task
        // started below shows it again.
        refreshLayout.setRefreshing(false);
        if (songs != null) {

            // When loading is false, loadTask is not read, so the check never touches a null task.
            if (!loading || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                final String phoneHash = (activity.accessToken != null) ? activity.accessToken.getPhoneHash() : "";
                loadTask = new LoadPlaylistTask().execute(new String[]{phoneHash});
            }
        }
    }

    private class LoadPlaylistTask extends AsyncTask {

        /**
         * Written on the background thread only for a result of 1 and read afterwards in
         * showResult.
         */
        private ArrayList<MediaItem> results;

        // execute
        @Override
        protected Integer doInBackground(Object... params) {
            // The cast holds because execute was passed a String[], which Java uses as the varargs
            // array itself.
            Integer method = loadPlaylistItems((String[]) params);
            return (method);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so onRefresh sees the flag at
            // once.
            loading = true;

            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
        }

        // postExecute
        @Override
        protected void onPostExecute(Object object) {
            Integer result = (Integer) object;
            showResult(result);
        }

        private void showResult(Integer result) {

            // If the fragment is no longer added, the result is dropped and loading stays true.
            if (isAdded()) {
                loading = false;
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(ProgressBar.GONE);

                switch (result) {

                    // Replaces the items when songs exists, otherwise creates the list and a new
                    // adapter.
                    case 1:
                        if (songs != null && results != null) {
                            // Refilling the same list keeps the adapter bound to it, so
                            // notifyDataSetChanged is enough.
                            songs.clear();
                            songs.addAll(results);
                            adapter.notifyDataSetChanged();
                        }
                        else if (results != null) {

                            songs = results;
                            adapter = new PlaylistAdapter(activity.getApplicationContext(), activity, songs);
                            // The grid gets its first adapter only here or in onCreateView.
                            gridView.setAdapter(adapter);
                        }
                        break;

                    case -99: // No items: the loading flag stays set, and only a refresh loads again

                        // Set again after being cleared above; onRefresh still proceeds because
                        // the task's status is FINISHED.
                        loading = true;
                        break;

                    case -1:
                        if (activity != null) {
                            Toast.makeText(activity, "Não foi possível estabelecer uma ligação de dados!", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // A -3 parse or I/O failure ends here: the spinners are cleared and the list
                    // is left unchanged.
                    default:
                        break;
                }
            }
        }

        private Integer loadPlaylistItems(String... parameters) {

            Integer result = 0;
            ArrayList<MediaItem> newResults = null;
            // The single parameter is the phone hash given to execute.
            String phoneHash = parameters[0];

            // With no connection, -1 is returned without fetching.
            if (!NetworkUtils.isConnected(activity)) {
                result = -1;

            }
            else {
                PlaylistFetcher pf = new PlaylistFetcher(this);

                try {
                    newResults = pf.loadPlaylist(phoneHash);

                    // A null or empty playlist gives -99, so an empty response never replaces the
                    // shown songs.
                    if (newResults != null && newResults.size() != 0) {

                        results = newResults;
                        result = 1;
                    }
                    else {
                        // We didn't get any new items
                        result = -99;
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    // Both failure types give the same -3 code.
                    result = -3;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = -3;
                }
            }

            return result;
        }
    }
}
