package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.b.a.image.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.LastSongsAdapter;
import pt.vodafone.vodafoneFM.network.SongFetcher;
import pt.vodafone.vodafoneFM.data.LastPlayedSong;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * Shows the songs played on a day counted back from today. The list grows page by page on scroll,
 * and the fragment observes PlayerState to reload when notified. Every load goes through
 * LoadRewindTask with one mode number: 0, -1 and -2 page day 0, 1 and later days, while 1 and 2
 * reload the newest page.
 */
public class RewindFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    private MainActivity activity;
    private ListView listView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ArrayList<LastPlayedSong> items;
    private int day; // Days back from today
    /**
     * True while a task runs. It is also left true after a -99 result, which stops both scroll and
     * refresh from starting any further load.
     */
    private boolean loading;
    private AsyncTask loadTask;
    private LastSongsAdapter adapter;
    private PlayerState player;
    /**
     * Starts at construction time, so a day-0 load within a minute of creation takes the paging
     * branch.
     */
    private Date lastLoaded = new Date(); // Last load time

    /**
     * Releases the fragment resources
     */
    public void release() {

        // Cancelling makes onCancelled clear the flag and spinner instead of running showResult.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (player != null) {
            player.deleteObserver(this);
            player.deleteObserver(adapter);
        }
        // Only stops the service when a file, not the stream, is playing.
        stopPlayerService();
    }

    /**
     * Check if the list is stale. If it is - reload
     */
    private void loadIfStale() {
        // Mode 1 fetches the newest page for day 0 once the list is a minute old. The result code 0
        // then puts the songs played since the first one shown on top of the list.
        if (!loading && day == 0 && System.currentTimeMillis() - lastLoaded.getTime() > 60000) {
            loadTask = new LoadRewindTask().execute(new Integer[]{1});
        }
        else if (!loading && lastLoaded != null) {
            Calendar old = Calendar.getInstance();
            old.setTime(lastLoaded);
            int oldDay = old.get(Calendar.DAY_OF_MONTH);

            // Refresh if this is a new day
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            int currentDay = now.get(Calendar.DAY_OF_MONTH);

            if (oldDay != currentDay) {
                loadTask = new LoadRewindTask().execute(new Integer[]{2});
            }
        }
    }

    private void stopPlayerService() {
        if (PlayerState.getInstance().getState() == com.b.a.player.PlayerState.PlayerPlayingFile) {
            Intent intent = new Intent(this.activity, PlayerService.class);
            this.activity.stopService(intent);
        }
    }

    @Override
    public void update(Observable observable, Object object) {

        // Object must not be null. Notification 70 checks for staleness, and 40 is ignored here.
        if (object.equals(70)) {
            loadIfStale();
        }
        else if (object.equals(PlayerState.PLAYER_PROGRESS_CHANGED)) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rewind_item, container, false);
        player = PlayerState.getInstance();
        player.addObserver(this);

        listView = (ListView) rootView.findViewById(R.id.lv_rewind_item);
        listView.setSelected(true);
        // A fragment shown again keeps its songs: the new list takes its adapter, which follows the
        // player again.
        if (adapter != null) {
            listView.setAdapter(adapter);
            player.addObserver(adapter);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_firstLoad);

        refreshLayout  = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Arguments must be set. A missing DAY key reads as 0. Days 0 and 1 map to modes 0 and -1,
        // and every other value maps to -2.
        day = getArguments().getInt("DAY");


        AQuery viewFinder = new AQuery(rootView);

        if (day == 0) {
            loadTask = new LoadRewindTask().execute(new Integer[]{0});
        }
        else if (day == 1) {
            loadTask = new LoadRewindTask().execute(new Integer[]{-1});
        }
        else {
            loadTask = new LoadRewindTask().execute(new Integer[]{-2});
        }


        viewFinder.id(R.id.lv_rewind_item).scrolled(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires once the last row is visible, and also on an empty list, where 0 + 0 == 0.
                if ((firstVisibleItem + visibleItemCount == totalItemCount)) {

                    if (!loading) {

                        // Set before execute so that repeated onScroll calls cannot queue a second
                        // task.
                        loading = true;

                        if (day == 0) {
                            loadTask = new LoadRewindTask().execute(new Integer[]{0});
                        }
                        else if (day == 1) {
                            loadTask = new LoadRewindTask().execute(new Integer[]{-1});
                        }
                        else {
                            loadTask = new LoadRewindTask().execute(new Integer[]{-2});
                        }
                    }
                }
            }
        });


        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Harmless if release already removed them.
        if (player != null) {
            player.deleteObserver(this);
            player.deleteObserver(adapter);
        }
    }

    @Override
    public void onRefresh() {

        if (!loading) {
            loading = true;

            if (day == 0) {
                if (items != null) items.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                loadTask = new LoadRewindTask().execute(new Integer[]{0});
            }
            else if (day == 1) {
                // Paging modes fetch items.size() + 1. Clearing first drops that back to 1 so the
                // day is reloaded from the start; after a failed first load there is none to clear.
                if (items != null) items.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                loadTask = new LoadRewindTask().execute(new Integer[]{-1});
            }
            else {
                if (items != null) items.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                loadTask = new LoadRewindTask().execute(new Integer[]{-2});
            }

        }
    }

    /**
     * Takes one Integer mode and returns a result code. 1 appends, 0 puts the newest songs on top
     * of day 0's list or replaces the list, -99 means no items, -1 means no connection, and -3
     * means a parse or I/O failure.
     */
    private class LoadRewindTask extends AsyncTask {

        private ArrayList<LastPlayedSong> results;

        // execute
        @Override
        protected Integer doInBackground(Object... params) {
            Integer method = loadRewindItems((Integer[]) params);

            return (method);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            loading = true;

            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            loading = false;
            refreshLayout.setRefreshing(false);
        }

        // postExecute
        @Override
        protected void onPostExecute(Object object) {
            Integer result = (Integer) object;
            showResult(result);
        }

        private void showResult(Integer result) {


            // The task can finish after the fragment is detached, so views are only touched while
            // it is added.
            if (isAdded()) {
                loading = false;
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(ProgressBar.GONE);

                switch (result) {

                    // The first page creates the list and adapter, and later pages append to them.
                    case 1:
                        lastLoaded = new Date();

                        if (results != null && items != null) {
                            items.addAll(results);
                            adapter.notifyDataSetChanged();
                        }
                        else if (results != null) {
                            items = results;
                            adapter = new LastSongsAdapter(activity.getApplicationContext(), activity, items);
                            listView.setAdapter(adapter);
                        }
                        break;

                    case -99: // No more items: keep the loading flag set to stop further loads
                        loading = true;
                        break;

                    // Day 0 takes on top the songs played since its first one; another day, or a
                    // first song no longer in the newest page, is replaced. This needs an existing
                    // list. If nothing has been loaded yet, these results are not shown.
                    case 0:
                        lastLoaded = new Date();

                        if (results != null && items != null) {
                            int played = results.size();
                            for (int i = 0; day == 0 && !items.isEmpty() && i < results.size(); i++) {
                                if (results.get(i).getTitle().equals(items.get(0).getTitle())
                                        && results.get(i).getTimePlayed().equals(items.get(0).getTimePlayed())) {
                                    played = i;
                                    break;
                                }
                            }
                            if (played == results.size()) {
                                items.clear();
                            }
                            items.addAll(0, results.subList(0, played));
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case -1:
                        if (activity != null) {
                            Toast.makeText(activity, "Não foi possível estabelecer uma ligação de dados!", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        private Integer loadRewindItems(Integer... day) {


            Integer result = 0;
            ArrayList<LastPlayedSong> newResults = null;
            int type = 0;
            int max = 1;

            if (!NetworkUtils.isConnected(activity)) {
                result = -1;
            }
            else {

                // Modes 2 and 1 reload the newest page, of this fragment's day and of day 0.
                if (day[0] == 2) {
                    type = -RewindFragment.this.day;
                    max = -1;
                }
                else if (day[0] == 1) {
                    max = -1;

                }
                else if (day[0] == 0) {

                    // Within a minute of the last load this means "next page", and after that it
                    // means "refresh newest". For example, with 20 items loaded ten seconds ago,
                    // max is 21.
                    if (lastLoaded != null) {
                        Calendar lastRequestTime = Calendar.getInstance();
                        lastRequestTime.setTime(lastLoaded);
                        lastRequestTime.add(Calendar.MINUTE, 1); // add one minute

                        Date now = new Date();

                        // Within a minute of the last load, or with no list yet, fetch a page
                        if (lastRequestTime.getTime().after(now) || items == null) {

                            if (items != null)
                                max = items.size() + 1;
                            else {
                                max = 1;
                            }

                        }
                        else {
                            // this is fetching recent items every minute for the current day
                            max = -1;
                        }
                    }
                    else {
                        max = 1;
                    }

                    type = 0;

                }
                else if (day[0] == -1) {

                    if (items != null)
                        max = items.size() + 1;
                    else {
                        max = 1;
                    }

                    type = -1;
                }
                else if (day[0] == -2) { //-2

                    if (items != null)
                        max = items.size() + 1;
                    else {
                        max = 1;
                    }

                    type = -2;
                }

                SongFetcher sf = new SongFetcher(this);

                try {

                    // A max of -1 always fetches the first page and yields result 0 (newest on
                    // top) instead of 1 (append).
                    if (max == -1) { // Just reloading first (most recent) page
                        newResults = sf.fetchLastPlayed(type, 1);
                    }
                    else {

                        newResults = sf.fetchLastPlayed(type, max);
                    }

                    // A null or empty answer gives -99, which blocks further loads until the
                    // fragment is recreated.
                    if (newResults != null && newResults.size() != 0) {

                        results = newResults;

                        if (max == -1) {
                            result = 0;
                        }
                        else {
                            result = 1;
                        }
                    }
                    else {
                        result = -99;
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    // Handled by the default case: the spinner is cleared and loading is reset,
                    // with no message shown.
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
