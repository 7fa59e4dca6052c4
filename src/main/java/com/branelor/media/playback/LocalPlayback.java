package com.branelor.media.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.branelor.media.MediaService;
import com.branelor.media.MediaUtils;
import com.branelor.media.model.MusicProvider;
import com.branelor.media.model.QueueItem;

import java.io.IOException;

/**
 * Plays library tracks through one MediaPlayer and reports every state change to the observer. It
 * also manages audio focus, the noisy-output receiver and a Wi-Fi lock.
 */
public class LocalPlayback implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        PlayerControls {
    private static final String TAG = LocalPlayback.class.getSimpleName();
    private boolean muted = false;
    /**
     * Volume as chosen by the user, 0..100. volume holds its logarithmic 0..1 form.
     */
    private int volumeLevel = 100;
    // 0: no focus, can't duck; 1: no focus, can duck; 2: focused
    private int audioFocus = 0;
    /**
     * Volume applied to the player, 0..1. It is 0 while muted.
     */
    private float volume = 1.0f;
    /**
     * Volume that unmute restores. -1 means none was saved, and unmute then uses full volume 1.0.
     */
    private float savedVolume = -1;

    // Default duration value.
    private long duration = -1;

    private final IntentFilter audioNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    MediaService service;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private WifiManager.WifiLock wifiLock;
    private PlaybackObserver callback;
    private MusicProvider library;

    /**
     * Changed from player and focus callbacks as well as from control calls. volatile makes the
     * latest value visible across threads.
     */
    private volatile int playbackState;
    private volatile boolean receiverRegistered;
    private volatile String currentMediaId;
    /**
     * Position in ms to resume from. It is set by pause, by seek completion, and by seekTo while
     * no player exists. It goes back to 0 on a new track, on stop and on completion.
     */
    private volatile int seekPosition;
    /**
     * True when playback should start as soon as focus and preparation allow. isPlaying counts it
     * as playing.
     */
    private boolean pendingStart;

    private final BroadcastReceiver noisyReceiver = new NoisyReceiver(this);

    public LocalPlayback(MediaService service, MusicProvider library) {
        Context applicationContext = service.getApplicationContext();
        this.library = library;
        this.service = service;
        audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        wifiLock = ((WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Media_Service_Lock");
    }

    // Maps a 0..100 level onto a logarithmic 0..1 volume.
    private static double logVolume(int volumeLevel) {
        // Computes ln(1 + (e-1)·v). Level 0 gives 0, level 100 gives 1, and level 50 gives
        // ln(1.859) ≈ 0.62.
        float volume = (float) (volumeLevel / 100D);
        return Math.log(1 + (Math.E - 1) * volume);
    }

    /**
     * Always releases the Wi-Fi lock. The player is released only on request, so pause can keep
     * the prepared player for a quick resume.
     */
    private void releaseResources(boolean releaseMediaPlayer) {
        Log.d(TAG, "relaxResources. releaseMediaPlayer=" + releaseMediaPlayer);

        // release the player resources
        if (releaseMediaPlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void updateVolume(boolean mute) {
        // Set the volume, keeping mute in mind. Without a player, configurePlayer applies it later.
        if (mute) {
            // Keeps the pre-mute volume so that unmute can return to it.
            savedVolume = volume;
            volume = 0.0f;
        } else {
            if (savedVolume != -1)
                volume = savedVolume;
            else volume = 1.0f;
        }
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void tryGetAudioFocus() {
        MediaUtils.log(TAG, "tryToGetAudioFocus");
        // No request is made while focus is held. If the request is refused, audioFocus keeps its
        // previous value.
        if (audioFocus != 2) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 2;
            }
        }
    }

    private void giveUpAudioFocus() {
        MediaUtils.log(TAG, "giveUpAudioFocus");
        if (audioFocus != 0) {
            // Focus, full or ducked, is marked lost only if the system accepts the abandon.
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 0;
            }
        }
    }

    private void registerNoisyReceiver() {
        if (!receiverRegistered) {
            service.registerReceiver(noisyReceiver, audioNoisyIntentFilter);
            // This flag prevents a second registration of the same receiver.
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            try {
                service.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException e) {
                MediaUtils.log(TAG, e.getMessage());
            }

            receiverRegistered = false;
        }
    }

    /**
     * Without focus, this pauses. On a can-duck loss it plays at 0.2 (silent while muted),
     * otherwise at the set volume.
     * It then starts a pending play, seeking first if the player is away from seekPosition.
     */
    private void configurePlayer() {
        MediaUtils.log(TAG, "configMediaPlayerState. mAudioFocus=" + audioFocus);

        if (audioFocus == 0) {
            // If we don't have audio focus and can't duck, we have to pause,
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                pause();
                // The user's pause cancels a pending start; this one waits for focus to return.
                pendingStart = true;
            }
        } else {  // we have audio focus:
            if (audioFocus == 1 && mediaPlayer != null) {
                mediaPlayer.setVolume(muted ? 0.0f : 0.2f, muted ? 0.0f : 0.2f);
            } else if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);     // we can be loud (supports < 1 multipliers)
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (pendingStart) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    Log.d(TAG, "configMediaPlayerState startMediaPlayer. seeking to " + seekPosition);
                    // At the saved position, start now. Otherwise seek and stay BUFFERING, and
                    // onSeekComplete starts playback.
                    if (seekPosition == mediaPlayer.getCurrentPosition()) {
                        mediaPlayer.start();
                        playbackState = PlaybackStateCompat.STATE_PLAYING;
                        duration = mediaPlayer.getDuration();
                    } else {
                        mediaPlayer.seekTo(seekPosition);
                        playbackState = PlaybackStateCompat.STATE_BUFFERING;
                    }
                }
                // Cleared even when no player exists or it is already playing, so one request
                // triggers at most one start.
                pendingStart = false;
            }
        }
        if (callback != null) {
            callback.onPlaybackStateChanged(playbackState);
        }
    }

    private void createMediaPlayerIfNeeded() {
        Log.d(TAG, "createMediaPlayerIfNeeded. needed? " + (mediaPlayer == null));
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while playing. If we don't do
            // that, the CPU might go to sleep while the song is playing, causing playback to stop.
            mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);

        } else {
            // Reset lets the existing player accept a new data source.
            mediaPlayer.reset();
        }
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long position) {
        MediaUtils.log(TAG, "seekTo called with " + position);
        if (mediaPlayer == null) {
            // If we do not have a current media player, simply update the current position
            seekPosition = (int) position;
        } else {
            // A playing player goes to BUFFERING so onSeekComplete restarts it. A paused one stays
            // paused after the seek.
            if (mediaPlayer.isPlaying()) {
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
            }
            mediaPlayer.seekTo((int) position);
            if (callback != null) {
                callback.onPlaybackStateChanged(playbackState);
            }
        }
    }

    @Override
    public void setVolumeFromBundle(Bundle extras) {
        // A missing key reads as -1, and levels above 100 are also ignored.
        int volume = extras.getInt("KEY_SET_VOLUME", -1);
        if (volume == -1 || volume > 100)
            return;
        volumeLevel = volume;
        this.volume = (float) logVolume(volumeLevel);
        // Without a player the level is only stored. configurePlayer applies it later.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volume, this.volume);
        }
        // Setting a volume ends mute and becomes the value that unmute returns to.
        savedVolume = this.volume;
        muted = false;
        MediaUtils.log(TAG, "pro Volume: " + volumeLevel + " log Volume: " + this.volume);
    }

    @Override
    public void play(MediaSessionCompat.QueueItem item) {
        // Set before asking for focus, so configurePlayer starts playback once focus and
        // preparation allow.
        pendingStart = true;
        tryGetAudioFocus();
        registerNoisyReceiver();
        String mediaId = item.getDescription().getMediaId();
        // TextUtils.equals treats two nulls as equal. A new id restarts from 0, while the same id
        // keeps seekPosition.
        boolean mediaHasChanged = !TextUtils.equals(mediaId, currentMediaId);
        if (mediaHasChanged) {
            seekPosition = 0;
            currentMediaId = mediaId;
        }
        // A paused player that still holds this track resumes in place instead of being rebuilt.
        if (playbackState == PlaybackStateCompat.STATE_PAUSED && !mediaHasChanged && mediaPlayer != null) {
            configurePlayer();
        } else {     // we have a different media source to play, so go full-cycle buffered:
            playbackState = PlaybackStateCompat.STATE_STOPPED;
            releaseResources(false); // release everything except MediaPlayer

            QueueItem track = library.findItem(item.getDescription().getMediaId());
            if (track == null) {
                if (callback != null) {
                    callback.onPlaybackError("No source found for playback");
                }
                return;
            }

            String source = track.getUrl();
            if (source == null) {
                if (callback != null) {
                    callback.onPlaybackError("No source found for playback");
                }
                return;
            }

            try {
                // A reused player is reset. A new one gets the wake mode and all listeners.
                createMediaPlayerIfNeeded();

                playbackState = PlaybackStateCompat.STATE_BUFFERING;

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(source);

                // Preparation completes in onPrepared, which calls configurePlayer to start
                // playback.
                mediaPlayer.prepareAsync();

                // Acquire the wifi lock.
                wifiLock.acquire();

                // Notify that we are preparing the media to be played.
                if (callback != null) {
                    callback.onPlaybackStateChanged(playbackState);
                }
            } catch (IOException e) {
                MediaUtils.log(TAG, e + "Exception playing song");
                if (callback != null) {
                    callback.onPlaybackError(e.getMessage());
                }
            }
        }
    }

    public void setCallback(PlaybackObserver callback) {
        this.callback = callback;
    }

    @Override
    public void stop(boolean notifyListeners) {
        // Set first so that listeners notified here see STOPPED, with no start pending.
        playbackState = PlaybackStateCompat.STATE_STOPPED;
        pendingStart = false;
        if (notifyListeners && callback != null) {
            callback.onPlaybackStateChanged(playbackState);
        }
        seekPosition = 0;
        giveUpAudioFocus();
        unregisterNoisyReceiver();
        releaseResources(true);
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public boolean supportsSeek() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        // A requested play counts as playing before the player actually starts, for example during
        // buffering.
        return pendingStart || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public long getPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void pause() {
        // Only a playing track gives up its Wi-Fi lock and focus. The PAUSED state is set, any
        // pending start is cancelled, and the state is reported in every case.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            // Pause media player and remember the position.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                seekPosition = mediaPlayer.getCurrentPosition();
            }
            // while paused, keep the MediaPlayer but release the wifi lock.
            releaseResources(false);
            giveUpAudioFocus();
        }
        playbackState = PlaybackStateCompat.STATE_PAUSED;
        pendingStart = false;
        if (callback != null) {
            callback.onPlaybackStateChanged(playbackState);
        }
        unregisterNoisyReceiver();
    }

    @Override
    public void mute() {
        if (!muted) {
            muted = true;
            updateVolume(true);
        }
    }

    @Override
    public void unmute() {
        if (muted) {
            muted = false;
            updateVolume(false);
        }
    }

    @Override
    public void toggleMute() {
        if (muted) {
            // ensure audio is enabled again.
            updateVolume(false);
            muted = false;
        } else {
            updateVolume(true);
            muted = true;
        }
    }

    @Override
    public Bundle getPlaybackExtras() {
        Bundle extras = new Bundle();
        // The volume level is sent as a string. duration stays -1 until a track has started.
        extras.putString("KEY_VOLUME", String.valueOf(volumeLevel));
        extras.putBoolean("KEY_STATE_MUTE", muted);
        extras.putLong("KEY_STATE_DURATION", duration);
        return extras;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        MediaUtils.log(TAG, "onAudioFocusChange. focusChange=" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus:
            audioFocus = 2;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // We have lost focus. If we can duck, we can keep playing in a quiet manner.
            // Else, we'll have to pause
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            audioFocus = canDuck ? 1 : 0;

            // If we are playing and cannot duck, resume once focus comes back.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
                // A can-duck loss keeps playing quietly, so only a full or transient loss marks a
                // restart.
                pendingStart = true;
            }
        } else {
            MediaUtils.log(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }

        // Runs for every change, ignored ones included, so the player and observer reflect the
        // current focus.
        configurePlayer();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        MediaUtils.log(TAG, "onCompletion from MediaPlayer");
        // The next play of the same id begins from the start.
        seekPosition = 0;
        if (callback != null) {
            callback.onPlaybackCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, "Media player error: what=" + what + ", extra=" + extra);
        if (callback != null) {
            callback.onPlaybackError("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true stops MediaPlayer from also calling onCompletion after the error.
        return true;   // the error is handled.
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The MediaPlayer is prepared and start playing.
        MediaUtils.log(TAG, "onPrepared from MediaPlayer");
        configurePlayer();
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        MediaUtils.log(TAG, "onSeekComplete from MediaPlayer:" + player.getCurrentPosition());
        // Kept so that a later resume that finds the player at this spot can start without
        // seeking.
        seekPosition = player.getCurrentPosition();
        // Only a seek begun while playing, or for a pending start, resumes playback.
        if (playbackState == PlaybackStateCompat.STATE_BUFFERING) {
            mediaPlayer.start();
            playbackState = PlaybackStateCompat.STATE_PLAYING;
        }
        if (callback != null) {
            callback.onPlaybackStateChanged(playbackState);
        }
    }
}
