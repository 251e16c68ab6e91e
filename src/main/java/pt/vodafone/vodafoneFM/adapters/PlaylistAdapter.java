/*
 * Binds media items to playlist rows and drives playback of one chosen item by sending intents to
 * PlayerService. Tapping a row's play button starts that item, or toggles pause and resume if it
 * is the item already started; the adapter records playingPosition and redraws. getView then
 * stores the playing row's view in playingView, which play, pause, resume, updateProgress and
 * update change directly. Like and dislike buttons flip the item's featured and live flags and
 * send a vote on a background task, or open a Facebook login when MainActivity has no access
 * token.
 */
package pt.vodafone.vodafoneFM.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.facebook.login.LoginManager;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.network.PlaylistFetcher;
import pt.vodafone.vodafoneFM.data.MediaItem;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * Adapter for the playlist rows. It tracks one playing row through playingPosition and
 * playingView, and it observes PlayerState so that a pause from outside the adapter still shows
 * on the row.
 */
public class PlaylistAdapter extends BaseAdapter implements Observer {

    private final Context context;
    private final MainActivity activity;
    private final List<MediaItem> items;
    /**
     * Row index of the item treated as playing; any negative value means no row is drawn as
     * playing.
     */
    public int playingPosition;
    /**
     * View last bound to playingPosition in getView; with recycled rows it is only the on-screen
     * view for that position.
     */
    private View playingView;
    private AsyncTask rateTask;
    private HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
    /**
     * Becomes true the first time a row starts playback, and only then does a tap on the same row
     * toggle pause instead of restarting.
     */
    private boolean started;
    /**
     * Whether the playing row shows as paused; it is set from taps here and from PlayerState pause
     * notifications in update.
     */
    private boolean paused;
    /**
     * Shared PlayerState singleton, observed so that update runs when its state changes.
     */
    private PlayerState playerManager;

    public PlaylistAdapter(Context context, MainActivity activity, List<MediaItem> items) {
        super();
        this.context = context;
        this.activity = activity;
        this.items = items;

        playingPosition = -1;
        playingView = null;
        paused = false;
        started = false;

        playerManager = PlayerState.getInstance();
        // Registering here means update can run before any row is playing.
        playerManager.addObserver(this);
    }

    /**
     * Lazily builds one Tracker per type and caches it in trackers, so later calls reuse it;
     * MCR_TRACKER uses the mcr_tracker config and every other type uses global_tracker. It is
     * synchronized so two callers cannot both create a tracker for the same type.
     */
    private synchronized Tracker getTracker(TrackerType trackerType) {
        if (!trackers.containsKey(trackerType)) {
            if (trackerType == TrackerType.MCR_TRACKER) {
                Tracker t = GoogleAnalytics.getInstance(context)
                        .newTracker(R.xml.mcr_tracker);
                trackers.put(trackerType, t);

            } else {
                Tracker t = GoogleAnalytics.getInstance(context)
                        .newTracker(R.xml.global_tracker);
                trackers.put(trackerType, t);
            }
        }
        return trackers.get(trackerType);
    }

    private void play(MediaItem mediaItem) {
        trackScreen("Playlist - Play");

        PlayerState manager = PlayerState.getInstance();

        // When the player is not active but is playing or starting a file, observers are told the
        // song changed before the new item is requested.
        if (!manager.isActive() && (manager.getState() == com.b.a.player.PlayerState.PlayerPlayingFile
                || manager.getState() == com.b.a.player.PlayerState.PlayerStartingFile)) {
            manager.notifySongChanged();
        }

        // With no data connection only a toast is shown and no intent is sent, but the play icon
        // below is still switched.
        if (!com.b.a.image.NetworkUtils.isConnected(activity)) {

            Toast.makeText(activity, "Não foi possível estabelecer uma ligação de dados!", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(activity, PlayerService.class);
            String path = "http://203.0.113.10/vod/media/audios/%s/clips/";
            // Spaces in the item path become %20, so "my song.mp3" is sent as "my%20song.mp3"
            // after the formatted base path.
            i.putExtra("MP3_FILE", String.format(path, "LCAAC") +
                    mediaItem.getUrl().replace(" ", "%20"));
            i.putExtra("MP3_FILE_TITLE", mediaItem.getTitle());
            i.putExtra("MP3_FILE_ARTIST", mediaItem.getArtist());
            i.putExtra("MP3_ALBUM_IMAGE", mediaItem.getImageUrl());
            activity.startService(i);
        }

        // playingView is still the row from the previous render here, because the click handler
        // sets playingPosition only after this call.
        AQuery holder = new AQuery(playingView);

        holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.pauseplaylist);
    }

    private void pause() {
        trackScreen("Playlist - Pause");

        Intent i = new Intent(activity, PlayerService.class);
        // PlayerService reads this extra to pause the current stream, and the row icon flips back
        // to play.
        i.putExtra("PAUSE_STREAM", true);
        activity.startService(i);

        AQuery holder = new AQuery(playingView);

        holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.playplaylist);
    }

    private void resume() {
        trackScreen("Playlist - Play");

        Intent i = new Intent(activity, PlayerService.class);
        // UNPAUSE_STREAM asks PlayerService to continue the paused stream rather than restart it.
        i.putExtra("UNPAUSE_STREAM", true);
        activity.startService(i);

        AQuery holder = new AQuery(playingView);

        holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.pauseplaylist);
    }

    /**
     * Hides the progress bar and cover overlay on the playing row and resets its icon. It does
     * this only when a view is recorded, and then drops both the view and the position.
     */
    public void clearPlayingItem() {
        if (playingView != null) {
            AQuery holder = new AQuery(playingView);

            holder.id(R.id.list_item_playlist_pb_audio_length).gone();
            holder.id(R.id.list_item_playlist_v_cover_blur).gone();
            holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.playplaylist);

            // No row position equals this value, so the next getView draws every row as idle.
            playingPosition = -100;
            playingView = null;
        }
    }

    /**
     * Progress is shown against a fixed maximum of 30000, so a value of 15000 fills half the bar.
     * The bar leaves the indeterminate mode that getView sets for the playing row.
     */
    public void updateProgress(int progress) {
        if (playingView != null) {
            AQuery holder = new AQuery(playingView);
            holder.id(R.id.list_item_playlist_v_cover_blur).visible();

            AQuery totalPb = holder.id(R.id.list_item_playlist_pb_audio_length);
            totalPb.getProgressBar().setMax(30000);
            totalPb.getProgressBar().setIndeterminate(false);
            totalPb.getProgressBar().setProgress(progress);
        }
    }

    /**
     * Sends the same screen name as a screen view to the app and MCR trackers. Only when the
     * GOOGLE_ANALYTICS_EXISTS preference is true does it also send a full page view audience event
     * with the name prefixed by "AppAndroid/".
     */
    public void trackScreen(String screen) {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        tracker = getTracker(TrackerType.MCR_TRACKER);
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("GOOGLE_ANALYTICS_EXISTS", false)) {
            AudienceEvent event = new AudienceEvent(this.context);
            event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            event.addExtraParameter("gA", "AppAndroid/" + screen);
            event.sendEvent();
        }
    }

    @Override
    public int getCount() {
        // A null list gives an empty adapter instead of an exception.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when there is no recycled view; a recycled view keeps its old
        // listeners and images until they are set below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_item_playlist, parent, false);
        }

        final AQuery holder = new AQuery(convertView);
        holder.id(R.id.list_item_playlist_tv_song_name).text(items.get(position).getTitle().toUpperCase());
        holder.id(R.id.list_item_playlist_tv_artist_name).text(items.get(position).getArtist().toUpperCase());

        holder.id(R.id.list_item_playlist_iv_play).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggle pause/resume on the item already playing, otherwise start this one
                if (started) {
                    // Only a tap on the row already started toggles; the pause flag is flipped and
                    // the method returns without starting a new item.
                    if (!started || playingPosition == position) {
                        if (paused) {
                            resume();
                            PlaylistAdapter.this.notifyDataSetChanged();
                            paused = false;

                            return;
                        } else {
                            paused = true;
                            pause();
                            PlaylistAdapter.this.notifyDataSetChanged();

                            return;
                        }
                    }
                }

                // An item without a URL cannot be played, so PlayerState is told playback stopped,
                // and started and playingPosition keep their values.
                if (items.get(position).getUrl() == null) {
                    PlayerState.getInstance().notifyPlaybackStopped();
                } else {
                    started = true;
                    paused = false;

                    play(items.get(position));

                    // Setting the position and redrawing makes getView mark this row as playing
                    // and capture its view into playingView.
                    playingPosition = position;
                    PlaylistAdapter.this.notifyDataSetChanged();
                }
            }
        });

        if (this.items.get(position).isFeatured()) {
            holder.id(R.id.list_item_playlist_iv_like).image(R.drawable.like_on);
        } else {
            holder.id(R.id.list_item_playlist_iv_like).image(R.drawable.like_off);
        }

        holder.id(R.id.list_item_playlist_iv_like).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rating needs a login. Here featured means liked and live means disliked, so
                // liking clears dislike, both icons update at once, and the vote task runs after
                // either branch.
                if (activity.accessToken != null) {
                    if (items.get(position).isFeatured()) {
                        items.get(position).setFeatured(false);
                        items.get(position).setLive(false);
                        holder.id(R.id.list_item_playlist_iv_like).image(R.drawable.like_off);
                        holder.id(R.id.list_item_playlist_iv_dislike).image(R.drawable.dislike_off);
                    } else {
                        items.get(position).setFeatured(true);
                        items.get(position).setLive(false);
                        holder.id(R.id.list_item_playlist_iv_like).image(R.drawable.like_on);
                        holder.id(R.id.list_item_playlist_iv_dislike).image(R.drawable.dislike_off);
                    }
                    rateTask = new LikeTask().execute(items.get(position));
                } else {
                    // Without a token a Facebook login is started with only the public_profile
                    // read permission, and the item's flags stay unchanged.
                    List<String> permissions = new ArrayList<String>(1);
                    permissions.add("public_profile");

                    LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
                }
            }
        });

        if (this.items.get(position).isLive()) {
            holder.id(R.id.list_item_playlist_iv_dislike).image(R.drawable.dislike_on);
        } else {
            holder.id(R.id.list_item_playlist_iv_dislike).image(R.drawable.dislike_off);
        }

        holder.id(R.id.list_item_playlist_iv_dislike).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity.accessToken != null) {
                    // Mirror of the like handler: a second tap clears the dislike, otherwise it
                    // sets live and clears featured, then a vote of 0 is sent.
                    if (items.get(position).isLive()) {
                        items.get(position).setFeatured(false);
                        items.get(position).setLive(false);
                        holder.id(R.id.list_item_playlist_iv_dislike).image(R.drawable.dislike_off);
                        holder.id(R.id.list_item_playlist_iv_like).image(R.drawable.like_off);
                    } else {
                        items.get(position).setFeatured(false);
                        items.get(position).setLive(true);
                        holder.id(R.id.list_item_playlist_iv_dislike).image(R.drawable.dislike_on);
                        holder.id(R.id.list_item_playlist_iv_like).image(R.drawable.like_off);
                    }
                    rateTask = new DislikeTask().execute(items.get(position));
                } else {
                    List<String> permissions = new ArrayList<String>(1);
                    permissions.add("public_profile");

                    LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
                }

            }
        });

        if (!this.items.get(position).getImageUrl().equals("")) {
            // Loads a 400x400 resized cover with memory and file caching and noalbum as fallback;
            // Float.MAX_VALUE is AQuery's value for keeping the image's own aspect ratio.
            holder.id(R.id.list_item_playlist_iv_capa_album).image("http://www.media-host.example/global_aspx/resize.aspx?h=400&w=400&img=/upload/album/" + this.items.get(position).getImageUrl(), true, true, 400, R.drawable.noalbum, null, -1, Float.MAX_VALUE);
        } else {
            // An empty image path shows the cached noalbum bitmap instead of starting a download.
            Bitmap bitmap = holder.getCachedImage(R.drawable.noalbum);
            holder.id(R.id.list_item_playlist_iv_capa_album).image(bitmap, Float.MAX_VALUE);
        }

        if (playingPosition == position) {
            // The playing row shows an indeterminate bar until updateProgress sets real progress.
            holder.id(R.id.list_item_playlist_pb_audio_length).visible().getProgressBar().setIndeterminate(true);
            holder.id(R.id.list_item_playlist_v_cover_blur).visible();

            if (paused) {
                holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.playplaylist);
            } else {
                holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.pauseplaylist);
            }

            // Capturing the view here is what lets play, pause, resume, updateProgress and update
            // reach the playing row without a redraw.
            playingView = convertView;

        } else {
            // Every other row is reset, which also clears playing state left on a recycled view.
            holder.id(R.id.list_item_playlist_pb_audio_length).gone();
            holder.id(R.id.list_item_playlist_v_cover_blur).gone();
            holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.playplaylist);
        }

        return convertView;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Handles only a pause made outside the adapter; the paused flag keeps it from repeating
        // when the row is already shown paused.
        if (playerManager.getState() == com.b.a.player.PlayerState.PlayerPaused && !paused) {
            paused = true;
            AQuery holder = new AQuery(playingView);
            holder.id(R.id.list_item_playlist_iv_play).image(R.drawable.playplaylist);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Sends a vote of 1 for the item's id with the current access token, off the main thread.
     * onPostExecute passes the fixed result 1 to onRated, which does nothing.
     */
    private class LikeTask extends AsyncTask<MediaItem, Void, Integer> {
        protected Integer rateInBackground(MediaItem... params) {
            PlaylistFetcher.voteSong(params[0].getId(), 1, activity.accessToken.getToken());
            return 1;
        }

        protected void onRated(Integer result) {
        }

        @Override
        protected Integer doInBackground(MediaItem... params) {
            return rateInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onRated(result);
        }
    }

    private class DislikeTask extends AsyncTask<MediaItem, Void, Integer> {

        protected Integer rateInBackground(MediaItem... params) {
            // Same as LikeTask but sends a vote of 0.
            PlaylistFetcher.voteSong(params[0].getId(), 0, activity.accessToken.getToken());
            return 1;
        }

        protected void onRated(Integer result) {
        }

        @Override
        protected Integer doInBackground(MediaItem... params) {
            return rateInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onRated(result);
        }
    }

    /**
     * getTracker maps MCR_TRACKER to its own config and each other constant to the global config.
     */
    private enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
        MCR_TRACKER
    }
}
