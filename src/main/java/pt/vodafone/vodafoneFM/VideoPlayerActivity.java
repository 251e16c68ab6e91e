package pt.vodafone.vodafoneFM;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.b.a.audio.AudioFocusManager;
import com.b.a.image.AudioFocusListener;

/**
 * Plays one video URL from the intent, in the VideoView or, for YouTube embed URLs, in the
 * WebView, and only after audio focus is granted. A phone call or a loss of focus pauses the
 * VideoView or ends the activity for an embed.
 */
public class VideoPlayerActivity extends Activity implements AudioFocusListener{

	/**
	 * Views
	 */
	private VideoView videoView; // View de video para videos normais
	private WebView webView; // WebView para videos embeded do youtube

	/**
	 * Controladores
	 */
	private MediaController mediaController; // Controladora dos videos normais
	private CustomViewChromeClient webChromeClient; // Controladora dos webchrome do youtube

	/**
	 * Controlo
	 */
	private boolean isYoutubeEmbed = false; // Indica se eh um embed do youtube ou um video normal

	/**
	 * Focus
	 */
	private AudioFocusState focusState = AudioFocusState.NoFocusNoDuck; // Estado do focus
	private AudioFocusManager audioFocusHelper; // Pedidos de focus
	private int savedVolume; // Volume antes da interrupcao da musica
	private boolean volumeDucked = false; // Indica se o volume esta baixado por uma perda de focus
	/**
	 * Starts at NoFocusNoDuck and becomes Focused only after a granted request in onCreate or a
	 * call to onFocusGained.
	 */
	enum AudioFocusState {
		NoFocusNoDuck,
		NoFocusCanDuck,
		Focused;
	};

	/**
	 * Fullscreen
	 */
	private  View customView; // View de fullscreen
	private  FrameLayout customViewContainer; // Layout que contem a view
	private android.webkit.WebChromeClient.CustomViewCallback customViewCallback; // Controladora da view de fullscreen

	private Context appContext;
	private PhoneStateListener mPhoneStateListener; // Listener das chamadas, removido no onDestroy

	/**
	 * Controla a musica, baixando o volume para um valor minimo ou pausando
	 * tanto a musica como o video
	 */
	private void applyFocusState() {
		// Acts on the focusState the caller already stored, so that field must be set before this
		// runs. Ducking saves the music volume and sets it to 1, and regaining focus writes the
		// saved value back, e.g. 9 to 1 and back to 9. A loss that follows a duck keeps the volume
		// saved before the duck.
		AudioManager am = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		if (focusState == AudioFocusState.NoFocusNoDuck) {
			// Guarda o volume atual do dispositivo
			if (!volumeDucked)
				savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

			// A normal video is paused and the activity stays open. An embed cannot be paused from
			// here, so it is unloaded and the activity finishes.
			if(!isYoutubeEmbed){
				// Verifica se o videoView esta nulo
				if (videoView != null) {
					// Pausa o video, se possivel, senao, para de tocar
					if (videoView.isPlaying()) {
						// stopPlayback releases the player, so a stream that cannot pause will not
						// resume without setting the URI again.
						if (videoView.canPause()) {
							videoView.pause();
						} else {
							videoView.stopPlayback();
						}
					}
				}
			} else {
				// Verifica se o webView esta nulo
				if (webView != null) {
					// Para o loading do webView
					webView.stopLoading();
					// Forca o fecho do embed
					webView.loadUrl("");
					webChromeClient = null;
					// Liberta audio focus para o resto do sistema
					updateFocusState();
					// Termina a atividade
					finish();
				}
			}
		} else if (focusState == AudioFocusState.NoFocusCanDuck) {
			// Guarda o volume atual do dispositivo
			if (!volumeDucked)
				savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeDucked = true;

			// Define o volume para o minimo possivel
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 1,
					AudioManager.FLAG_PLAY_SOUND);
		} else {
			// repoe o volume para o estado normal
			am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
					AudioManager.FLAG_PLAY_SOUND);
			volumeDucked = false;
		}
	}

	/**
	 * Liberta o focus para o resto do sistema
	 */
    private void updateFocusState() {
    	//Liberta o focus da musica
    	if (focusState == AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            focusState = AudioFocusState.NoFocusNoDuck;
	}

	/**
	 * The new state is stored before applyFocusState runs because that method reads it. canDuck
	 * chooses between lowering the volume and stopping playback.
	 */
	@Override
	public void onTransientLoss(boolean canDuck) {
		// Guarda o estado do focus anterior
		focusState = canDuck ? AudioFocusState.NoFocusCanDuck
				: AudioFocusState.NoFocusNoDuck;
		// Aplica o novo estado do focus
		applyFocusState();
	}

	/**
	 * Only the saved volume is restored here; a paused VideoView is not started again.
	 */
	@Override
	public void onFocusGained() {
    	//Guarda o focus no momento
		focusState = AudioFocusState.Focused;
		//Verifica o estado do focus
		applyFocusState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		appContext = getApplicationContext();
    	//Instancia do audio focus
		audioFocusHelper = new AudioFocusManager(appContext, this);

		/* Listener das chamadas para poder verificar se o estado de chamadas mudou(Telefone a tocar,...) */
		mPhoneStateListener = new PhoneStateListener() {
			// Ringing and off-hook pause the VideoView or end an embed, as applyFocusState does.
			// Idle does nothing, so playback is not resumed when the call ends.
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:
						// Verifica se eh um embed ou um video normal
						if(!isYoutubeEmbed){
							// Verifica se o videoView esta nulo
							if (videoView != null) {
								// Pausa o video, se possivel, senao, para de tocar
								if (videoView.isPlaying()) {
									if (videoView.canPause()) {
										videoView.pause();
									} else {
										videoView.stopPlayback();
									}
								}
							}
						} else {
							// Verifica se o webView esta nulo
							if (webView != null) {
								// Para o loading do webView
								webView.stopLoading();
								// Forca o fecho do embed
								webView.loadUrl("");
								// Anula a controladora da webView
								webChromeClient = null;
								// Liberta audio focus para o resto do sistema
								updateFocusState();
								// Termina a atividade
								finish();
							}
						}
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// Verifica se eh um embed ou um video normal
						if(!isYoutubeEmbed){
							// Verifica se o videoView esta nulo
							if (videoView != null) {
								// Pausa o video, se possivel, senao, para de tocar
								if (videoView.isPlaying()) {
									if (videoView.canPause()) {
										videoView.pause();
									} else {
										videoView.stopPlayback();
									}
								}
							}
						} else {
							// Verifica se o webView esta nulo
							if (webView != null) {
								// Para o loading do webView
								webView.stopLoading();
								// Forca o fecho do embed
								webView.loadUrl("");
								// Anula a controladora da webView
								webChromeClient = null;
								// Liberta audio focus para o resto do sistema
								updateFocusState();
								// Termina a atividade
								finish();
							}
						}
						break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};

    	/* Inicializa o telephone manager */
		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			// Without a TelephonyManager no call listener is set up and playback carries on during
			// calls.
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		/* Recebe dados do intent, como a url do video */
		String urlVideo = this.getIntent().getStringExtra("VIDEO_URL");

		videoView = (VideoView) findViewById(R.id.vv_VideoPlayer);
		webView = (WebView) findViewById(R.id.wv_videoPlayer);

		// Nothing is loaded unless focus is granted. If it is refused, both views stay visible
		// with nothing playing. The intent must carry VIDEO_URL, because the startsWith call below
		// needs a non-null string.
		if (focusState != AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
			// Only URLs that start exactly with the http youtube.com/embed/ prefix go to the
			// WebView; any other form, https included, plays in the VideoView. '?html5=1' is
			// appended with a '?', so the embed URL is expected to carry no query of its own.
			focusState = AudioFocusState.Focused;

			// Verifica se a url eh para um video do youtube
			if (urlVideo.startsWith("http://www.youtube.com/embed/")) {
				// Definido que eh um video embed do youtube
				isYoutubeEmbed = true;

				// Esconde a view do video normal
				videoView.setVisibility(View.GONE);

				// Instancia d controladora do WebView
				webChromeClient = new CustomViewChromeClient();

				// Ativa o javascript no webview
				webView.getSettings().setJavaScriptEnabled(true);
				// Coloca a controladora do WebView
				webView.setWebChromeClient(webChromeClient);
				// Faz o load do endereco no WebView
				webView.loadUrl(urlVideo + "?html5=1");
			// Eh um video normal
			} else {
				// Esconde a view do youtube
				webView.setVisibility(View.GONE);
				// Instancia do media controller para controlar opcoes do video normal
				mediaController = new MediaController(this);
				// Define o URL
				videoView.setVideoURI(Uri.parse(urlVideo));
				// Define a controladora
				videoView.setMediaController(mediaController);
				// Faz o focus no videoview
				videoView.requestFocus();
				// Comeca a tocar o video
				videoView.start();
			}

		}
	}

	/**
	 * Every pause ends the activity, so leaving the screen stops playback for good. The embed is
	 * unloaded and focus is given back before finish().
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(isYoutubeEmbed){
			// Para o loading do webView
			webView.stopLoading();
			// Forca o fecho do embed
			webView.loadUrl("");
			// Anula a controladora da webView
			webChromeClient = null;
		}
		// Liberta audio focus para o resto do sistema
		updateFocusState();
		// Termina a atividade
		finish();
	}

	/**
	 * Deixa de receber eventos de chamadas, pois o listener foi registado no onCreate
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Controladora da webView para colocar o embed em fullscreen
	 */
	private class CustomViewChromeClient extends WebChromeClient {

		// Layout params
		final FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Metodo que trata de esconder o Fullscreen
		@Override
		public void onHideCustomView() {
			// A hide with nothing shown is ignored. customView, customViewContainer and
			// customViewCallback are set together, so all three are non-null past this check.
			if (customView == null)
				return;

			customView.setVisibility(View.GONE);
			customViewContainer.removeView(customView);
			customView = null;
			customViewContainer.setVisibility(View.GONE);
			// Repoe o layout da atividade, que contem a webView
			setContentView((View) webView.getParent());
			customViewCallback.onCustomViewHidden();
		}

		// Metodo para ve o video em Fullscreen
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one fullscreen view at a time: a second request is declined by reporting it
			// hidden at once.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}

			customViewContainer = new FrameLayout(VideoPlayerActivity.this);
			customViewContainer.setLayoutParams(fullscreenLayoutParams);
			customViewContainer.setBackgroundColor(Color.BLACK);
			// The same MATCH_PARENT params make both the container and the view fill the screen,
			// over a black background.
			view.setLayoutParams(fullscreenLayoutParams);

			customViewContainer.addView(view);
			customView = view;
			customViewCallback = callback;
			customViewContainer.setVisibility(View.VISIBLE);
			// The container replaces the whole content view, so the activity layout is detached
			// while in fullscreen; onHideCustomView puts it back.
			setContentView(customViewContainer);
		}
	}
}
