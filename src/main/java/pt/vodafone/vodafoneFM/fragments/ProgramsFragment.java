/*
 * Shows the programme categories in a pull-to-refresh grid and opens ProgramBodyFragment for the
 * one tapped. LoadProgramsTask fetches categories in the background. handleResult, on the UI
 * thread, creates, replaces or extends the programs list and its adapter. The loading flag stops a
 * refresh from starting while a task is still running. With no scroll listener, only a refresh
 * starts a load after the first. PlayerState notifications move the grid clear of the banner.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.b.a.image.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.ProgramAdapter;
import pt.vodafone.vodafoneFM.data.Options;
import pt.vodafone.vodafoneFM.network.RubricaCategoryFetcher;
import pt.vodafone.vodafoneFM.utils.PlayerState;

public class ProgramsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    private View rootView;
    private MainActivity activity;
    private GridView programGrid;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until the first non-empty result; it outlives the view, so onCreateView rebinds it
     * instead of fetching again.
     */
    private ArrayList<Options> programs;
    /**
     * The latest task; onRefresh checks its status, and release and onDetach cancel it.
     */
    private AsyncTask loadTask;
    private ProgramAdapter adapter;
    private ProgressBar progressBar;
    private PlayerState appState;
    /**
     * True while a task runs and after an empty result, which blocks no refresh. Only touched on
     * the UI thread.
     */
    private boolean loading = false;

    /**
     * One fetch per instance. Its result codes match those of LoadPodcastsTask: 1 for data, -1
     * when offline, -3 on a parse or I/O failure, and -99 when nothing was returned.
     */
    private class LoadProgramsTask extends AsyncTask<Integer, Void, Integer> {

        private ArrayList<Options> results;
        /** Set for a refresh, whose first page replaces the programmes shown. */
        private boolean refresh;

        protected Integer loadPrograms(Integer... params) {
            if (!NetworkUtils.isConnected(activity)) {
                return -1;
            }

            RubricaCategoryFetcher fetcher = new RubricaCategoryFetcher(this);
            // Recorded in doInBackground and read in onPostExecute, whose ordering AsyncTask
            // guarantees, so handleResult sees the value.
            refresh = params[0] == -1;
            try {
                // -1 (refresh) and 1 (first load) both request page 1; nothing else in this class
                // passes another value.
                if (params[0] == -1)
                    results = fetcher.loadRubricaCategories(1);
                else if (params[0] == 1)
                    results = fetcher.loadRubricaCategories(1);
                else
                    results = fetcher.loadRubricaCategories(params[0]);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // -3 has no case in handleResult, so a failed fetch only stops the spinners and
                // keeps whatever grid is shown.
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
            // Skips every view update when the task completes after the fragment has been
            // detached.
            if (!isAdded())
                return;

            loading = false;
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);

            switch(result) {
                case 1:
                    // The first result creates the adapter; a refresh replaces the list and later
                    // ones are appended, and the adapter is notified.
                    if (programs != null && results != null) {
                        // A refresh empties the existing list in place, so the adapter already
                        // bound to it sees the new items after notifyDataSetChanged.
                        if (refresh)
                            programs.clear();
                        programs.addAll(results);
                        adapter.notifyDataSetChanged();
                    } else if (results != null){
                        programs = results;
                        // An empty first result sets no adapter here, so the grid stays blank
                        // until a refresh returns data.
                        adapter = new ProgramAdapter(activity.getApplicationContext(), activity, programs);
                        programGrid.setAdapter(adapter);
                    }
                    break;
                case -1:
                    if (activity != null) {
                        Toast.makeText(activity, 
                                "N\u00e3o foi poss\u00edvel estabelecer uma liga\u00e7\u00e3o de dados!",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case -99:
                    // Marks the end of the list; a refresh still reloads the first page.
                    loading = true;
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return loadPrograms(params);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set on the UI thread before the fetch starts, so onRefresh sees a task in flight
            // until handleResult clears it.
            loading = true;
            if (!refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh also retries a failed first load; only a task still running blocks it.
        if (!loading || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // -1 makes the task replace the shown programmes with page 1 instead of appending to
            // them.
            loadTask = new LoadProgramsTask().execute(-1);
        }
    }

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so an empty title is returned otherwise.
        return isAdded() ? getString(R.string.app_name_ucase) : "";
    }

    @Override
    public void release() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Unlike ProgramBodyFragment, releasing this fragment leaves the player service alone.
        appState.deleteObserver(this);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast requires a MainActivity host; title updates go through that activity.
        this.activity = (MainActivity) activity;
        this.activity.updateTitle(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_programas, container, false);
        activity = (MainActivity) getActivity();
        appState = PlayerState.getInstance();
        appState.addObserver(this);

        progressBar = (ProgressBar)rootView.findViewById(R.id.pb_firstLoad);
        programGrid = (GridView)rootView.findViewById(R.id.gv_programas);
        programGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProgramBodyFragment f = new ProgramBodyFragment();
                // The grid has no header views, so the click position indexes programs directly.
                Options object = programs.get(position);

                Bundle bundle = new Bundle();
                // The key must stay "Rubrica", the one ProgramBodyFragment reads in onCreateView.
                bundle.putSerializable("Rubrica", object);
                activity.showDetailFragment(f, bundle);
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
        // The bottom margin reserves the banner's height while it is shown; update() repeats this
        // rule on a banner change.
        if (appState.isPubShown())
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 
                    getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
        else layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);

        refreshLayout.setLayoutParams(layoutParams);

        // A fresh fragment loads page 1 with the spinner shown at once. A recreated view instead
        // gets a new adapter over the kept list, with loading cleared.
        if (programs == null) {
            refreshLayout.setRefreshing(true);
            loadTask = new LoadProgramsTask().execute(1);
        } else  {
            adapter = new ProgramAdapter(activity.getApplicationContext(), activity, programs);
            programGrid.setAdapter(adapter);
            loading = false;
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        // The title is refreshed on each view creation, once the view is built.
        activity.refreshTitle(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (loadTask != null) {
            // cancel(true) interrupts a running fetch, and a cancelled task never reaches
            // onPostExecute, so handleResult does not run afterwards.
            loadTask.cancel(true);
        }

        appState.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, final Object arg) {
        // Notifications may come from another thread, so the layout change is posted to the UI
        // thread before touching refreshLayout.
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
