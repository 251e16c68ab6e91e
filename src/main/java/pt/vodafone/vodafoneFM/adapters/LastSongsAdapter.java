package pt.vodafone.vodafoneFM.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.b.a.image.NetworkUtils;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.data.LastPlayedSong;
import pt.vodafone.vodafoneFM.utils.PlayerState;
import pt.vodafone.vodafoneFM.services.PlayerService;

/**
 * Rows of recently played songs. A click plays, pauses or resumes a clip through PlayerService,
 * and player changes reach update() to move the row's timeline.
 */
public class LastSongsAdapter extends BaseAdapter implements Observer {
	
	private final Activity activity;
	private final Context context;
	private final List<LastPlayedSong> songs;
	private PlayerState playerController; //Controls player actions.
	private boolean isPlaying, isPaused;
	/**
	 * -100 means no row is playing; list positions are never negative, so it matches none.
	 */
	private int playingPosition;
	/**
	 * The view of the playing row, used to hide or update its timeline. It is reassigned in
	 * getView because rows are recycled.
	 */
	private View currentItemView;
	private HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
	
	/**
	 * Registers with the shared PlayerState, so update() runs on every player change while it
	 * stays registered; the screen showing it removes it from PlayerState when it goes away.
	 */
	public LastSongsAdapter(Context context, Activity activity, List<LastPlayedSong> songs) {
		this.context = context;
		this.activity = activity;
		this.songs = songs;
		
		/* Player state instantiation to control the player actions */
		playerController = PlayerState.getInstance();
		/*Observer to analyse player state*/
		playerController.addObserver(this);
		
		playingPosition = -100;
		isPlaying = false;
		isPaused = false;
	}
	
	/**
	 * Devolve o Tracker do tipo indicado, criando-o na primeira utilizacao
	 */
	private synchronized Tracker getTracker(TrackerType trackerType){
		// Synchronized so each type gets a single Tracker, created on first use. MCR_TRACKER uses
		// mcr_tracker and every other type uses global_tracker, each in its own instance.
		if (!trackers.containsKey(trackerType)) {

			if(trackerType == TrackerType.MCR_TRACKER){
				Tracker t = GoogleAnalytics.getInstance(context).newTracker(R.xml.mcr_tracker);
				trackers.put(trackerType, t);
			} else {
				Tracker t = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
				trackers.put(trackerType, t);
			}
		}

		return trackers.get(trackerType);
	}

	/* Pause the current radio transmission */
	private void pauseStream(){
		// The flags change as soon as the request is sent, before the service acts; update() may
		// adjust them from later player events.
		trackScreen("Rewind - Pause");
		
		Intent intent = new Intent(activity, PlayerService.class);
		intent.putExtra("PAUSE_STREAM", true);
		activity.startService(intent);
		
		isPlaying = false;
		isPaused = true;
	}
	
	/* Play the the selected rewind song; false when there is no data connection and nothing is sent */
	private boolean playSong(LastPlayedSong song){
		trackScreen("Rewind - Play");
		/*In case a song is being played previously, reset the progress bar that plays with the music and blur image*/
        if(isPlaying || isPaused){
        	// Clears the previous row's timeline and blur before another song starts.
        	if(currentItemView != null){
	        	AQuery holder = new AQuery(currentItemView);
	        	(holder.find(R.id.sb_song_timeline)).gone();
	        	(holder.find(R.id.v_last_song_cover_blur)).gone();
        	}
        }
        
		boolean connectivity = NetworkUtils.isConnected(activity);

		//If there is no data connection available, the user will receive that information/
		if (!connectivity){
			// When offline, nothing is sent to the service and the flags keep their values.
			playerController.notifyNoDataConnection();
		//Otherwise, the selected song wille be played.
		} else {
			/* Define the song details */
			String mediaURL = String.format("http://203.0.113.10/vod/media/audios/%s/clips/", "LCAAC");
			
			Intent intent = new Intent(activity, PlayerService.class);
			// Uri.encode escapes every reserved character, '/' included, so 'a b.mp3' becomes
			// 'a%20b.mp3' after '.../audios/LCAAC/clips/'.
			intent.putExtra("MP3_FILE", mediaURL + Uri.encode(song.getMediaUrl()));
			intent.putExtra("MP3_FILE_TITLE", song.getTitle());
			intent.putExtra("MP3_FILE_ARTIST", song.getArtist());
			intent.putExtra("MP3_ALBUM_IMAGE", song.getAlbumImage());
			activity.startService(intent);
			
			isPlaying = true;
			isPaused = false;
		}
		return connectivity;
	}
	
	/* Resume the current rewind song that was paused previously */
	private void resumeStream(){
		trackScreen("Rewind - Play");
		
		Intent intent = new Intent(activity, PlayerService.class);
		intent.putExtra("UNPAUSE_STREAM", true);
		activity.startService(intent);
		
		isPlaying = true;
		isPaused = false;
	}
	
	/**
	 * Each call sends a screen view to both the app tracker and the MCR tracker. The Gemius event
	 * follows only when GOOGLE_ANALYTICS_EXISTS is true (default false), tagged e.g.
	 * 'AppAndroid/Rewind - Play'.
	 */
	public void trackScreen(String screenName) {
		
		//Tracker da aplicação
		Tracker tracker = getTracker(TrackerType.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		//Tracker MCR
		tracker = getTracker(TrackerType.MCR_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		//Evento de audiencia Gemius
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean isGlobalTrackerExist = sharedPreferences.getBoolean("GOOGLE_ANALYTICS_EXISTS", false);
		if (isGlobalTrackerExist) {
			AudienceEvent ae = new AudienceEvent(context);
			ae.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
			ae.addExtraParameter("gA", "AppAndroid/" + screenName);
			ae.sendEvent();
		}
	}
	
	/*Number of items on the list*/
	@Override
	public int getCount() {
		return (songs != null) ? songs.size() : 0;
	}

	/*Item at given position of the list*/
	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	/*Item ID of given position*/
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		/* Se o item da lista for null (nao existe), procedemos a inicializacao baseado no layout pre-definido */
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_last_song, parent, false);
		}

		final AQuery vf = new AQuery(convertView);
		
		/*Last played song without the time line details (to fill later on)*/
		final LastPlayedSong song = songs.get(position);
		
		if(song != null){
			// Title and artist must be non-null for toUpperCase. All three texts are parsed as
			// HTML.
			vf.find(R.id.tv_last_song_hour).text(Html.fromHtml(song.getTimePlayed()));
			vf.find(R.id.tv_last_song_name).text(Html.fromHtml(song.getTitle().toUpperCase()));
			vf.find(R.id.tv_last_song_artist).text(Html.fromHtml(song.getArtist().toUpperCase()));
			
			/*Time line of currently song playing*/
			if(playingPosition == position){
				// Recycled rows may still show another row's timeline. So the playing row shows it
				// and takes over currentItemView, while every other row hides it.
				vf.find(R.id.sb_song_timeline).visible();
				vf.find(R.id.v_last_song_cover_blur).visible();
				currentItemView = convertView;
			} else{
	        	(vf.find(R.id.sb_song_timeline)).gone();
	        	(vf.find(R.id.v_last_song_cover_blur)).gone();
			}

			/*Song Details*/
			if(song.getAlbumImage() != null && !song.getAlbumImage().equalsIgnoreCase("")){
				/*While the list is scrolling, the remote album image is not loaded yet*/
				boolean delayImage = vf.shouldDelay(position, convertView, parent, "http://www.radio-station.example/upload/album/" + song.getAlbumImage());
				// When shouldDelay is true the placeholder stays while the list scrolls; otherwise
				// the 100x100 resized image is fetched.
				if(delayImage){
					
					/*Setting the album image*/
					Bitmap icon = vf.getCachedImage(R.drawable.noalbum);
					vf.find(R.id.iv_last_song_album_image).image(icon, Float.MAX_VALUE);
					
				} else{
					
					vf.id(R.id.iv_last_song_album_image)
					.image("http://www.radio-station.example/global_aspx/resize.aspx?h=100&w=100&img=/upload/album/" 
							+ song.getAlbumImage(), true, true, 0, R.drawable.noalbum, null, -1, Float.MAX_VALUE);
					
				}

			} else{
				
				vf.find(R.id.iv_last_song_album_image).image(R.drawable.noalbum);
				
			}
			
			// A click on the tracked row pauses it while playing and resumes it otherwise; any
			// other row starts its own song. A song with no media URL only reports playback
			// stopped, and a file already playing is reported as changed before the switch.
			vf.find(R.id.ll_last_song_container).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					/*Case its currently playing and wants to pause*/
					if(isPlaying == true && (playingPosition != -100) && (playingPosition == position)){
						pauseStream();
					} else{
						
						/*Case its paused and wants to resume it*/
						if(isPlaying == false && (playingPosition != -100) && (playingPosition == position)){
							
							resumeStream();
							
						} else{
							
							//Case the selected song has no media URL (null value)
							if(song.getMediaUrl() == null){
					        	playerController.notifyPlaybackStopped();
							} else{
								
								/*In case a song is being played, switch songs*/
								if(playerController.getState() == com.b.a.player.PlayerState.PlayerPlayingFile){
									playerController.notifySongChanged();
								}
								
								// Without a data connection nothing starts, so the row stays as it was.
								if (!playSong(song)) {
									return;
								}
								
					        	/*Progress bar*/
					        	(vf.find(R.id.sb_song_timeline)).visible().getProgressBar().setIndeterminate(true);
					        	/*Blur image*/
					        	(vf.find(R.id.v_last_song_cover_blur)).visible();
								
					        	currentItemView = v;
					        	// Recorded after playSong, so the next click on this row pauses or
					        	// resumes instead of restarting.
					        	playingPosition = position;
								
							}
						}
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Acts only while a row is tracked. data is compared with equals against int codes, so it must
	 * be non-null. The progress bar is capped at 30000 ms.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Cada vez que alguma coisa aconteca por causa do player, este observable eh actualizado com
		// o estado do player, tal como, ao parar, depois de pausar, ou quando terminar de receber dados
		// A cada alteracao do estado do player, faremos accoes dependendo do novo estado
		if(currentItemView != null){
			AQuery holder = new AQuery(currentItemView);
			
			/* Ao receber informacao relativamente ao MediaPlayer e a sua duracao, informavao essa que eh passada como valor do progresso */
			if (data.equals(PlayerState.PLAYER_PROGRESS_CHANGED)) {
				/* verifica se a posicao atual eh maior que 30 segundos */
				if (playerController.getPosition() >= 30000) {
					/* o progresso tem no maximo 30 segundos */
					(holder.find(R.id.sb_song_timeline)).getProgressBar().setMax(30000);
				} else {
					/* o progresso tem no maximo 30 segundos */
					(holder.find(R.id.sb_song_timeline)).getProgressBar().setMax(30000);
				}

				(holder.find(R.id.sb_song_timeline)).getProgressBar().setIndeterminate(false);
				(holder.find(R.id.sb_song_timeline)).getProgressBar().setProgress(playerController.getPosition());
				
			} else if (data.equals(PlayerState.PLAYER_STREAMING_BUFFERING)) {

        		/*Reset progress bar and blur image*/
				(holder.find(R.id.sb_song_timeline)).gone();
				(holder.find(R.id.v_last_song_cover_blur)).gone();

				// Each of these resets hides the row's timeline and returns to the no-song state.
				playingPosition = -100;
				isPlaying = false;
				isPaused = false;
				
        	} else if(data.equals(PlayerState.SONG_CHANGED) && playerController.getState() == com.b.a.player.PlayerState.NoPlayer) {
        		
        		(holder.find(R.id.sb_song_timeline)).gone();
        		(holder.find(R.id.v_last_song_cover_blur)).gone();

        		playingPosition = -100;
    			isPlaying = false;
    			isPaused = false;
        		
			} else if(data.equals(PlayerState.SONG_CHANGED) && playerController.getState() == com.b.a.player.PlayerState.PlayerStartingStream) {
        		
        		(holder.find(R.id.sb_song_timeline)).gone();
        		(holder.find(R.id.v_last_song_cover_blur)).gone();

        		playingPosition = -100;
    			isPlaying = false;
    			isPaused = false;
        		
			} else if (data.equals(PlayerState.SONG_CHANGED) && playerController.getState() == com.b.a.player.PlayerState.PlayerPlayingStream) {
					
				(holder.find(R.id.sb_song_timeline)).gone();
				(holder.find(R.id.v_last_song_cover_blur)).gone();

				playingPosition = -100;
				isPlaying = false;
				isPaused = false;
					
			} else if(playerController.getState() == com.b.a.player.PlayerState.PlayerPaused && isPaused == false){
				
    			// A pause coming from the player side is mirrored here, so the next click on the
    			// row resumes.
    			isPlaying = false;
    			isPaused = true;
    			
			}
		}
	}
	
	/**
	 * Keys for getTracker; only MCR_TRACKER has its own configuration.
	 */
	private enum TrackerType {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, MCR_TRACKER
	}
}
