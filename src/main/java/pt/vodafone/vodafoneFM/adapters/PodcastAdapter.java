/*
 * Lists a program's episodes, showing each one's day, upper-cased month and HTML title, and lets a
 * tap on a row play, pause or resume that episode by sending intents to PlayerService. The adapter
 * subscribes to the PlayerState singleton, and update() uses its notifications to drive the
 * progress bar of the remembered row or to return everything to idle. playingPosition,
 * selectedPosition, playing, paused and currentRowView are shared between the click handlers built
 * in getView() and update(), so both must keep them consistent. Each play, pause and resume also
 * sends a screen hit through trackScreen().
 */
package pt.vodafone.vodafoneFM.adapters;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.androidquery.AQuery;
import com.b.a.image.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.data.Episode;
import pt.vodafone.vodafoneFM.data.Options;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * Custom Android List Adapter.
 */
public class PodcastAdapter extends BaseAdapter implements Observer {

    /**
     * Keys for the lazily created trackers; getTracker() gives MCR_TRACKER its own configuration
     * and builds every other kind from the global tracker XML.
     */
    private enum TrackerKind {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
        MCR_TRACKER
    }

    private final Context context;  // Whom I work for!
    private final MainActivity activity;
    private final Options program;
    private final List<Episode> episodes;
    private final PlayerState player;

    /**
     * Row index of the episode this adapter started, or -100 when none; getView() shows the
     * progress bar and cover blur only on that row.
     */
    private int playingPosition;
    /**
     * Row last tapped to start playback, or -100; a later tap on the same row toggles pause or
     * resume instead of restarting the episode.
     */
    private int selectedPosition;
    /**
     * playing and paused are set by the play, pause and resume helpers and reset by update(); the
     * click handler reads playing to choose between pause and resume.
     */
    private boolean playing;
    private boolean paused;

    /**
     * View that update() edits directly for progress and reset; set in getView() for the playing
     * row and again in the click handler after a successful start.
     */
    private View currentRowView;

    private HashMap<TrackerKind, Tracker> trackers = new HashMap<TrackerKind, Tracker>();

    public PodcastAdapter(Context context, MainActivity activity, Options program, List<Episode> episodes) {
        this.context = context;
        this.activity = activity;
        this.program = program;
        this.episodes = episodes;

        player = PlayerState.getInstance();
        player.addObserver(this);

        // -100 means no row for both positions; real indexes are 0 or more, so the sentinel never
        // equals a position passed to getView().
        playingPosition = -100;
        selectedPosition = -100;
        playing = false;
        paused = false;
    }

    /**
     * Creates a tracker on first request and caches it per kind; synchronized so two callers
     * cannot both create and store one for the same kind. MCR_TRACKER uses R.xml.mcr_tracker, all
     * other kinds R.xml.global_tracker.
     */
    private synchronized Tracker getTracker(TrackerKind trackerId) {

        if (!trackers.containsKey(trackerId)) {
            if (trackerId == TrackerKind.MCR_TRACKER) {
                Tracker t = GoogleAnalytics.getInstance(context).newTracker(R.xml.mcr_tracker);
                trackers.put(trackerId, t);
            } else {
                Tracker t = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
                trackers.put(trackerId, t);
            }
        }
        return trackers.get(trackerId);
    }

    private void pausePlayback() {
        trackScreen("Programa - " + program.getName() + " - Pause");

        // Only the PAUSE_STREAM flag is sent; the flags below are changed at once, without waiting
        // for the service to report back.
        Intent svc = new Intent(activity, PlayerService.class);
        svc.putExtra("PAUSE_STREAM", true);
        activity.startService(svc);

        playing = false;
        paused = true;
    }

    private boolean playEpisode(Episode e) {
        trackScreen("Programa - " + program.getName() + " - Play");

        // Before a new start, the previously active row is put back to its idle look (no progress
        // bar, no blur, play icon) so only one row appears active.
        if ((playing || paused) && currentRowView != null) {
            AQuery finder = new AQuery(currentRowView);
            finder.id(R.id.list_item_podcast_pb_audio_length).gone();
            finder.id(R.id.list_item_podcast_v_cover_blur).gone();
            finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);
        }

        // With no connection only a toast is shown, the playing and paused flags are left as they
        // were, and false tells the caller that nothing started.
        if (!NetworkUtils.isConnected(activity)) {
            Toast.makeText(activity, "N\u00e3o foi poss\u00edvel estabelecer uma liga\u00e7\u00e3o de dados!", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            Intent svc = new Intent(activity, PlayerService.class);
            // The path segment depends on the link: Wi-Fi picks LCAAC, any other connection HEAAC,
            // and the episode's audio URL is appended to that base.
            if (NetworkUtils.isWifiConnected(activity)) {
                svc.putExtra("MP3_FILE", String.format("http://203.0.113.10/vod/media/audios/%s/station/", "LCAAC") + e.getAudioUrl());
            } else {
                svc.putExtra("MP3_FILE", String.format("http://203.0.113.10/vod/media/audios/%s/station/", "HEAAC") + e.getAudioUrl());
            }
            svc.putExtra("MP3_FILE_TITLE", e.getTitle());
            activity.startService(svc);

            playing = true;
            paused = false;
        }
        return true;
    }

    private void resumePlayback() {
        trackScreen("Programa - " + program.getName() + " - Play");

        // Unlike playEpisode(), no file is sent here, only the UNPAUSE_STREAM flag.
        Intent svc = new Intent(activity, PlayerService.class);
        svc.putExtra("UNPAUSE_STREAM", true);
        activity.startService(svc);

        playing = true;
        paused = false;
    }

    /**
     * Sends the same screen view hit to the app and MCR trackers, and when the
     * GOOGLE_ANALYTICS_EXISTS preference is true also a full page view audience event with gA set
     * to "AppAndroid/" plus the screen name; a missing preference reads as false, so no audience
     * event is sent.
     */
    public void trackScreen(String screenName) {

        // App tracker
        Tracker aTracker = getTracker(TrackerKind.APP_TRACKER);
        aTracker.setScreenName(screenName);
        aTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Tracker mcrTracker = getTracker(TrackerKind.MCR_TRACKER);
        mcrTracker.setScreenName(screenName);
        mcrTracker.send(new HitBuilders.ScreenViewBuilder().build());

        boolean firstTimeUser = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("GOOGLE_ANALYTICS_EXISTS", false);
        if (firstTimeUser) {
            // Gemius tracker
            AudienceEvent event = new AudienceEvent(context);
            event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            event.addExtraParameter("gA", "AppAndroid/" + screenName);
            event.sendEvent();
        }
    }

    @Override
    public int getCount() {
        // A null episode list is reported as zero rows.
        return episodes != null ? episodes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return episodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids follow positions rather than episodes.
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        // A recycled row is reused when the ListView passes one, so every field below must be
        // rewritten on each call.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_item_podcast_body, parent, false);
        }

        final AQuery finder = new AQuery(v);

        // Set day
        Calendar cal = Calendar.getInstance();
        cal.setTime(episodes.get(position).getDate());
        // Both formats use the Portuguese locale; "dd" turns the 7th into "07", and "MMM" gives
        // the abbreviated month name, which is then upper-cased.
        Locale pt = new Locale("pt", "PT");
        SimpleDateFormat sdf = new SimpleDateFormat("dd", pt);
        String day = sdf.format(cal.getTime());
        finder.id(R.id.list_item_podcast_day).text(day);
        // Set month
        sdf = new SimpleDateFormat("MMM", pt);
        String month = sdf.format(cal.getTime());
        finder.id(R.id.list_item_podcast_month).text(month.toUpperCase());
        // Set title
        finder.id(R.id.list_item_podcast_title).text(Html.fromHtml(episodes.get(position).getTitle()));

        // Because rows are recycled, both branches set the progress bar, blur and icon, and the
        // playing row also becomes currentRowView so later updates reach it.
        if (playingPosition == position) {
            finder.id(R.id.list_item_podcast_pb_audio_length).visible();
            finder.id(R.id.list_item_podcast_v_cover_blur).visible();
            if (paused) {
                finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);
            } else {
                finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.pause);
            }
            currentRowView = v;
        } else {
            finder.id(R.id.list_item_podcast_pb_audio_length).gone();
            finder.id(R.id.list_item_podcast_v_cover_blur).gone();
            finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);
        }

        final Episode episode = episodes.get(position);

        // A tap on the same row while playing pauses, on the same row while not playing resumes,
        // and on any other row, or with no row selected, starts that episode.
        finder.id(R.id.list_item_podcast_ll_container).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing && selectedPosition != -100 && selectedPosition == position) {
                    pausePlayback();
                    finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);
                } else if (!playing && selectedPosition != -100 && selectedPosition == position) {
                    resumePlayback();
                    finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.pause);
                } else {
                    // se estiver a tocar um aoudio do programa, parar imediatamente.
                    if (player.getState() == com.b.a.player.PlayerState.PlayerPlayingFile) {
                        // notifySongChanged() on the shared PlayerState is called while it still
                        // reports PlayerPlayingFile, before playEpisode() sends the new file.
                        player.notifySongChanged();
                    }

                    // The row is marked only when the episode started.
                    if (!playEpisode(episode))
                        return;

                    // The bar starts indeterminate; update() makes it determinate once
                    // PLAYER_PROGRESS_CHANGED arrives.
                    finder.id(R.id.list_item_podcast_pb_audio_length).visible().getProgressBar().setIndeterminate(true);
                    finder.id(R.id.list_item_podcast_v_cover_blur).visible();

                    // v in this handler is the clicked container, so currentRowView becomes that
                    // container rather than the view returned by getView().
                    currentRowView = v;
                    playingPosition = position;
                    selectedPosition = position;

                    finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.pause);
                }
            }
        });

        return v;
    }

    @Override
    public void update(Observable observable, Object data) {

        // Notifications are ignored while no row is active; the checks run in order and only the
        // first matching branch acts.
        if (currentRowView != null) {
            AQuery finder = new AQuery(currentRowView);

            // Updating seekbar
            if (data.equals(PlayerState.PLAYER_PROGRESS_CHANGED)) {
                // The bar's max becomes the player's duration and its progress the current
                // position, so a duration of 180000 with position 45000 fills a quarter of it.
                finder.id(R.id.list_item_podcast_pb_audio_length).getProgressBar().setMax(player.getDuration());
                finder.id(R.id.list_item_podcast_pb_audio_length).getProgressBar().setIndeterminate(false);
                finder.id(R.id.list_item_podcast_pb_audio_length).getProgressBar().setProgress(player.getPosition());
            } else if (data.equals(PlayerState.PLAYER_STREAMING_BUFFERING)) {
                finder.id(R.id.list_item_podcast_pb_audio_length).gone();
                finder.id(R.id.list_item_podcast_v_cover_blur).gone();
                finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);

                playingPosition = -100;
                selectedPosition = -100;
                playing = false;
                paused = false;
            } else if (data.equals(PlayerState.SONG_CHANGED) && player.getState() == com.b.a.player.PlayerState.NoPlayer) {
                finder.id(R.id.list_item_podcast_pb_audio_length).gone();
                finder.id(R.id.list_item_podcast_v_cover_blur).gone();
                finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);

                playingPosition = -100;
                selectedPosition = -100;
                playing = false;
                paused = false;
            } else if (data.equals(PlayerState.SONG_CHANGED) && player.getState() == com.b.a.player.PlayerState.PlayerStartingStream) {
                finder.id(R.id.list_item_podcast_pb_audio_length).gone();
                finder.id(R.id.list_item_podcast_v_cover_blur).gone();
                finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);

                playingPosition = -100;
                selectedPosition = -100;
                playing = false;
                paused = false;
            } else if (data.equals(PlayerState.SONG_CHANGED) && player.getState() == com.b.a.player.PlayerState.PlayerPlayingStream) {
                finder.id(R.id.list_item_podcast_pb_audio_length).gone();
                finder.id(R.id.list_item_podcast_v_cover_blur).gone();
                finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);

                playingPosition = -100;
                selectedPosition = -100;
                playing = false;
                paused = false;
            } else if (player.getState() == com.b.a.player.PlayerState.PlayerPaused && !paused) {
                finder.id(R.id.list_item_podcast_image_button_play_pause).image(R.drawable.play);

                playing = false;
                paused = true;
            }
        }
    }
}
