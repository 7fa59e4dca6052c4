package com.branelor.media.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;
import android.widget.Toast;

import com.branelor.App;
import com.branelor.R;
import com.branelor.theme.ThemeColorSource;
import com.branelor.media.MediaService;
import com.branelor.media.MediaUtils;
import com.branelor.media.model.MusicProvider;
import com.branelor.media.model.MusicRepository;
import com.branelor.media.model.QueueItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerBridge {
    static final String LOG_TAG = MediaPlayerBridge.class.getSimpleName();

    /**
     * Package-private, so the task and callback classes in this package, which each receive this
     * bridge, can read these fields.
     */
    FragmentActivity activity;
    WebView webView;

    MediaBrowserCompat mediaBrowser;
    MediaControllerCompat mediaController;

    /**
     * transportControls and playbackState are never assigned in this class; while they are null,
     * each transport command here sends nothing and togglePlayPause is ignored.
     */
    MediaControllerCompat.TransportControls transportControls;
    PlaybackStateCompat playbackState;

    /**
     * Handle of the periodic progress task, kept so it can be cancelled; it is not cleared after
     * cancelling.
     */
    private ScheduledFuture progressFuture;
    private ScheduledExecutorService executor;
    /**
     * -1 means no track duration is known yet, which makes scrubTo skip seeking;
     * updateCurrentTrack sets it in ms.
     */
    private long durationMs = -1;
    /**
     * Duration in whole seconds as text, sent again to the page with each custom-action state
     * update.
     */
    private String durationText = "-1";
    /**
     * Url of the current track; it keeps its last value after clearTrackInfo, which only blanks
     * the page fields.
     */
    private String currentUrl = "";

    /**
     * Volatile so a write on one thread is seen at once when getConnectDelay reads it;
     * attachWebView sets CONNECTING before connecting.
     */
    volatile StateMediaBrowser connectState =
            StateMediaBrowser.CONNECT_STATE_DISCONNECTED;

    private MusicProvider musicProvider;

    // Falls back to dark gray when the color is too light to be readable.
    private int pickReadableColor(ThemeColorSource colorSource, Activity activity) {
        // The same gray is returned when either argument is null.
        int result = 0xFF444444;
        if (colorSource != null && activity != null) {
            int accentColor = colorSource.getColor(activity);
            // Darkness is 1 minus the luma from the 0.299, 0.587 and 0.114 weights over 0..255
            // channels. Pure red 0xFFFF0000 gives 1 - 76.2/255 = 0.70, so red is kept. Mid gray
            // 0xFF808080 gives 1 - 128/255 = 0.498, just under 0.5, so the fallback gray is used.
            double darkness = 1 -
                    (0.299 * Color.red(accentColor) + 0.587 * Color.green(accentColor) +
                            0.114 * Color.blue(accentColor)) / 255;
            if (darkness < 0.5) {
                result = 0xFF444444;
            } else {
                result = accentColor;
            }
        }
        return result;
    }

    /**
     * The provider comes from MusicRepository rather than being created here, and every queue and
     * page call below goes to it.
     */
    public MediaPlayerBridge() {
        musicProvider = MusicRepository.getInstance().getMusicProvider();
    }

    private int parseNumberSuffix(String operation, int offset) {
        int result = -1;
        if (operation.length() > offset) {
            try {
                result = Integer.valueOf(operation.substring(offset));
            } catch (NumberFormatException nfe) {
                reportError(nfe.getMessage());
            }
        }
        return result;
    }

    /**
     * Turns a playback state into page updates: it sends a label under mm_playerState, starts the
     * progress timer only for PLAYING and stops it otherwise, and clears the track fields for
     * stopped, error, connecting, none and unknown states. A null state is ignored.
     */
    void handlePlaybackState(PlaybackStateCompat state) {
        if (state != null) {
            MediaUtils.log(LOG_TAG, "onPlaybackStateChanged ", state.toString());
            String playerState = "";
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING: {
                    playerState = "PLAY";
                    startProgressTimer();
                }
                break;

                case PlaybackStateCompat.STATE_PAUSED: {
                    stopProgressTimer();
                    playerState = "PAUSE";
                }
                break;

                case PlaybackStateCompat.STATE_BUFFERING: {
                    stopProgressTimer();
                    playerState = "BUFFERING";
                }
                break;

                case PlaybackStateCompat.STATE_STOPPED: {
                    stopProgressTimer();
                    clearTrackInfo();
                    playerState = "STOP";
                }
                break;

                case PlaybackStateCompat.STATE_ERROR: {
                    stopProgressTimer();
                    playerState = "ERROR";
                    clearTrackInfo();
                }
                break;

                case PlaybackStateCompat.STATE_CONNECTING: {
                    clearTrackInfo();
                    stopProgressTimer();
                    playerState = "CONNECTING";
                }
                break;

                case PlaybackStateCompat.STATE_NONE: {
                    stopProgressTimer();
                    clearTrackInfo();
                    playerState = "NONE";
                }
                break;
                default: {
                    clearTrackInfo();
                    stopProgressTimer();
                    playerState = "NONE";
                }
                break;
            }
            if (!playerState.isEmpty()) {
                evaluateInWebView("mm_playerState", playerState);
            }
            // Only the first custom action is read. Its extras carry volume, mute, repeat, shuffle
            // and hide-details values, and the cached duration text and url from
            // updateCurrentTrack are sent again alongside them.
            List<PlaybackStateCompat.CustomAction> customActions = state.getCustomActions();
            if (customActions != null && !customActions.isEmpty()) {
                PlaybackStateCompat.CustomAction action = customActions.get(0);
                Bundle actionExtras = action.getExtras();
                if (actionExtras != null) {
                    String volume = actionExtras.getString("KEY_VOLUME", "");
                    boolean isMute = actionExtras.getBoolean("KEY_STATE_MUTE", false);
                    // An empty volume is not sent, unlike mute, which always goes out as true or
                    // false.
                    if (!volume.isEmpty()) {
                        evaluateInWebView("mm_volume", volume);
                    }
                    evaluateInWebView("mm_currentTrackDuration", durationText);
                    evaluateInWebView("mm_currentTrack", currentUrl);
                    evaluateInWebView("mm_mute", String.valueOf(isMute));
                    String repeatMode = actionExtras.getString("mm_repeat");
                    evaluateInWebView("mm_repeat", repeatMode);
                    String shuffleMode = actionExtras.getString("mm_shuffle");
                    evaluateInWebView("mm_shuffle", shuffleMode);
                    String hideDetailsMode = actionExtras.getString("mm_hide_details");
                    evaluateInWebView("mm_hide_details", hideDetailsMode);
                }
            }
            // Any state other than ERROR blanks the error description, so an old error message
            // disappears once playback moves on.
            if ("ERROR".equals(playerState)) {
                evaluateInWebView("mm_errorDescription", String.valueOf(state.getErrorMessage()));
                clearTrackInfo();
            } else {
                evaluateInWebView("mm_errorDescription", "");
            }
            // NONE also covers unknown states, and for these the queue is pushed to the page
            // again.
            if ("NONE".equals(playerState)) {
                clearTrackInfo();
                publishQueue();
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Even a 0 ms delay makes the task run later, after the current call returns.
     */
    private void runDelayed(Runnable task) {
        new Handler().postDelayed(task, getConnectDelay());
    }

    /**
     * Posts to the WebView so the work runs on its UI thread; calls made before a WebView is set
     * are dropped.
     */
    void evaluateInWebView(String key, String value) {
        if (webView != null) {
            webView.post(new EvaluateJsTask(this, key, value));
        }
    }

    private void setMuted(boolean mute) {
        runDelayed(new SetMuteTask(this, mute));
    }

    private void addToQueue(String operation) {
        try {
            final String dataString = URLDecoder.decode(operation, "UTF-8");
            String data = "json://";
            final int offset = "mm-addtoqueue://".length() + data.length();
            if (dataString.length() > offset) {
                if (musicProvider != null) {
                    data = dataString.substring(offset);
                    boolean isImported = musicProvider.addItemToQueue(data);
                    if (isImported) {
                        publishQueue();
                    }
                }
            }
        } catch (UnsupportedEncodingException uex) {
            MediaUtils.log(LOG_TAG, uex.getMessage());
        }

    }

    /**
     * The offset is 18 + 7 = 25 characters, and no URL decoding is done at this step. The queue is
     * republished whenever the provider returns true, which covers every valid JSON body,
     * including one that matches no item.
     */
    private void removeFromQueue(String operation) {
        String data = "json://";
        final int offset = "mm-remfromqueue://".length() + data.length();
        if (operation.length() > offset) {
            data = operation.substring(offset);
            boolean isDeleted = musicProvider.removeItemFromQueue(data);
            if (isDeleted) {
                publishQueue();
            }
        }

    }

    /**
     * Same pattern with an offset of 21 + 7 = 28, and the body must be {"music":[...]}. A true
     * result, even when every entry was a duplicate, republishes the queue.
     */
    private void addItemsToQueue(String operation) {
        try {
            final String dataString = URLDecoder.decode(operation, "UTF-8");
            String data = "json://";
            final int offset = "mm-additemstoqueue://".length() + data.length();
            if (dataString.length() > offset) {
                if (musicProvider != null) {
                    data = dataString.substring(offset);
                    boolean isImported = musicProvider.importQueue(data);
                    if (isImported) {
                        publishQueue();
                    }
                }
            }
        } catch (UnsupportedEncodingException uex) {
            MediaUtils.log(LOG_TAG, uex.getMessage());
        }
    }

    /**
     * The page receives URL-encoded JSON, or the plain text {} when the queue is empty.
     */
    private void publishQueue() {
        if (musicProvider != null) {
            evaluateInWebView("mm_queue", musicProvider.exportQueue());
        }
    }

    /**
     * A missing or non-numeric mode still schedules the task, with -1 as the mode.
     */
    private void applyRepeatMode(String operation) {
        final int offset = "mm-repeat://".length();
        int mode = parseNumberSuffix(operation, offset);
        runDelayed(new SetRepeatTask(this, mode));
    }

    private void applyShuffleMode(String operation) {
        final int offset = "mm-shuffle://".length();
        int mode = parseNumberSuffix(operation, offset);
        runDelayed(new SetShuffleTask(this, mode));
    }

    private void applyHideDetails(String operation) {
        final int offset = "mm-hide-details://".length();
        int mode = parseNumberSuffix(operation, offset);
        runDelayed(new SetHideDetailsTask(this, mode));
    }

    /**
     * The timer is stopped even when no transport controls are set.
     */
    final void pause() {
        if (this.transportControls != null) {
            this.transportControls.pause();
        }
        stopProgressTimer();
    }

    /**
     * The stored duration is in ms: the text gives it in seconds, and durationMs keeps it for
     * seeking.
     */
    final void updateCurrentTrack(String trackId) {
        // An id that is not in the queue leaves the previous duration and url in place. Example:
        // 215000 ms gives durationText "215".
        QueueItem item = musicProvider.findItem(trackId);
        if (item != null) {
            MediaMetadataCompat metadata = item.getMetadata();
            this.durationMs = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            this.durationText = String.valueOf(this.durationMs / 1000);
            this.currentUrl = item.getUrl();
            evaluateInWebView("mm_currentTrackDuration", this.durationText);
            evaluateInWebView("mm_currentTrack", this.currentUrl);
        }
    }

    /**
     * The timer restarts right away, before the service reports a new state; handlePlaybackState
     * stops it again for any state other than playing.
     */
    final void skipToPrevious() {
        if (this.transportControls != null) {
            this.transportControls.skipToPrevious();
        }
        startProgressTimer();
    }

    final void playFromJson(String data) {
        if (this.transportControls != null) {
            String prefix = "json://";
            int offset = "mm-play://".length() + prefix.length();
            if (data.length() > offset) {
                String operation = data.substring(offset);
                try {
                    String playable = null;
                    Bundle extras = new Bundle();
                    JSONObject json = new JSONObject(operation);
                    // "id" is used over "url", and the urlId extra tells the receiver which of the
                    // two playable holds. JSON with neither key sends no command, though the timer
                    // still starts.
                    if (json.has("id")) {
                        playable = json.getString("id");
                        extras.putBoolean("urlId", false);
                    } else if (json.has("url")) {
                        playable = json.getString("url");
                        extras.putBoolean("urlId", true);
                    }
                    if (playable != null) {
                        this.transportControls.playFromMediaId(playable, extras);
                    }
                } catch (JSONException jex) {
                    MediaUtils.log(LOG_TAG, jex.getMessage());
                }
            } else {
                this.transportControls.play();
            }
            startProgressTimer();
        }
    }

    final void skipToNext() {
        if (this.transportControls != null) {
            this.transportControls.skipToNext();
        }
        startProgressTimer();
    }

    /**
     * Ignored until a playback state is known; the playing state pauses, and paused or any other
     * state starts playback.
     */
    final void togglePlayPause() {
        if (this.playbackState != null) {
            int state = this.playbackState.getState();
            switch (state) {
                case PlaybackStateCompat.STATE_PAUSED:
                    playFromJson("");
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    pause();
                    break;
                default:
                    playFromJson("");
            }
        }
    }

    final void stop() {
        if (this.transportControls != null) {
            this.transportControls.stop();
        }
        stopProgressTimer();
    }

    final void sendCustomAction() {
        if (this.transportControls != null) {
            this.transportControls.sendCustomAction(MediaUtils.getActionRefreshState(App.getContext()), new Bundle());
        }
    }

    final void setVolume(String data) {
        final int offset = "mm-volume://".length();
        boolean showError = true;
        if (data.length() > offset) {
            String valueEx = data.substring(offset);
            if (!valueEx.isEmpty()) {
                try {
                    int position = (int) Float.parseFloat(valueEx);
                    int scrub = position < 100 ? (position >= 0 ? position : 0) : 100;
                    Bundle extras = new Bundle();
                    extras.putInt("KEY_SET_VOLUME", scrub);
                    if (this.transportControls != null) {
                        this.transportControls.sendCustomAction(MediaUtils.getActionSetVolume(App.getContext()), extras);
                    }
                    showError = false;
                } catch (Exception ex) {
                    reportError(ex.getMessage());
                }
            }
        }
        if (showError) {
            Toast.makeText(webView.getContext(), App.getAppResources()
                    .getString(R.string.media_service_invalid_input_params), Toast.LENGTH_LONG).show();
        }
    }

    final void scrubTo(String data) {
        final int offset = "mm-scrub://".length();
        boolean showError = true;
        if (data.length() > offset) {
            String valueEx = data.substring(offset);
            if (!valueEx.isEmpty()) {
                try {
                    int pos = (int) Float.parseFloat(valueEx);
                    int position = pos <= 100 ? (pos >= 0 ? pos : 0) : 100;
                    if (this.durationMs != -1) {
                        long per = position * this.durationMs / 100;
                        if (this.transportControls != null) {
                            this.transportControls.seekTo(per);
                        }
                    }
                    showError = false;
                } catch (Exception ex) {
                    reportError(ex.getMessage());
                }
            }
        }
        if (showError) {
            Toast.makeText(webView.getContext(), App.getAppResources()
                    .getString(R.string.media_service_invalid_input_params), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blanks the page's track, duration, state, volume, mute, repeat and elapsed-time fields;
     * refreshState uses it when no playback state is known.
     */
    private void resetPlayerState() {
        evaluateInWebView("mm_currentTrack", "");
        evaluateInWebView("mm_currentTrackDuration", "");
        evaluateInWebView("mm_playerState", "");
        evaluateInWebView("mm_volume", "");
        evaluateInWebView("mm_mute", "");
        evaluateInWebView("mm_repeat", "");
        evaluateInWebView("mm_ElapsedTime", "");
    }

    /**
     * The message is URL-encoded before it is handed to the page, the same way the queue is sent.
     */
    private void reportError(String errMessage) {
        try {
            evaluateInWebView("mm_errorDescription", URLEncoder.encode(errMessage, "UTF-8"));
            MediaUtils.log(LOG_TAG, errMessage);
        } catch (UnsupportedEncodingException uex) {
            uex.printStackTrace();
        }
        MediaUtils.log(LOG_TAG, errMessage);

    }

    /**
     * Only the page fields are blanked; durationMs and currentUrl keep their values.
     */
    private void clearTrackInfo() {
        evaluateInWebView("mm_currentTrack", "");
        evaluateInWebView("mm_currentTrackDuration", "");
        evaluateInWebView("mm_ElapsedTime", "");
    }

    /**
     * Any running task is cancelled first, so at most one periodic update is active. The first
     * tick comes after 100 ms and then one per second. Nothing is scheduled before attachWebView
     * creates the executor or after release shuts it down.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        if (this.executor != null && !this.executor.isShutdown()) {
            this.progressFuture = executor.scheduleAtFixedRate(new ProgressUpdateTask(this), 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * cancel(false) lets a tick that is already running finish, but stops all later ones.
     */
    private void stopProgressTimer() {
        if (this.progressFuture != null) {
            this.progressFuture.cancel(false);
        }
    }

    /**
     * Built during construction with this bridge, and passed to each MediaBrowserCompat that
     * connect creates.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback =
            new BrowserConnectionCallback(this);

    /**
     * release unregisters it from mediaController.
     */
    MediaControllerCompat.Callback controllerCallback =
            new ControllerCallback(this);

    // Commands wait while the media browser is still connecting.
    private int getConnectDelay() {
        // For example, a command that arrives while connecting runs after 500 ms; in any other
        // state it is posted with no delay.
        return connectState == StateMediaBrowser.CONNECT_STATE_CONNECTING ? 500 : 0;
    }

    /**
     * Connects without a track or page id, then attaches the WebView. The order matters because
     * attachWebView connects the browser that connect creates.
     */
    public void attach(FragmentActivity activity, WebView webView, ThemeColorSource themeColorSource) {
        connect(activity, themeColorSource, null, null);
        attachWebView(webView);
    }

    /**
     * Creates a new media browser bound to MediaService but does not connect it; attachWebView
     * does that. The accent color is chosen here from the theme, and a null trackId or pageId
     * leaves the provider unchanged.
     */
    public void connect(FragmentActivity activity, ThemeColorSource themeColorSource,
                               String trackId, String pageId) {
        this.activity = activity;
        mediaBrowser = new MediaBrowserCompat(this.activity, new ComponentName(this.activity, MediaService.class),
                connectionCallback,
                null);
        musicProvider.setAccentColor(pickReadableColor(themeColorSource, this.activity));
        setCurrentTrackId(trackId);
        addPage(pageId);
    }

    public void attachWebView(WebView webView) {
        this.webView = webView;
        // Marking CONNECTING before connect() makes commands issued in the meantime wait 500 ms; a
        // browser that is already connected is left as it is.
        if (mediaBrowser != null && !mediaBrowser.isConnected()) {
            connectState = StateMediaBrowser.CONNECT_STATE_CONNECTING;
            mediaBrowser.connect();
        }
        // A new executor is created on every call, so the timer works again after release.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    public void addPage(String pageId) {
        if (musicProvider != null && pageId != null) {
            musicProvider.addPage(pageId);
        }
    }

    /**
     * Decodes the URL, normalizes it, records currentPage as the provider's root media id and
     * dispatches on the scheme prefix. Playback commands are deferred through runDelayed, while
     * queue commands run at once because they only touch the provider and the page. Returns true
     * for any recognized prefix whether or not the command succeeds, and false for unknown schemes
     * or a decoding error.
     */
    public boolean handleSchemeUrl(String urlString, FragmentActivity activity,
                                          WebView view, String currentPage) {
        String operation;
        // The view and activity passed here replace the stored ones, so later page updates go to
        // this view.
        this.webView = view;
        this.activity = activity;
        try {
            operation = URLDecoder.decode(urlString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            reportError(e.getMessage());
            return false;
        }
        String playable = MediaUtils.normalizeOperation(operation);
        boolean processed = false;
        musicProvider.setRootMediaId(currentPage);
        if (playable.startsWith("mm-play://")) {
            runDelayed(new PlayCommand(this, playable));
            processed = true;
        } else if (playable.startsWith("mm-stop://")) {
            runDelayed(new StopTask(this));
            processed = true;
        } else if (playable.startsWith("mm-pause://")) {
            runDelayed(new PauseTask(this));
            processed = true;
        } else if (playable.startsWith("mm-next://")) {
            runDelayed(new SkipNextTask(this));
            processed = true;
        } else if (playable.startsWith("mm-prev://")) {
            runDelayed(new SkipPreviousTask(this));
            processed = true;
        } else if (playable.startsWith("mm-toggleplay://")) {
            runDelayed(new TogglePlayTask(this));
            processed = true;
        } else if (playable.startsWith("mm-togglemute://")) {
            runDelayed(new ToggleMuteTask(this));
            processed = true;
        } else if (playable.startsWith("mm-mute://")) {
            setMuted(true);
            processed = true;
        } else if (playable.startsWith("mm-unmute://")) {
            setMuted(false);
            processed = true;
        } else if (playable.startsWith("mm-volume://")) {
            runDelayed(new SetVolumeTask(this, playable));
            processed = true;
        } else if (playable.startsWith("mm-addtoqueue://")) {
            addToQueue(playable);
            processed = true;
        } else if (playable.startsWith("mm-additemstoqueue://")) {
            addItemsToQueue(playable);
            processed = true;
        } else if (playable.startsWith("mm-remfromqueue://")) {
            removeFromQueue(playable);
            processed = true;
        } else if (playable.startsWith("mm-clearqueue://")) {
            // The queue is published even if it was already empty.
            musicProvider.clearQueue();
            publishQueue();
            processed = true;
        } else if (playable.startsWith("mm-scrub://")) {
            runDelayed(new ScrubTask(this, playable));
            processed = true;
        } else if (playable.startsWith("mm-repeat://")) {
            applyRepeatMode(playable);
            processed = true;
        } else if (playable.startsWith("mm-shuffle://")) {
            applyShuffleMode(playable);
            processed = true;
        } else if (playable.startsWith("mm-hide-details://")) {
            applyHideDetails(playable);
            processed = true;
        }
        return processed;
    }

    /**
     * Sends the queue again, and blanks the player fields when no playback state has arrived yet.
     */
    public void refreshState() {
        publishQueue();
        if (playbackState == null) {
            resetPlayerState();
        }
    }

    public void setCurrentTrackId(String trackId) {
        if (musicProvider != null && trackId != null) {
            musicProvider.setCurrentTrackId(trackId);
        }
    }

    public boolean hasPage(String pageId) {
        return pageId != null && !pageId.isEmpty() && musicProvider.hasPage(pageId);
    }

    /**
     * Unregisters the callback, disconnects, stops the timer, then shuts the executor down and
     * nulls it, so startProgressTimer does nothing until attachWebView makes a new one. Errors
     * from unregistering are reported to the page rather than thrown.
     */
    public void release() {
        if (mediaController != null && controllerCallback != null) {
            try {
                mediaController.unregisterCallback(controllerCallback);
            } catch (Exception e) {
                reportError(e.getMessage());
            }
        }
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        stopProgressTimer();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

    }
}
