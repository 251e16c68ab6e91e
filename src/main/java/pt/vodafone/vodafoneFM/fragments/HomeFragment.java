/*
 * Shows the album cover of the current music stream and reserves room for the banner, following
 * the PlayerState singleton as an observer. onCreateView inflates the layout, registers the
 * observer and sets the first cover. update then routes state changes to resetAlbumArt, stream
 * changes to updateAlbumArt, and banner changes to the placeholder toggle plus updateAlbumArt,
 * each posted to the UI thread. shownSongTitle is the state the two cover methods share, so the
 * same title is not loaded twice.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.androidquery.AQuery;

import java.util.Observable;
import java.util.Observer;

import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.utils.PlayerState;

public class HomeFragment extends BaseFragment implements Observer {

	private MainActivity activity;
	private AQuery views;

	private View rootView;
	
	private PlayerState playerManager;
	
	private String shownSongTitle;

	
    /**
     * shownSongTitle holds the last song title shown, compared ignoring case. The cover is
     * reloaded only when the title changes. Setting it to "" or null forces the next call to
     * reload.
     */
    private void updateAlbumArt(PlayerState playerManager) {
		
		// Before the view exists nothing is drawn; clearing the title makes the next call load the
		// cover.
		if(this.views==null) {
			this.shownSongTitle = "";
			return;
		}
		
		if(playerManager==null||playerManager.getStream()==null) {
			this.shownSongTitle = "";
			return;
		}
		
		// Only a music stream that is playing or starting shows its own cover; any other case
		// shows the default image.
		if (playerManager.getStream().isMusic()
				&& (playerManager.getState() == com.b.a.player.PlayerState.PlayerPlayingStream || playerManager
						.getState() == com.b.a.player.PlayerState.PlayerStartingStream)) {

			if (!playerManager.getStream().getTitle().equalsIgnoreCase(shownSongTitle)) {
				shownSongTitle = playerManager.getStream().getTitle();

				Bitmap placeholder = views.getCachedImage(R.drawable.noalbum);

				// An empty album image name shows the placeholder instead of a remote cover.
				if (!playerManager.getStream().getAlbumImage().equals("")) {
					
					// The URL is the album upload path plus the image name, cached in memory and
					// on disk, with noalbum as the fallback and the placeholder shown while
					// loading.
					views.id(R.id.home_iv_capa_album).image("http://www.radio.example/upload/album/"
                                    + playerManager.getStream().getAlbumImage(), true, true,
							0, R.drawable.noalbum, placeholder, -1,
							Float.MAX_VALUE);
				} else {
					views.id(R.id.home_iv_capa_album).image(placeholder,
							Float.MAX_VALUE);
				}
			}

		} else {
			// If there is no album art of the track that is being played, we
			// show the default one.

				Bitmap def = views.getCachedImage(R.drawable.noalbum);
				views.id(R.id.home_iv_capa_album).image(def, Float.MAX_VALUE);


		}
	}
	
	private void resetAlbumArt(PlayerState playerManager) {
		
		// Acts only when the player is neither playing nor starting; in the starting state, for
		// example, nothing changes.
		if ((playerManager.getState() != com.b.a.player.PlayerState.PlayerPlayingStream && playerManager
				.getState() != com.b.a.player.PlayerState.PlayerStartingStream)) {

	
				Bitmap def = views.getCachedImage(R.drawable.noalbum); 
			views.id(R.id.home_iv_capa_album).invisible().image(def, Float.MAX_VALUE);
			
			
			
			// A null title makes the next updateAlbumArt call reload the cover.
			shownSongTitle = null;
			
		}
	}
	
	@Override
	public String getTitle() {
		return isAdded() ? getString(R.string.app_name_ucase) : "";
	}
	
	
	
	@Override
	public void release() {
		this.playerManager.deleteObserver(this);

	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = (MainActivity) activity;
		this.activity.updateTitle(this);
	}
	

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	
	playerManager = PlayerState.getInstance();
	playerManager.addObserver(this);
	
	rootView = inflater.inflate(R.layout.fragment_home, container, false);
	
	views = new AQuery(rootView);
	
	shownSongTitle = null;

	// Only the playing state loads the cover here; a starting stream goes to resetAlbumArt, which
	// leaves the image unchanged.
	if (playerManager.getState() == com.b.a.player.PlayerState.PlayerPlayingStream) {
		updateAlbumArt(playerManager);
	} else {
			
			resetAlbumArt(playerManager);
	}
	
		if(rootView.findViewById(R.id.banner) instanceof WebView) {
			views.id(R.id.banner).getWebView().getSettings().setJavaScriptEnabled(true); 
			views.id(R.id.banner).getWebView().loadUrl("http://www.radio.example/pub/banner.asp");
		}

	// banner_invisible follows the player's banner-shown flag.
	if (playerManager.isPubShown()) {
		views.id(R.id.banner_invisible).visible();
	} else {
		views.id(R.id.banner_invisible).gone();
	}

	
	return rootView;
    }

	@Override
	public void onDetach() {
		super.onDetach();
		this.playerManager.deleteObserver(this);

	}



	@Override
	public void update(Observable observable, Object o) {
		
		// Any other notification value is ignored; each handled one is posted to the UI thread
		// because it changes views.
		if(o.equals(PlayerState.PLAYER_STATE_CHANGED)) {
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetAlbumArt(playerManager);

				}
			});
			
		
		} else if(o.equals(PlayerState.STREAM_CHANGED)) {
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateAlbumArt(playerManager);
				}
			});
			
		// 120: banner visibility changed
		} else if(o.equals(PlayerState.PUB_CHANGE)) {

			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (playerManager.isPubShown()) {
							views.id(R.id.banner_invisible).visible();
						} else {
							views.id(R.id.banner_invisible).gone();
						}

						updateAlbumArt(playerManager);


						// The relayout applies the changed visibility of banner_invisible.
						rootView.requestLayout();
					}
				});

		}
		
		
		
	}
	
}
