/*
 * Shows the bottom player bar: a play/stop button, the current show and track text, and an
 * optional banner with a close button, all driven by the shared PlayerState singleton. The
 * fragment registers as an observer in onAttach and removes itself in onDetach. Each event is
 * handled on the UI thread in update(), which routes it to updatePlayerControls, updateTrackInfo,
 * startPlayer or updateBanner. Playback itself runs in PlayerService, which is started or stopped
 * with Intents. Taps and pub closing are reported as screen views to two Google Analytics
 * trackers, and to Gemius when a preference allows it.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.b.a.image.ImageLoader;
import com.b.a.image.NetworkUtils;
import com.b.a.player.PlayerState;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * Implements Observer so that PlayerState events reach update(); the fragment must be attached
 * before any event arrives, because update() uses the stored activity.
 */
public class BottomPlayerFragment extends Fragment implements Observer {

    private Activity activity;

    /**
     * When true, updateBanner does nothing, so a banner the user closed is not loaded again by
     * later UPDATE_BANNER events.
     */
    private boolean pubClosed;

    private enum TrackerId {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, MCR_TRACKER
    }
    /**
     * Lazily filled cache with at most one Tracker per TrackerId; getTracker is its only writer.
     */
    private HashMap<TrackerId, Tracker> trackers = new HashMap();
    /**
     * @return Tracker (never null)
     */
    synchronized private Tracker getTracker(TrackerId trackerId) {
        // Creates each tracker once, under the method's lock. MCR_TRACKER is built from the
        // mcr_tracker XML config and every other id from global_tracker. Later calls return the
        // cached instance.
        if (!trackers.containsKey(trackerId)) {
            if(trackerId == TrackerId.MCR_TRACKER){
                Tracker tracker = GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(R.xml
                        .mcr_tracker);
                trackers.put(trackerId, tracker);
            }else {
                Tracker tracker =  GoogleAnalytics.getInstance(activity.getApplicationContext()).newTracker(R
                        .xml.global_tracker);
                trackers.put(trackerId, tracker);
            }
        }
        return trackers.get(trackerId);
    }

    /**
     * Sends one screen view with the same name to the APP and MCR trackers. If the default
     * preference GOOGLE_ANALYTICS_EXISTS is true, it also sends a Gemius full page view whose "gA"
     * parameter is prefixed, e.g. "Emissão - Play" becomes "AppAndroid/Emissão - Play".
     */
    public void trackScreenView(String screenName){
        Tracker t = getTracker(TrackerId.APP_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        Tracker tracker = getTracker(TrackerId.MCR_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if(prefs.getBoolean("GOOGLE_ANALYTICS_EXISTS", false)){
            AudienceEvent audienceEvent = new AudienceEvent(activity.getApplicationContext());
            audienceEvent.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
            audienceEvent.addExtraParameter("gA", "AppAndroid/"+screenName);
            audienceEvent.sendEvent();
        }
    }

    /**
     * Last text handed to PlayerService. updateTrackInfo compares against it to avoid resending
     * the same info, and stopPlayer clears it so the first info after a restart is always sent.
     */
    private String lastPlayerInfo = "";

    private View rootView;

    private pt.vodafone.vodafoneFM.utils.PlayerState playerState;

    /**
     * Whether playback should be running. While true, buffering, error and stopped events make
     * update() call startPlayer again.
     */
    private Boolean playing;

    private AQuery viewFinder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // Gives the shared ImageLoader a context before updateTrackInfo asks it to load any cover.
        ImageLoader.INSTANCE.setContext(this.activity);

        // Global PlayerState
        playerState = pt.vodafone.vodafoneFM.utils.PlayerState.getInstance();

        // From here on every PlayerState event reaches update() on this fragment, until onDetach.
        playerState.addObserver(this);

        // Reset on every attach; onCreateView may set it back to true from PlayerState.isActive().
        playing =false;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        playerState.deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_bottom_player, container, false);

        // Starts closed unless the pub is already shown. A PUB_CHANGE event with the pub shown
        // also clears it, which lets updateBanner load.
        this.pubClosed = !playerState.isPubShown();

        viewFinder = new AQuery(rootView);

        // The spinner is hidden at first; updatePlayerControls shows it only while the stream is
        // starting.
        viewFinder.id(R.id.progressBarPlayPauseButton).invisible();

        viewFinder.id(R.id.bottom_player_image_button_play_pause).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback: a tap while playing or starting stops, and a tap in any other
                // state starts. Each tap is tracked as a screen view.
                if(playerState.getState() != PlayerState.PlayerPlayingStream && playerState.getState() != PlayerState.PlayerStartingStream){
                    startPlayer();
                    trackScreenView("Emissão - Play");
                }else{
                    stopPlayer();
                    trackScreenView("Emissão - Stop");
                }
            }
        });

        // Sets the banner area from the shared pubShown flag, so a recreated view matches the
        // current pub state.
        if(playerState.isPubShown()){
            viewFinder.id(R.id.bottom_player_pub_and_close_button).visible();
            updateBanner();
        }else{
            viewFinder.id(R.id.bottom_player_pub_and_close_button).gone();
        }

        viewFinder.id(R.id.bottom_player_close_pub).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setPubShown(false) sends PUB_CHANGE, and update() ignores it while the pub is
                // hidden. Setting pubClosed blocks later banner loads until a PUB_CHANGE shows the
                // pub again.
                viewFinder.id(R.id.bottom_player_pub_and_close_button).gone();
                playerState.setPubShown(false);
                trackScreenView("Pub Closed");
                pubClosed = true;
            }
        });

        // PlayerState starts with active true, so unless something cleared it the fragment treats
        // playback as wanted and will auto-restart on stop or error events.
        if(playerState.isActive())
            playing= true;

        // Player Controls & Song Info
        updateTrackInfo();
        // Called after the view is built, so the controls reflect a player that was already
        // running before this fragment existed.
        updatePlayerControls(playerState);

        return rootView;
    }

    /**
     * Maps the player state to controls. Playing shows the pause icon and text; starting only
     * shows the spinner and leaves icon and text as they were; any other state shows the play icon
     * and hides and clears the text.
     */
    private void updatePlayerControls(pt.vodafone.vodafoneFM.utils.PlayerState player) {

        if (player.getState() == PlayerState.PlayerPlayingStream) {
            viewFinder.id(R.id.progressBarPlayPauseButton).invisible();
            viewFinder.id(R.id.bottom_player_ll_text_info).visible();
            viewFinder.id(R.id.bottom_player_image_button_play_pause).image(R.drawable.pause);
        } else if (player.getState() == PlayerState.PlayerStartingStream) {
            viewFinder.id(R.id.progressBarPlayPauseButton).visible();
        } else {
            viewFinder.id(R.id.bottom_player_image_button_play_pause).image(R.drawable.play);
            viewFinder.id(R.id.bottom_player_ll_text_info).invisible();
            viewFinder.id(R.id.bottom_player_tv_animador).text("");
            viewFinder.id(R.id.bottom_player_tv_artist_name).text("");
            viewFinder.id(R.id.bottom_player_tv_song_name).text("");
            viewFinder.id(R.id.progressBarPlayPauseButton).invisible();
        }

    }

    private void startPlayer() {

        // Guards against starting twice, since update() may call this repeatedly on buffering or
        // stop events while the stream is already starting.
        if (this.playerState.getState() != PlayerState.PlayerPlayingStream && this.playerState.getState() != PlayerState.PlayerStartingStream) {

            // Verify the data connection before starting the service
            if (! NetworkUtils.isConnected(activity)) {
                // Without a connection the service is not started and playing stays unchanged, so
                // a later event can still retry.
                Toast.makeText(activity, "Não foi possível estabelecer uma ligação de dados!", Toast.LENGTH_SHORT).show();
            }else{

                Intent playerServiceIntent = new Intent(activity, PlayerService.class);

                // The extra tells PlayerService to play the stream.
                playerServiceIntent.putExtra("VITAMIO_STREAM","VITAMIO_STREAM");

                activity.startService(playerServiceIntent);

                playing = true;
            }

        }

    }

    private void stopPlayer() {

        // Does nothing unless the stream is playing or starting. Clearing playing here stops
        // update() from restarting the stream on the PLAYBACK_STOPPED event that follows.
        if (playerState.getState() == PlayerState.PlayerPlayingStream || playerState.getState() == PlayerState.PlayerStartingStream) {

            Intent playerServiceIntent = new Intent(activity, PlayerService.class);

            activity.stopService(playerServiceIntent);

            lastPlayerInfo ="";
            playing = false;
        }

    }

    /**
     * Method to update track information (Text & Image)
     */
    private void updateTrackInfo() {

        // If no Stream no track info
        if (this.playerState.getStream() == null || playerState.getState() != PlayerState.PlayerPlayingStream) {
            viewFinder.id(R.id.bottom_player_tv_animador).text("");
            viewFinder.id(R.id.bottom_player_tv_artist_name).text("");
            viewFinder.id(R.id.bottom_player_tv_song_name).text("");
        } else {

            // The same service is started again with NEW_PLAYER_INFO and NO_SONG_COVER extras to
            // pass the current info to it.
            Intent playerServiceIntent = new Intent(activity, PlayerService.class);

            String message = "";

            // Message text: for music, "artist - title" (e.g. "A - B"), or just the title when the
            // artist is empty; otherwise the stream's claim. NO_SONG_COVER is "true" when the
            // album image name is empty or the stream is not music.
            if (playerState.getStream().isMusic()) {

                if(!playerState.getStream().getArtist().equals("")) {
                    message = playerState.getStream().getArtist() + " - " + playerState.getStream().getTitle();
                    playerServiceIntent.putExtra("NEW_PLAYER_INFO" ,message);

                    if(!playerState.getStream().getAlbumImage().equals("")){
                        playerServiceIntent.putExtra("NO_SONG_COVER","false");
                    }else{
                        playerServiceIntent.putExtra("NO_SONG_COVER","true");
                    }

                }else{
                    message = playerState.getStream().getTitle();
                    playerServiceIntent.putExtra("NEW_PLAYER_INFO" ,message);
                    if(!playerState.getStream().getAlbumImage().equals("")){
                        playerServiceIntent.putExtra("NO_SONG_COVER","false");
                    }else{
                        playerServiceIntent.putExtra("NO_SONG_COVER","true");
                    }
                }


            } else {
                message = playerState.getStream().getClaim();
                playerServiceIntent.putExtra("NEW_PLAYER_INFO" ,message);
                playerServiceIntent.putExtra("NO_SONG_COVER","true");
            }


            // The case-insensitive comparison means a repeat of the same info, e.g. "a - b" after
            // "A - B", does not start the service again.
            if (!message.equalsIgnoreCase(lastPlayerInfo)) {
                lastPlayerInfo = message;
                activity.startService(playerServiceIntent);
            }

            if(!playerState.getStream().getAlbumImage().equals("") ){

                ImageView imageView = new ImageView(activity);

                // Requests the cover at 400 by 400 from a fixed URL followed by the album image
                // name, with no callback.
                ImageLoader.INSTANCE.display("http://www.radio.example/upload/album/"+playerState.getStream().getAlbumImage(),imageView,400,400,null);

            }


            // Show name is always shown in upper case, for music and non-music alike.
            viewFinder.id(R.id.bottom_player_tv_animador).text(playerState.getStream().getName().toUpperCase());

            if (playerState.getStream().isMusic()) {
                // Artist and title are rewritten only when the title differs, ignoring case, from
                // the song name already displayed; this also works against the upper-cased text
                // already shown.
                if (! playerState.getStream().getTitle().equalsIgnoreCase(viewFinder.id(R.id.bottom_player_tv_song_name).getText().toString())) {
                    viewFinder.id(R.id.bottom_player_tv_artist_name).text(playerState.getStream().getArtist().toUpperCase());
                    viewFinder.id(R.id.bottom_player_tv_song_name).text(playerState.getStream().getTitle().toUpperCase());

                }
            } else {
                viewFinder.id(R.id.bottom_player_tv_artist_name).text("");
                viewFinder.id(R.id.bottom_player_tv_song_name).text(playerState.getStream().getClaim().toUpperCase());
            }
        }
    }

    @Override
    public void update(Observable observable, final Object arg) {

        // Etetuar acções na UI
        this.activity.runOnUiThread(new Runnable() {
            public void run() {

                // arg is never null for the events PlayerState sends.
                if (arg.equals("Não foi possível estabelecer uma ligação de dados!")) {
                    Toast.makeText(activity, "Não foi possível estabelecer uma ligação de dados!", Toast.LENGTH_SHORT).show();
                } else if (arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.PLAYER_STATE_CHANGED)) {
                    updatePlayerControls(playerState);
                } else if (arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.STREAM_CHANGED)) {
                    updateTrackInfo();
                } else if (arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.PLAYER_PROGRESS_CHANGED)) {
                    // Sem ação
                } else if (arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.PLAYER_STREAMING_BUFFERING)
                        || arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.PLAYBACK_ERROR)
                        || arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.PLAYBACK_STOPPED)) {
                    // Bloco else if caso o arg seja um destes valores
                    if (playing) {
                        startPlayer();
                    }
                } else if (arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.STREAM_RESTART)) {

                    // Restarts regardless of the playing flag; startPlayer still skips if the
                    // stream is already playing or starting.
                    startPlayer();

                } else if (arg.equals(70)) {
                    // Sem ação
                } else if (arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.PUB_CHANGE)){

                    // Only a shown pub is acted on: the banner is made visible, pubClosed is
                    // cleared and the banner is loaded. A hidden pub leaves the view as it is.
                    if (playerState.isPubShown()) {
                        viewFinder.id(R.id.bottom_player_pub_and_close_button).visible();
                        pubClosed = false;
                        updateBanner();
                    }

                } else if (arg.equals(pt.vodafone.vodafoneFM.utils.PlayerState.UPDATE_BANNER)){
                    updateBanner();
                }
            }
        });
    }

    private void updateBanner() {

        // Loads only when the banner view is a WebView and the user has not closed it. JavaScript
        // is enabled, and cache and history are cleared before every load so each load fetches the
        // page again.
        if( rootView.findViewById(R.id.banner) instanceof WebView && !this.pubClosed){

            viewFinder.id(R.id.banner).getWebView().getSettings().setJavaScriptEnabled(true);
            viewFinder.id(R.id.banner).getWebView().clearCache(true);
            viewFinder.id(R.id.banner).getWebView().clearHistory();

                viewFinder.id(R.id.banner).getWebView().loadUrl("http://www.radio.example/pub/banner.asp");
        }
    }
}
