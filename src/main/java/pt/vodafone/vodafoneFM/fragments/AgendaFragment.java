/*
 * Shows the radio's event agenda in a pull-to-refresh list and offers to add a tapped event to the
 * device calendar. onCreateView wires up the list, the dialog and the swipe layout, then either
 * starts an AgendaLoadTask or rebinds events kept from an earlier view. The task fetches on a
 * background thread, and showResult flattens each day's details into the events list on the UI
 * thread. The loading flag and loadTask, shared by onRefresh, onPreExecute and showResult, keep a
 * swipe from starting a second load while one is running. The fragment also observes the
 * PlayerState singleton to move the list's bottom margin when the banner changes, and sends screen
 * views to analytics.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.AgendaAdapter;
import pt.vodafone.vodafoneFM.network.AgendaFetcher;
import pt.vodafone.vodafoneFM.data.Agenda;
import pt.vodafone.vodafoneFM.data.AgendaDetail;
import pt.vodafone.vodafoneFM.utils.PlayerState;

public class AgendaFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    private MainActivity activity;
    private View rootView;
    private ProgressBar progressBar;

    /**
     * Last started load; onRefresh reads its status, and release and onDetach cancel it.
     */
    private AsyncTask loadTask;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Flattened event rows across all fetched days; stays null until the first successful load and
     * outlives onCreateView, so a recreated view rebinds it without fetching.
     */
    private ArrayList<AgendaDetail> events;
    private AgendaAdapter adapter;
    private ListView agendaList;

    private PlayerState playerManager;

    /**
     * Set in onPreExecute and cleared in showResult; while it is true and the task is not
     * FINISHED, a swipe does nothing.
     */
    private boolean loading = false;

    /**
     * Row index of the last tapped event, read by the dialog's Yes handler; -1 after onAttach
     * means no row has been tapped.
     */
    private int selectedPosition;

    @Override
    public void onRefresh() {
        // A swipe reloads the agenda unless a load is running, also after a failed or empty load.
        if (!this.loading || this.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // -1 marks a refresh for fetchEvents; execute runs onPreExecute at once on this
            // thread, so loading is already true when the next swipe arrives.
            this.loadTask = new AgendaLoadTask().execute(new Integer[]{-1});
        }
    }

    /**
     * Trackers are created lazily, one per TrackerId, and reused for later hits.
     */
    private HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

    /**
     * MCR_TRACKER gets its own configuration; every other id, APP_TRACKER included, uses the
     * global configuration, yet each id still gets its own Tracker instance. Synchronized so two
     * callers cannot create two trackers for one id.
     */
    synchronized private Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            if (trackerId == TrackerId.MCR_TRACKER) {
                Tracker t = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(R.xml.mcr_tracker);
                trackers.put(trackerId, t);
            } else {
                Tracker t = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(R.xml.global_tracker);
                trackers.put(trackerId, t);
            }

        }
        return trackers.get(trackerId);
    }

    /**
     * Each screen name goes to two trackers and, when the GOOGLE_ANALYTICS_EXISTS preference is
     * true, also to an audience page view; for "Agenda-AddToCalendar" the gA parameter becomes
     * "AppAndroid/Agenda-AddToCalendar".
     */
    public void trackScreen(String s) {
        Tracker t = getTracker(TrackerId.APP_TRACKER);
        t.setScreenName(s);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // track same screen with the MCR tracker
        t = getTracker(TrackerId.MCR_TRACKER);
        t.setScreenName(s);
        t.send(new HitBuilders.ScreenViewBuilder().build());


        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("GOOGLE_ANALYTICS_EXISTS", false)) {
            AudienceEvent audienceEvent = new AudienceEvent(activity.getApplicationContext());
            audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            audienceEvent.addExtraParameter("gA", "AppAndroid/" + s);
            audienceEvent.sendEvent();
        }

    }

    @Override
    public String getTitle() {
        // getString needs an attached context, so a detached fragment returns an empty title.
        return isAdded() ? getString(R.string.app_name_ucase) : "";
    }


    @Override
    public void release() {
        // A cancelled AsyncTask never calls onPostExecute, so showResult does not run for it.
        if (loadTask != null)
            loadTask.cancel(true);
        playerManager.deleteObserver(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        this.activity.updateTitle(this);
        this.selectedPosition = -1;
    }


    private enum TrackerId {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, MCR_TRACKER
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_agenda, container, false);

        activity = (MainActivity) getActivity();
        playerManager = PlayerState.getInstance();
        playerManager.addObserver(this);

        AQuery views = new AQuery(rootView);

        // One listener serves both dialog buttons; only Yes acts, and No just lets the dialog
        // close.
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Calendar cal = Calendar.getInstance();
                        // selectedPosition was set by the row tap that opened this dialog, so it
                        // indexes the events list the adapter shows.
                        cal.setTime(events.get(selectedPosition).getDate());

                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra(CalendarContract.Events.TITLE, events.get(selectedPosition).getAgenda().getTitle());
                        // The location text joins the event's location and venue with a dash.
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, events.get(selectedPosition).getLocation() + " - " + events.get(selectedPosition).getVenue());
                        intent.putExtra(CalendarContract.Events.ALL_DAY, false);
                        // The all-day flag is sent under both the CalendarContract key and the
                        // literal allDay key.
                        intent.putExtra("allDay", false);
                        intent.putExtra("beginTime", cal.getTimeInMillis());
                        // The end time is one hour after the start: 60 * 60 * 1000 = 3,600,000 ms.
                        intent.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
                        startActivity(intent);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        // Each tap logs the add-to-calendar screen, stores the row index and asks for confirmation
        // before any calendar intent is sent.
        views.id(R.id.agenda_lv).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                trackScreen("Agenda-AddToCalendar");
                selectedPosition = position;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Deseja colocar este evento no seu calendário?").setPositiveButton("Sim", dialogClickListener)
                        .setNegativeButton("Não", dialogClickListener).show();
            }
        });


        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_firstLoad);
        agendaList = (ListView) rootView.findViewById(R.id.agenda_lv);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);


        // The bottom margin leaves room for the banner while it is shown; update repeats the same
        // computation when the banner changes.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();

        if (playerManager.isPubShown()) {
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
        } else {
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
        }

        swipeRefresh.setLayoutParams(params);

        // Load events
        if (events == null) {
            swipeRefresh.setRefreshing(true);
            // 1 marks the first load; the spinner starts before execute so progress shows at once.
            loadTask = new AgendaLoadTask().execute(new Integer[]{1});
        } else {
            // Events kept from a previous view are bound to a new adapter for the new ListView,
            // and every progress indicator is turned off, with no network fetch.
            adapter = new AgendaAdapter(this.activity.getApplicationContext(), this.activity, events);
            agendaList.setAdapter(adapter);
            loading = false;
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        // The banner is loaded only where the layout provides it as a WebView.
        if (rootView.findViewById(R.id.banner) instanceof WebView) {
            views.id(R.id.banner).getWebView().getSettings().setJavaScriptEnabled(true);
            views.id(R.id.banner).getWebView().loadUrl("http://www.radio.example/pub/banner.asp");
        }


        activity.refreshTitle(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops a running fetch and removes the player observer so neither touches the fragment
        // after it leaves its activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        playerManager.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, final Object o) {
        final Object value = o;
        // The change is posted to the UI thread because layout parameters must be changed there;
        // only PUB_CHANGE is acted on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 120: banner visibility changed
                if (value.equals(PlayerState.PUB_CHANGE)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
                    if (playerManager.isPubShown()) {
                        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, getResources().getDimensionPixelSize(R.dimen.banner_height_with_padding));
                    } else {
                        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);
                    }

                    swipeRefresh.setLayoutParams(params);
                    // requestLayout makes the new margins take effect on the existing view.
                    swipeRefresh.requestLayout();
                }
            }
        });

    }

    /**
     * Raw AsyncTask: the parameter is an Integer array and the result an Integer code, cast in
     * doInBackground and onPostExecute.
     */
    private class AgendaLoadTask extends AsyncTask {

        private ArrayList<Agenda> eventDays;

        /**
         * Fetches the agenda events
         *
         * @param args arguments for the fetch- index 0 is -1 for a refresh
         *             and 1 for the first load
         * @return 1 on success, -99 when there are no events, -1 without a
         *         data connection, -3 on error
         */
        protected Integer fetchEvents(Integer... args) {

            // Without a connection no fetch is tried and -1 is returned.
            if (!com.b.a.image.NetworkUtils.isConnected(activity)) {
                return -1;
            }

            AgendaFetcher fetcher = new AgendaFetcher(this);

            try {

                // Both values of args[0] lead to the same fetchAgendas call.
                if (args[0] == -1) {
                    this.eventDays = fetcher.fetchAgendas();
                } else {
                    this.eventDays = fetcher.fetchAgendas();
                }
                // A null list and an empty list both count as no events and give -99.
                if (this.eventDays != null && this.eventDays.size() != 0) {
                    return 1;
                }

                // No Events
                return -99;

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Error
            return -3;
        }

        /**
         * Shows result of fetch
         *
         * @param result Fetch result
         */
        protected void showResult(Integer result) {

            // Once the fragment has left its activity its views must not be touched, so the result
            // is dropped and loading stays true.
            if (!AgendaFragment.this.isAdded()) {
                return;
            }

            // The indicators stop for every result before the code-specific handling.
            loading = false;
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);


            switch (result) {

                case -99:
                    // After an empty result, loading stays true; onRefresh still starts a load
                    // once this task has finished.
                    loading = true;
                    break;
                case -1:

                    if (AgendaFragment.this.activity != null) {
                        Toast.makeText(AgendaFragment.this.activity,
                                "Não foi possível estabelecer uma ligação de dados!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:

                    // First load: events is still null, so the fetched days are flattened, in
                    // fetched order, into a new list and a new adapter. For example, days with 3
                    // and 2 details give 5 rows.
                    if (events == null || eventDays == null) {
                        if (eventDays != null) {
                            // The capacity is the day count, not the detail count; the ArrayList
                            // grows as rows are added.
                            ArrayList<AgendaDetail> newEvents = new ArrayList<AgendaDetail>(eventDays.size());
                            for (int j = 0; j < eventDays.size(); j++) {
                                Agenda day = eventDays.get(j);
                                for (int i = 0; i < day.getDetails().size(); i++) {
                                    newEvents.add(day.getDetails().get(i));
                                }
                            }
                            events = newEvents;
                            adapter = new AgendaAdapter(AgendaFragment.this.activity.getApplicationContext(), AgendaFragment.this.activity, events);
                            agendaList.setAdapter(adapter);
                        }

                    } else {
                        // On a refresh the fetched details replace the existing list. 5 rows and 5
                        // fetched give 5.
                        ArrayList<AgendaDetail> newEvents = new ArrayList<AgendaDetail>(eventDays.size());
                        for (int j = 0; j < eventDays.size(); j++) {
                            Agenda day = eventDays.get(j);
                            for (int i = 0; i < day.getDetails().size(); i++) {
                                newEvents.add(day.getDetails().get(i));
                            }
                        }
                        // The same list object given to the adapter is cleared and refilled, so
                        // notifyDataSetChanged redraws it without a new adapter.
                        events.clear();
                        events.addAll(newEvents);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchEvents((Integer[]) params);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object pResult) {
            showResult((Integer) pResult);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute, so loading is set before onRefresh can run
            // again.
            loading = true;
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }
}
