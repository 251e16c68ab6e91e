/*
 * Plays the radio stream or a local audio file through PlaybackManager, driven by intent extras
 * passed to onStartCommand, and mirrors playback into the app's shared PlayerState (dataModel) so
 * the UI can follow it. PlaybackManager's callbacks report progress, stream metadata, state,
 * completion and errors to this service. The playing states put the service in the foreground with
 * a custom notification, and pause, error, completion and destroy take it down again. The service
 * also observes ImageCacheNotifier so that cached album art refreshes the notification. While a
 * stream plays, a repeating timer sends an analytics screen view every five minutes.
 */
package pt.vodafone.vodafoneFM.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.b.a.d.listener.StateListener;
import com.b.a.d.listener.ErrorListener;
import com.b.a.d.listener.CompletionListener;
import com.b.a.d.listener.ProgressListener;
import com.b.a.image.ImageCacheNotifier;
import com.b.a.image.ImageLoader;
import com.b.a.image.NetworkUtils;
import com.b.a.image.RepeatingTimer;
import com.calteto.proxy.image.StreamSource;
import com.b.a.player.PlaybackManager;
import com.b.a.player.PlayerState;
import com.calteto.lookup.MetadataFetcher;
import com.calteto.nowplaying.NowPlayingInfo;
import com.calteto.proxy.PlayerBase;
import com.calteto.proxy.server.MetadataListener;
import com.calteto.proxy.server.StreamMetadata;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.utils.StreamConfig;

/**
 * Radio streaming service class
 */
public class PlayerService extends Service implements MetadataListener, CompletionListener, ErrorListener, ProgressListener, StateListener, Observer {
    private PlaybackManager playbackManager;
    private RepeatingTimer refreshTimer;
    /**
     * The app's own PlayerState singleton, written out in full because the imported PlayerState is
     * the player's state enum.
     */
    private final pt.vodafone.vodafoneFM.utils.PlayerState dataModel = pt.vodafone.vodafoneFM.utils.PlayerState.getInstance();
    /**
     * Added in onCreate and whenever playback starts; removed on pause, error, completion and
     * destroy, so image updates reach the notification only while something is playing.
     */
    private final ImageCacheNotifier playerObservable = ImageCacheNotifier.getInstance();

    /**
     * Null until the first playing state, and showNotification does nothing until it is set.
     */
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews notificationView;
    /**
     * Last text shown, reused when showNotification gets a null artist.
     */
    private String currentInfo;
    /**
     * Last non-null cover, kept at full size and reused when a later update has no image.
     */
    private Bitmap albumArt;
    private boolean notificationActive = true;

    private NotificationManager notificationManager;

    /**
     * Only the first configured stream is used.
     */
    private StreamSource getStreamSource() {
        return StreamConfig.streams[0];
    }

    /**
     * Google Analytics definition
     */
    private enum PlayerTrackerId {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, MCR_TRACKER
    }

    private HashMap<PlayerTrackerId, Tracker> trackers = new HashMap<PlayerTrackerId, Tracker>();

    /**
     * Same lazy cache as in the fragment: MCR_TRACKER uses mcr_tracker, and each other id gets its
     * own global_tracker instance.
     */
    private synchronized Tracker getTracker(PlayerTrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            if (trackerId == PlayerTrackerId.MCR_TRACKER) {
                Tracker t = GoogleAnalytics.getInstance(this.getApplicationContext()).newTracker(R.xml.mcr_tracker);
                trackers.put(trackerId, t);
            } else {
                Tracker t = GoogleAnalytics.getInstance(this.getApplicationContext()).newTracker(R.xml.global_tracker);
                trackers.put(trackerId, t);
            }
        }
        return trackers.get(trackerId);
    }

    /**
     * Method to show the update the player notification
     *
     * @param artist     Information to show in the notification
     * @param albumImage Bitmap of the album cover
     */
    private void showNotification(final String artist, final Bitmap albumImage) {

        if ((!notificationActive) || notificationBuilder == null) return;

        // The view is rebuilt on each call, so the stop button's intent has to be attached again.
        notificationView = new RemoteViews(getPackageName(), R.layout.notificationview);

        final Intent playerServiceJumpIntent = new Intent(getApplicationContext(), MainActivity.class);
        playerServiceJumpIntent.putExtra("DO", "STOP");
        // Request code 1 keeps this PendingIntent apart from the content intent (request code 0),
        // since both target MainActivity and extras do not count when PendingIntents are matched.
        // FLAG_UPDATE_CURRENT keeps the DO=STOP extra current.
        final PendingIntent playerServiceJumpPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, playerServiceJumpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_notif_stop, playerServiceJumpPendingIntent);

        notificationBuilder.setContent(notificationView);

        if (artist != null) {
            currentInfo = artist;

            notificationBuilder.setContentText(artist);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationView.setTextViewText(R.id.tv_notif_artist_name, artist);
        } else {
            notificationBuilder.setContentText(currentInfo);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationView.setTextViewText(R.id.tv_notif_artist_name, currentInfo);
        }

        if (albumImage != null) {
            albumArt = albumImage;

            // Each call scales a fresh 100x100 copy and leaves the stored original unscaled.
            Bitmap img = Bitmap.createScaledBitmap(albumImage, 100, 100, true);
            notificationBuilder.setLargeIcon(img);
            notificationView.setImageViewBitmap(R.id.iv_notif_album_image, img);
        }else if(albumArt != null){
            Bitmap img = Bitmap.createScaledBitmap(albumArt, 100, 100, true);
            notificationBuilder.setLargeIcon(img);
            notificationView.setImageViewBitmap(R.id.iv_notif_album_image, img);
        }

        // Id 10 matches startForeground, so this replaces the foreground notification instead of
        // adding a second one.
        notificationManager.notify(10, notificationBuilder.build());
    }

    /**
     * Method to display the notification and put it in the foreground while the stream is playing
     *
     * @param songName Current playing song. It will be displayed in the notification
     */
    private void startForegroundNotification(final String songName) {
        // Reset here so that later image-only updates show this text.
        currentInfo = songName;

        // Define the base notification and its content
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is recreated each time a playing state arrives, which discards the earlier
        // notification content.
        notificationBuilder = new NotificationCompat.Builder(this).setContentTitle("Example Radio").setTicker(songName).setContentText(songName).setContentIntent(pendingIntent).setSmallIcon(R.drawable.icon_notification);

        notificationView = new RemoteViews(getPackageName(), R.layout.notificationview);

        notificationView.setTextViewText(R.id.tv_notif_artist_name, songName);

        Intent playerServiceJumpIntent = new Intent(getApplicationContext(), MainActivity.class);
        playerServiceJumpIntent.putExtra("DO", "STOP");
        PendingIntent playerServiceJumpPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, playerServiceJumpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_notif_stop, playerServiceJumpPendingIntent);

        notificationBuilder.setContent(notificationView);
        // Uses the same id 10 that showNotification updates later.
        this.startForeground(10, notificationBuilder.build());
    }

    @Override
    public void onProgress(int position, int duration) {
        dataModel.setProgress(position, duration);
    }

    @Override
    public void onMetadataChanged(StreamMetadata metadata) {
        // Updates without a title are ignored.
        if (metadata == null || metadata.title == null) return;

        // Update song information (no restart)
        if (metadata.artist != null)
            dataModel.setStream(MetadataFetcher.parseNowPlaying(metadata.artist.replace("&", "&amp;") + " - " + metadata.title.replace("&", "&amp;")));
        else
            dataModel.setStream(MetadataFetcher.parseNowPlaying(metadata.title.replace("&", "&amp;")));
    }

    @Override
    public void onCompletion(PlayerBase player) {
        // Tears down the timer, the foreground notification, the image observer and audio focus
        // before the UI is told what happened.
        refreshTimer.stop();

        notificationActive = false;
        this.stopForeground(true);
        playerObservable.deleteObserver(this);
        playbackManager.abandonFocus();

        // If the stream is already active (not paused)
        if (dataModel.isActive()) {
            // An active stream asks the UI to restart it; otherwise the UI is told the player is
            // buffering.
            dataModel.notifyStreamRestart();
        } else {
            dataModel.notifyBuffering();
        }
    }

    @Override
    public void onStateChanged(PlayerBase player, PlayerState state) {
        // Paused, no-player, error and both starting states take down the notification. The two
        // playing states rebuild it, and any other state only reaches dataModel.
        if (state == PlayerState.PlayerPaused || state == PlayerState.NoPlayer || state == PlayerState.PlayerError || state == PlayerState.PlayerStartingStream || state == PlayerState.PlayerStartingFile) {
            notificationActive = false;
            playerObservable.deleteObserver(this);
            stopForeground(true);
        } else if (state == PlayerState.PlayerPlayingStream || state == PlayerState.PlayerPlayingFile) {
            if (dataModel.getStream() != null) {
                if (dataModel.getStream().isMusic()) {
                    // An empty artist, as set by a title-only local file, shows the title alone,
                    // e.g. "T" instead of " - T".
                    if (dataModel.getStream().getArtist().equals("")) {
                        startForegroundNotification(dataModel.getStream().getTitle());
                    } else {
                        startForegroundNotification(dataModel.getStream().getArtist() + " - " + dataModel.getStream().getTitle());
                    }
                } else {
                    startForegroundNotification("Example Radio");
                }
            }else{
                startForegroundNotification("Example Radio");
            }

            notificationActive = true;
            playerObservable.addObserver(this);
        }
        // Every state is forwarded, including the ones that change nothing else.
        dataModel.setState(state); // Update state for modules
    }

    /**
     * Method to track the current screen according to the passed parameter
     *
     * @param screenName Name of the screen to be tracked
     */
    public void trackScreen(String screenName) {

        // Send a screen view.
        Tracker t = getTracker(PlayerTrackerId.APP_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        t = getTracker(PlayerTrackerId.MCR_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        //Track the same screen name but with gemius
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GOOGLE_ANALYTICS_EXISTS",false)){
            AudienceEvent audienceEvent = new AudienceEvent(getApplicationContext());
            audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            audienceEvent.addExtraParameter("gA", "AppAndroid/" + screenName);
            audienceEvent.sendEvent();
        }
    }

    @Override
    public boolean onError(PlayerBase player, int what, int extra) {
        // Same teardown as onCompletion.
        refreshTimer.stop();

        notificationActive = false;
        this.stopForeground(true);
        playerObservable.deleteObserver(this);
        playbackManager.abandonFocus();

        // A missing connection is checked first, then an active stream asks for a restart, and
        // anything else is reported as a playback error.
        if (!NetworkUtils.isConnected(this)) {
            dataModel.notifyNoDataConnection();
        } else if (dataModel.isActive()) {
            dataModel.notifyStreamRestart();
        } else {
            dataModel.notifyPlaybackError();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs every 300000 ms (5 minutes), sending a "RefreshCall" screen view. It is started
        // only when a stream starts, and stopped on file playback, pause, resume, seek,
        // completion, error and destroy.
        refreshTimer = new RepeatingTimer(new Runnable() {
            @Override
            public void run() {
                trackScreen("RefreshCall");
            }
        }, 300000, false);

        // The listeners are registered here, before any play call can fire them.
        playbackManager = new PlaybackManager(this, 31);
        playbackManager.setCompletionListener(this);
        playbackManager.setErrorListener(this);
        playbackManager.setStateListener(this);
        playbackManager.setMetadataListener(this);
        playbackManager.setProgressListener(this);

        currentInfo = "";
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered at creation so that album art which finishes loading early still reaches the
        // notification.
        playerObservable.addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer stops first, so no refresh call fires after destruction begins.
        refreshTimer.stop();

        try {
            // Leaving file or paused playback also notifies a song change, so the UI drops the
            // file's info.
            if (dataModel.getState() == PlayerState.PlayerPlayingFile || dataModel.getState() == PlayerState.PlayerStartingFile || dataModel.getState() == PlayerState.PlayerPaused) {
                dataModel.setState(PlayerState.NoPlayer);
                dataModel.notifySongChanged();
            } else
                dataModel.setState(PlayerState.NoPlayer);

            notificationActive = false;
            playerObservable.deleteObserver(this);
            if (playbackManager != null) {
                playbackManager.finalize();
            }
            this.stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which START_STICKY can deliver on restart, does nothing. Extras are
        // tested in order, and only the first key found is acted on.
        if (intent != null) {
            if (intent.hasExtra("VITAMIO_STREAM")) {

                // Switching from a file or from pause to the stream also notifies a song change.
                if (dataModel.getState() == PlayerState.PlayerPlayingFile || dataModel.getState() == PlayerState.PlayerStartingFile || dataModel.getState() == PlayerState.PlayerPaused) {
                    dataModel.setState(PlayerState.PlayerStartingStream);
                    dataModel.notifySongChanged();
                }else{
                    dataModel.setState(PlayerState.PlayerStartingStream);
                }

                // Marks a live stream, which onCompletion and onError read to decide whether to
                // ask for a restart.
                dataModel.setActive(true);

                // Playback starts only when the manager is enabled; otherwise only the state is
                // updated.
                if (playbackManager.enabled) {
                    StreamSource streamInfo = getStreamSource();
                    // On API 16 and newer the HLS playlist goes through playFile; older versions
                    // call playStream with the configured source URL.
                    if(Build.VERSION.SDK_INT>=16){
                        playbackManager.playFile("http://%s/station/stationios.sdp/playlist.m3u8?wowzaaudioonly");
                    }else{
                        playbackManager.playStream(streamInfo.getUrl());
                    }
                    refreshTimer.start();
                }
            } else if (intent.hasExtra("MP3_FILE")) {
                /**
                 * Check first if it is already playing
                 */

                if (dataModel.getState() == PlayerState.PlayerPlayingFile || dataModel.getState() == PlayerState.PlayerStartingFile) {
                    // A new file request while a file is playing or starting also notifies a song
                    // change, unlike a request coming from pause.
                    dataModel.setState(PlayerState.PlayerStartingFile);
                    dataModel.notifySongChanged();
                }else{
                    dataModel.setState(PlayerState.PlayerStartingFile);
                }

                if (playbackManager.enabled) {

                    // Inactive stream ;)
                    dataModel.setActive(false);
                    // File playback sends no periodic refresh calls.
                    refreshTimer.stop();

                    playbackManager.playLocalFile(intent.getStringExtra("MP3_FILE"));

                    // Full metadata needs all three extras. Title-only info has an empty artist,
                    // which onStateChanged shows as the title alone.
                    if (intent.hasExtra("MP3_FILE_TITLE") && intent.hasExtra("MP3_FILE_ARTIST") && intent.hasExtra("MP3_ALBUM_IMAGE")) {
                        dataModel.setStream(new NowPlayingInfo(intent.getStringExtra("MP3_FILE_TITLE"), "", intent.getStringExtra("MP3_FILE_ARTIST"), intent.getStringExtra("MP3_ALBUM_IMAGE"), "", "", "", "", true, 0));
                        // The ImageView serves only as the target of the load and is not added to
                        // any layout.
                        ImageView albumImage = new ImageView(this);
                        ImageLoader.INSTANCE.display("http://www.radio-station.example/upload/album/" + dataModel.getStream().getAlbumImage(), albumImage, 400, 400, null);

                    } else if (intent.hasExtra("MP3_FILE_TITLE")) {
                        dataModel.setStream(new NowPlayingInfo(intent.getStringExtra("MP3_FILE_TITLE"), "", "", "", "", "", "", "", true, 0));
                    }
                }
            } else if (intent.hasExtra("PAUSE_STREAM")) {
                refreshTimer.stop();
                // Without a manager the service tears itself down instead.
                if (playbackManager != null) playbackManager.pause();
                else onDestroy();
            } else if (intent.hasExtra("UNPAUSE_STREAM")) {
                refreshTimer.stop();
                if (playbackManager != null) playbackManager.resume();
                else onDestroy();
            } else if (intent.hasExtra("NEW_PLAYER_INFO")) {
                // Update the notification with the new player information
                if(intent.hasExtra("NO_SONG_COVER")){
                    // NO_SONG_COVER "true" shows the placeholder cover. Any other value passes a
                    // null image, which keeps the last albumArt, and a missing extra also shows
                    // the placeholder.
                    if(intent.getStringExtra("NO_SONG_COVER").equalsIgnoreCase("true")) showNotification(intent.getStringExtra("NEW_PLAYER_INFO"), BitmapFactory.decodeResource(getResources(), R.drawable.noalbum));
                    else showNotification(intent.getStringExtra("NEW_PLAYER_INFO"), null);
                }else
                    showNotification(intent.getStringExtra("NEW_PLAYER_INFO"), BitmapFactory.decodeResource(getResources(), R.drawable.noalbum));
            } else if (intent.hasExtra("PLAYER_SEEK")) {
                refreshTimer.stop();
                // A missing seek value seeks to 0.
                playbackManager.seekTo(intent.getIntExtra("PLAYER_SEEK", 0));
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only ImageCacheNotifier events are handled; data is used as the cache key, and the
        // update is made only on API 16 and newer.
        if (observable.getClass() == ImageCacheNotifier.class) {
            if (Build.VERSION.SDK_INT >= 16) {
                showNotification(null, ImageLoader.INSTANCE.getCachedBitmap(data.toString()));
            }
        }
    }
}
