/*
 * Plays local or shared videos full screen, either normally or split into left and right halves
 * for a headset, and converts between 2D and side-by-side 3D sources. A video reaches
 * Globals.videoUri from the file picker, a share or view intent, or an earlier instance, and a
 * playlist is built from the picked files or from their folders. startPlayback then prepares a new
 * MediaPlayer asynchronously, and onPrepared calls layoutVideo, which sizes a GL view through
 * computeVideoSize, applies the audio track and subtitles, and resumes at Globals.resumePosition.
 * The current Uri, position and audio track live in Globals, and modes, zoom and subtitle options
 * live in preferences, so most setting changes save the position and rebuild the player. Touch
 * gestures, keys, media buttons, a delayed-start countdown and the menu grid built by refreshMenu
 * all drive the same play, pause, seek and next/previous methods.
 */
package com.meldatia.app.iplay;

import common.InputHelper;
import common.MenuAdapter;
import common.ModeAdapter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is the MediaPlayer's listener for every callback and also the MediaPlayerControl
 * that the MediaController drives, so the controller's seek bar and buttons call back into start,
 * pause, seekTo and the position getters below.
 */
public class VideoMainActivity
        extends BaseActivity

        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaController.MediaPlayerControl,
        MediaPlayer.OnErrorListener {
    
    /**
     * Turns touch gestures into playback actions; onTouchEvent passes every touch event through
     * the GestureDetector built in onCreate.
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private MotionEvent lastDown = null;

        @Override
        public boolean onDown(MotionEvent e) {
            // Kept so that onFling still has a start point when it receives a null first event.
            lastDown = e;
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish, float xSpeed, float ySpeed) {
            if (start == null)
                start = lastDown;
            if (start == null || finish == null)
                return false;
            try {
                float diffY = finish.getY() - start.getY();
                float diffX = finish.getX() - start.getX();
                // Thresholds are pixels and pixels per second: vertical drift under 200,
                // horizontal speed at least 50 and horizontal travel at least 100. Example: a drag
                // from x=600 to x=400 with 30 px of vertical drift at 800 px/s gives diffX = -200,
                // which seeks forward.
                if (Math.abs(diffY) < 200) { // Inside bounded area?
                    if (Math.abs(xSpeed) >= 50 && Math.abs(diffX) >= 100) { // Swipe?
                        // The short delay clears the controls right after a swipe seek so they
                        // don't cover the picture.
                        scheduleHideControls(100);
                        setImmersiveUi();
                        // Swipe right seeks backward, swipe left seeks forward
                        if (diffX > 0)
                            seekRelative(false);
                        else
                            seekRelative(true);
                        return true;
                    }
                }
            } catch (Exception e) {
                //
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            setImmersiveUi();
            // With edge navigation on, a tap near the left or right edge changes video instead of
            // toggling play. Example: a screenUnit of 1080 gives an edge of 135, so on a 2400-wide
            // screen a tap at x below 135 plays the previous video and a tap above 2265 plays the
            // next one.
            if (prefs.getBoolean("VIDEO_EDGE_NAV", false)) {
                int edge = screenUnit / 8;
                if (e.getRawX() < edge)
                    playPrevious();
                else if (e.getRawX() > screenWidth - edge)
                    playNext();
                else
                    btnPlayPauseClicked(null);
            } else {
                btnPlayPauseClicked(null);
            }
            return true;
        }
    }
    
    /**
     * Installed at the end of onCreate, where it replaces the listener set earlier, because a view
     * keeps only one visibility listener. When the system bars come back (FULLSCREEN flag
     * cleared), it hides them again after 5 seconds and restarts that wait on each change. During
     * playNext's 500 ms auto-advance window it hides them at once.
     */
    class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int flags) {
            if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                if (autoAdvancing) { // DO not postpone hiding controls if auto advancing
                    setImmersiveUi();
                    return;
                }

                // Drops any pending re-hide so that only the newest 5-second wait is in effect.
                hideControlsHandler.removeCallbacksAndMessages(null);

                hideControlsHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setImmersiveUi();
                    }
                }, 5000);
            }
        }
    }
    
    /**
     * Handles media buttons delivered to the session made in setupMediaSession. Only key-down
     * events act, so the up event of the same press goes to the default handling. Next and
     * previous seek by a twentieth of the duration within the current video rather than changing
     * videos, and all three play/pause keys toggle the current state.
     */
    private class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            String intentAction = mediaButtonIntent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction))
                return super.onMediaButtonEvent(mediaButtonIntent);

            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                return super.onMediaButtonEvent(mediaButtonIntent);

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    btnPlayPauseClicked(null);
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    seekRelative(true);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    seekRelative(false);
                    return true;
            }
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
    }
    
    /**
     * Matches the lowercased file name against five extensions. listVideoFiles uses it to build
     * folder playlists, so files with any other extension are never added there.
     */
    public class VideoFileFilter
            implements FileFilter {
                
        private final String[] extensions = new String[]{".mp4", ".3gp", ".mkv", ".ts", ".webm"};

        @Override
        public boolean accept(File file) {
            for (String extension : extensions) {
                if (file.getName().toLowerCase().endsWith(extension))
                    return true;
            }
            return false;
        }
        
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy. It receives the platform broadcast
     * sent when audio output is about to switch to the speaker, as on headphone removal, and saves
     * the position and pauses only if a video is playing at that moment.
     */
    public class NoisyReceiver
            extends BroadcastReceiver {
                
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (isPlaying()) {
                    savePositionAndPause();
                    showMessage("Headphone unplugged?\nPausing video...");
                }
            }
        }
        
    }
    
    /**
     * Zoom limits for the zoom buttons, in percent: from 100 down to 60 in steps of 5, stored
     * under VIDEO_ZOOM and applied by layoutVideo only in split-screen layouts.
     */
    final int zoomStep = 5;
    final int zoomMin = 60;
    final int zoomMax = 100;

    final int requestOpenFile = 1001;
    /**
     * requestVideoPermission has the same value, 100, as requestStartPermission, and
     * requestSettings has the same value, 101, as requestStorageAccess. Permission results and
     * activity results are told apart only by which callback receives them.
     */
    final int requestVideoPermission = 100;
    final int requestSettings = 101;
    /**
     * Playback mode values, stored under TYPE. They also serve as indexes into typeLabels and
     * typeIcons and as the row number returned by the mode dialog, so the order of both arrays
     * must match these numbers.
     */
    final int typeNormalToSbs = 0;
    final int typeSbs = 1;
    final int typeHalfSbs = 2;
    final int typeSbsToNormal = 3;
    final int typeHalfSbsToNormal = 4;
    final int typeNormal = 5;
    /**
     * Stretch modes, stored under STRETCH and used as indexes into stretchIcons and stretchLabels;
     * cycleStretch wraps by the array length, so 2 goes back to 0.
     */
    final int stretchNone = 0;
    final int stretchFill = 1;
    final int stretchCrop = 2;
    final int[] stretchIcons = new int[] { R.drawable.ic_stretch_none, R.drawable.ic_stretch, R.drawable.ic_stretch_crop };
    final String[] stretchLabels = new String[] { "Video stretch disabled", "Video stretch enabled",
        "Video cropped to fit" };
    final int requestStartPermission = 100;
    final int requestStorageAccess = 101;
    
    private String[] typeLabels = new String[] {
        "Normal Video to SBS", // Normal 2D video to 3D SBS
        "Side-by-Side (SBS) 3D", // 3D SBS
        "Half SBS (HBS) 3D", // 3D Half SBS
        "SBS to Normal", // 3D SBS to Normal
        "HBS to Normal", // 3D HBS to Normal
        "Normal Video" // Just normal 2D video
    };
    private Integer[] typeIcons = new Integer[] {
        R.drawable.ic_type_sbs_2d, // Normal 2D vid to 3D SBS
        R.drawable.ic_type_sbs, // 3D SBS
        R.drawable.ic_type_hbs, // 3D Half SBS
        R.drawable.ic_type_sbs_half, // 3D SBS to Normal
        R.drawable.ic_type_hbs_half, // 3D HBS to Normal
        R.drawable.ic_type_2d // Just normal 2D vid
    };

    // For handling touch/dpad events
    InputHelper inputHelper = new InputHelper();
    private TextView txtSubtitleLeft;
    private TextView txtSubtitleRight;
    
    private GestureDetector gestureDetector;

    private LinearLayout videoContainer;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    private GlVideoView videoSurface;
    private Handler mainHandler = new Handler();
    private Handler auxHandler = new Handler();
    /**
     * Used only by UiVisibilityListener for its delayed re-hide of the system bars, separate from
     * hideControlsTask, which is posted on videoContainer.
     */
    Handler hideControlsHandler = new Handler();
    /**
     * Set by savePositionAndPause; the delay dialog's cancel paths resume playback only when it is
     * true, and onCompletion clears it when playback stops at the end.
     */
    private boolean wasPlayingBeforePause;
    /**
     * True between onPause and onResume; while it is set, onConfigurationChanged does not restart
     * playback.
     */
    private boolean pausedForConfig;
    protected boolean wasPlayingBeforeFocusLoss = false;
    private Handler uiHandler;

    private MediaSession mediaSession;

    private int playbackMode;
    private int stretchMode;

    /**
     * lastErrorUri limits the format message to one per video. playbackError is set by onError and
     * cleared only when releasePlayer discards the player; while it is set, the position and
     * duration getters return 0 and seekTo does nothing.
     */
    Uri lastErrorUri = null;
    private boolean playbackError = false;
    private NoisyReceiver noisyReceiver;
    private TextView txtCountDown;
    /**
     * Null until a video is loaded. It then holds either exactly the picked Uris or every matching
     * video in their folders, as decided by expandPlaylist.
     */
    ArrayList<Uri> playlist = null;
    private int savedWidth;
    private int savedHeight;
    private int savedUnit;
    private boolean menuLocked = false;
    /**
     * True for 500 ms after playNext; refreshMenu and UiVisibilityListener check it so the
     * controls and system bars stay hidden while the next video starts.
     */
    private boolean autoAdvancing = false;
    /**
     * A field, not a local, so the delay dialog's listeners can update it and read it across
     * separate callbacks.
     */
    private int delayIndex;
    private long lastClickTime = 0;
    private Timer countDownTimer = null;
    /**
     * Counts tenths of a second, not seconds, down to 0.
     */
    private int countDownSecs = 0;

    Random randomGenerator = new Random();

    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
        new AudioManager.OnAudioFocusChangeListener() {
        
        @Override
        public void onAudioFocusChange(int focusChange) {
            logState("onAudioFocusChange");
            // Only full and transient loss pause playback; any other focus change, such as
            // ducking, matches no case and has no effect. The pause goes straight to mediaPlayer
            // instead of this class's pause, so focus is not abandoned, the flag survives, and a
            // later gain can resume playback.
            try {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resume playback if it was playing before focus loss
                        if (wasPlayingBeforeFocusLoss)
                            mediaPlayer.start();
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Pause playback
                        wasPlayingBeforeFocusLoss = isPlaying();
                        if (wasPlayingBeforeFocusLoss)
                            mediaPlayer.pause();
                        break;
                }
            } catch (Exception e) {
                
            }
        }
    };
    
    private String currentSubtitlePath = null;
    private SubtitleTrack subtitleTrack = null;

    // Subtitle updater
    private Runnable subtitleUpdater = new Runnable() {
        
        @Override
        public void run() {
            // The runnable reposts itself every 100 ms until a removeCallbacks call stops it, but
            // it looks up and shows a cue only while the player is playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int msec = mediaPlayer.getCurrentPosition();
                showSubtitle(subtitleTrack.findTextAt(msec));
            }
            // Schedule again
            uiHandler.postDelayed(this, 100);
        }
        
    };

    // Hides the controls; kept so a later show or schedule can cancel it
    private Runnable hideControlsTask;

    // Hide the subtitles after displaying it
    private Runnable hideSubtitlesTask = new Runnable() {
        
        @Override
        public void run() {
            clearSubtitles();
        }
        
    };

    /**
     * Chooses the on-screen layout: the 2D-to-SBS and half-SBS modes always split the screen, and
     * full SBS splits it only in landscape. isSideBySideType ignores orientation and drives the
     * orientation lock, the divider line and the controller anchor.
     */
    private boolean isSideBySideLayout() {
        return playbackMode == typeNormalToSbs
                || playbackMode == typeHalfSbs || (playbackMode == typeSbs && isLandscapeMode());
    }

    boolean isSideBySideType() {
        return playbackMode == typeNormalToSbs || playbackMode == typeHalfSbs ||
                playbackMode == typeSbs;
    }

    /**
     * Swapping the eyes applies only to true 3D sources. The 2D-to-SBS mode draws the same picture
     * twice, so the preference is ignored there.
     */
    private boolean isSwapLeftRight() {
        if (playbackMode == typeSbs || playbackMode == typeHalfSbs)
            return prefs.getBoolean("SWAP_LR", false);
        else
            return false;
    }

    private void hideControls() {
        hideViewIds(R.id.gridButtons, R.id.gridButtonsSBS, R.id.layoutZoom);
    }

    private boolean isButtonGridVisible() {
        return (isViewIdVisible(R.id.gridButtons) || isViewIdVisible(R.id.gridButtonsSBS));
    }

    /**
     * Also works when no timer is running. Blanking and hiding the text is what makes
     * handleBackPress stop treating the countdown as active.
     */
    private void cancelCountDown() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = null;
        txtCountDown.setText("");
        hideViews(txtCountDown);
    }

    /**
     * The player is reset before release, and the GL view is dropped from the container. Clearing
     * playbackError here re-enables the position and seek calls for the next player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        videoContainer.removeAllViews();
        videoSurface = null;
        playbackError = false;
    }

    /**
     * Without a loaded track, subtitles are dropped and a running loop stops.
     */
    private void startSubtitleLoop() {
        // Runs on the main thread once loadSubtitles has built a track off it; a track with no
        // cues is treated the same as no track.
        if (subtitleTrack == null || !subtitleTrack.hasCues()) {
            subtitleTrack = null;
            uiHandler.removeCallbacks(subtitleUpdater);
            clearSubtitles();
            return;
        }
        // Removing the callback first keeps a single update loop, even though subtitles are
        // reloaded on every layout.
        uiHandler.removeCallbacks(subtitleUpdater);
        uiHandler.post(subtitleUpdater);
    }

    private void loadSubtitles(String filename, Handler uiThreadHandler) {
        // Runs on the executor thread started by loadSubtitleFile, so the track is built off the
        // main thread. Starting the loop is posted back to the main looper because it touches
        // views and uiHandler.
        subtitleTrack = new SubtitleTrack(filename);
        uiThreadHandler.post(() -> startSubtitleLoop());
    }

    private void clearSubtitles() {
        txtSubtitleLeft.setText("");
        txtSubtitleRight.setText("");
    }

    private boolean isNormalToSbsMode() {
        return playbackMode == typeNormalToSbs;
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void logState(String method) {
        
    }

    private void showSubtitle(String textToShow) {
        // Cue text is parsed as HTML, so markup tags in the subtitle file are rendered rather than
        // shown.
        txtSubtitleLeft.setText(Html.fromHtml(textToShow));
        txtSubtitleRight.setText(Html.fromHtml(textToShow));
        // To hide the subtitles after a timeout
        txtSubtitleLeft.removeCallbacks(hideSubtitlesTask);
        // Each 100 ms tick calls this and re-arms the 5-second hide, so cues stay up during
        // playback. They clear about 5 seconds after the ticks stop showing text, for example
        // after a pause.
        txtSubtitleLeft.postDelayed(hideSubtitlesTask, 5000);
    }

    /**
     * The position is read before pausing and stored in Globals.resumePosition. Callers later
     * continue through resumePlayback, which seeks to that value.
     */
    private void savePositionAndPause() {
        saveResumePosition();
        try {
            wasPlayingBeforePause = isPlaying();
            pause();
        } catch (Exception e) {
        }
    }

    /**
     * Always builds a fresh player for Globals.videoUri, discarding the previous player and media
     * session. Preparation is asynchronous: onPrepared calls layoutVideo(true), which sizes the
     * view and resumes at Globals.resumePosition. The argument is used only as the delay before
     * the controls hide. Any setup failure goes to onError, which flags the error and shows the
     * format message once per Uri.
     */
    private void startPlayback(int seekDelay) {
        if (Globals.videoUri == null)
            return;
        releasePlayer();

        releaseMediaSession();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Globals.videoUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.prepareAsync();
            videoLoaded = true;
            scheduleHideControls(seekDelay);
            requestAudioFocus();
            setupMediaSession();
        } catch (Exception e) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Bottom padding lifts the subtitles above the screen edge. By default it is a third of the
     * space left above and below the picture; a numeric setting makes it that percentage of the
     * screen height instead; either way it is capped so two text lines still fit. Example: a 1080
     * screen and a 720-high player give (1080-720)/3 = 120, a setting of 10 gives 108, and 40 px
     * lines cap it at 1000.
     */
    private void updateSubtitlePadding(int playerHeight) {
        try {
            // A player taller than the screen would make the automatic padding negative without
            // this cap.
            if (playerHeight > screenHeight)
                playerHeight = screenHeight;
            int gap = screenUnit / 32;
            int padding = (screenHeight - playerHeight) / 3;
            String preferenceValue = prefs.getString("SUBTITLE_SHIFT_PERC", "AUTO");
            if (!preferenceValue.equals("AUTO")) {
                // A setting that is neither AUTO nor a number throws here, and the catch leaves
                // the previous padding in place.
                int userValue = Integer.parseInt(preferenceValue);
                padding = userValue * screenHeight / 100;
            }
            if (screenHeight - 2 * txtSubtitleLeft.getLineHeight() < padding)
                padding = screenHeight - 2 * txtSubtitleLeft.getLineHeight();
            txtSubtitleLeft.setPadding(gap, 0, gap, padding);
            txtSubtitleRight.setPadding(gap, 0, gap, padding);
        } catch (Exception ex) {
        }
    }

    /**
     * InputHelper maps the event to an action number. Actions 0 and 2 seek forward and 1 and 3
     * seek backward, each consuming the event. Action 4 toggles play but returns false, so the
     * event still reaches the default dispatch.
     */
    private boolean handleInputEvent(InputEvent event) {
        if (!InputHelper.canHandle(event))
            return false;
        int inputType = inputHelper.getInputAction(event);
        switch (inputType) {
            case 0:
                seekRelative(true);
                return true;

            case 1:
                seekRelative(false);
                return true;

            case 2:
                seekRelative(true);
                return true;

            case 3:
                seekRelative(false);
                return true;

            case 4:
                btnPlayPauseClicked(null);
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Runs only once storage permission is granted, either directly from onCreate or later from
     * onRequestPermissionsResult. One shared file is expanded to every video in its folder, while
     * several shared files are kept as given. Example: sharing only clip.mp4 from a folder of
     * three videos gives a three-item playlist.
     */
    private void handleIntentVideos() {
        try {
            getIntent().setAction(null);
            if (playlist == null || playlist.isEmpty())
                return;
            Globals.videoUri = playlist.get(0);
            boolean multi = playlist.size() > 1;
            playlist = expandPlaylist(playlist, multi);
            startPlayback(100);
        } catch (Exception e) {
        }
    }

    private void requestAudioFocus() {
        logState("requestAudioFocus");
        // Request audio focus for playback
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // The listener registered here pauses and resumes playback on focus changes;
        // releaseAudioFocus abandons it again.
        audioManager.requestAudioFocus(audioFocusListener,
            // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * -1 means "no saved position", and resumePlayback then starts from 0. It is stored when there
     * is no video, no player, or the player refuses the query.
     */
    private void saveResumePosition() {
        if (Globals.videoUri == null || mediaPlayer == null) {
            Globals.resumePosition = -1;
            return;
        }
        
        try {
            Globals.resumePosition = mediaPlayer.getCurrentPosition();
        } catch (Exception ex) {
            Globals.resumePosition = -1;
        }
    }

    /**
     * Jumps by a twentieth of the duration, clamped to 0 and to the duration. Example: a 600000 ms
     * video gives 30000 ms jumps, so forward from 590000 lands on 600000 and backward from 10000
     * lands on 0.
     */
    void seekRelative(boolean forward) {
        try {
            if (Globals.videoUri == null || mediaPlayer == null)
                return;
            int jump = mediaPlayer.getDuration() / 20;
            if (!forward)
                jump = -jump;
            int newPos = mediaPlayer.getCurrentPosition() + jump;
            if (forward && newPos > mediaPlayer.getDuration())
                newPos = mediaPlayer.getDuration();
            else if (!forward && newPos < 0)
                newPos = 0;
            seekTo(newPos);
        } catch (Exception e) {
        }
    }

    /**
     * Called from every layoutVideo. When subtitles are disabled or there is no Uri, it stops the
     * update loop and clears the text. A subtitle.srt in the app's files directory takes priority
     * over an .srt with the video's name; if neither exists, subtitles are cleared. Loading runs
     * on a new single-thread executor.
     */
    private void loadSubtitleFile(Uri videoUri) {
        if (!prefs.getBoolean("SHOW_SUBTITLES", true) || videoUri == null) {
            uiHandler.removeCallbacks(subtitleUpdater);
            clearSubtitles();
            return;
        }
        try {
            String subtitleFilename;
            File extSubtitle = new File(getFilesDir(), "subtitle.srt");
            if (extSubtitle.exists()) // external subtitle overrides
                subtitleFilename = extSubtitle.getAbsolutePath();
            else
                subtitleFilename = getSubtitlePath(videoUri);
            if (subtitleFilename == null){
                uiHandler.removeCallbacks(subtitleUpdater);
                clearSubtitles();
                return;
            }
            ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());
            final String passedFilename = subtitleFilename;
            backgroundExecutor.execute(() -> loadSubtitles(passedFilename, uiThreadHandler));
            backgroundExecutor.shutdown(); // its thread ends after this one load
        } catch (Exception e) {
            subtitleTrack = null;
            clearSubtitles();
        }
    }

    /**
     * The new mode is stored before refreshAndRestart so the menu and the rebuilt player use it.
     * updateOrientation then locks landscape for SBS types or unlocks orientation for the others.
     */
    private void setPlaybackMode(int mode) {
        playbackMode = mode;
        putInt("TYPE", playbackMode);
        refreshAndRestart();
        updateOrientation();
    }

    /**
     * Shows the menu grid and the MediaController, then cancels any pending hide. A new 5-second
     * auto-hide is scheduled only when requested and a video is loaded, so the empty start screen
     * keeps its menu.
     */
    private void showControls(boolean autoHide) {
        showControlsLayout();
        try {
            mediaController.show();
        } catch (Exception e) {
        }
        setImmersiveUi();
        videoContainer.removeCallbacks(hideControlsTask); // Cancel any existing hide ctrl 
        if (autoHide && Globals.videoUri != null) // Auto hide only if video
            scheduleHideControls(5000);
    }

    /**
     * Reached from a back press while the controls show and from the exit menu item, so this
     * dialog is also the way out: GET IT and EXIT both end the app, and CANCEL returns. The
     * offered page depends on which of two packages are installed. With neither, the clock's
     * milliseconds pick one about half the time each; with both, a developer page is offered.
     */
    private void showPromoDialog() {
        final String webPackageName = "com.example.app.iwebvrtrial";
        String webStoreUrl="http://play.google.com/store/apps/details?id="+webPackageName;
        final String photoPackageName = "com.example.app.iphotovr";
        String photoStoreUrl="http://play.google.com/store/apps/details?id="+photoPackageName;
        boolean isWebInstalled = isPackageInstalled(webPackageName);
        boolean isPhotoInstalled = isPackageInstalled(photoPackageName);
        if (!isWebInstalled && !isPhotoInstalled) {
            boolean flip = ((System.currentTimeMillis() % 100) < 50);
            if (flip)
                showStoreDialog(webStoreUrl, "Get SBS for Web", "Watch any web video in big size through your VR Headset!\n\nGet our iWebVR VR Browser from Google Play Store.");
            else
                showStoreDialog(photoStoreUrl, "Get SBS Photo Slideshow", "Watch your favorite photos as a slideshow with your VR Headset!\n\nGet our iPhotoVR app from Google Play Store.");
        } else if (!isWebInstalled) {
            showStoreDialog(webStoreUrl, "Get SBS for Web", "Watch any web video in big size through your VR Headset!\n\nGet our iWebVR VR Browser from Google Play Store.");
        } else if (!isPhotoInstalled) {
            showStoreDialog(photoStoreUrl, "Get SBS Photo Slideshow", "Watch your favorite photos as a slideshow with your VR Headset!\n\nGet our iPhotoVR app from Google Play Store.");
        } else {
            showStoreDialog("https://play.google.com/store/apps/developer?id=EXAMPLE", "Get More Apps", "Get dozens of utility apps and games by Example from Google Play Store");
        }
    }
    
    /**
     * System.exit ends the process right after finish, which also discards the static state held
     * in Globals.
     */
    private void exitApp() {
        finish();
        System.exit(0);
    }

    /**
     * These flags hide the status and navigation bars; UiVisibilityListener and many actions
     * reapply them whenever the bars return.
     */
    private void setImmersiveUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * dispatchKeyEvent calls this for both the down and the up event of a back press; the 200 ms
     * gap handles a quick press only once. A visible countdown is skipped straight to playback.
     * Otherwise the first press shows the controls, and a press while they show opens the exit
     * dialog.
     */
    private void handleBackPress() {
        if (System.currentTimeMillis() - lastClickTime < 200) { // Prevent multiple presses from double handling
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (isViewVisible(txtCountDown)) {
            txtCountDownClicked(null);
            return;
        }
        if (!isButtonGridVisible())
            showControls(true); // Show streamlined controls on first back press
        else
            showPromoDialog();
    }

    private int getZoomPercent() {
        return prefs.getInt("VIDEO_ZOOM", zoomMax);
    }

    /**
     * Seeks to the saved position when it is positive and consumes it, otherwise seeks to 0. It
     * then starts playback and hides the controls after a second. Example: after a pause saved at
     * 42000 ms, the next call seeks to 42000 and sets the saved value back to -1.
     */
    private void resumePlayback() {
        try {
            if (Globals.videoUri == null || mediaPlayer == null)
                return;
                
            if (Globals.resumePosition > 0) {
                seekTo(Globals.resumePosition);
                Globals.resumePosition = -1;
            } else {
                seekTo(0);
            }
            
            start();
            scheduleHideControls(1000);
        } catch (Exception e) {
        }
    }

    /**
     * Without permission, it returns after sending the request, and onRequestPermissionsResult
     * reopens the picker once permission is granted. With VIDEO_USE_FILE_DIALOG set, it first asks
     * for any file type and falls back to the video-only picker when that request throws. Both
     * pickers accept several files, and results arrive in onActivityResult under requestOpenFile.
     */
    private void openFilePicker() {
        if (!checkStoragePermission(requestVideoPermission))
            return;
        savePositionAndPause();
        if (prefs.getBoolean("VIDEO_USE_FILE_DIALOG", false)) {
            try {// Try opening the file manager
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, requestOpenFile);
                return; // If no exception thrown, force method exit
            }
            
            catch (Exception e) {
                // OK, try the instead the video file picker
            }
            
        }
        
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("video/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, requestOpenFile);
        }
        
        catch (Exception e) {
            showError("Unable to open file picker!");
        }
        
    }

    /**
     * Example: from cropped (2) the next mode is (2+1) % 3 = 0, no stretch. The player is rebuilt
     * because computeVideoSize reads the mode only during layout.
     */
    private void cycleStretch() {
        savePositionAndPause();
        stretchMode = (stretchMode + 1) % stretchIcons.length;
        putInt("STRETCH", stretchMode);
        showMessage(stretchLabels[stretchMode]);
        refreshAndRestart();
    }

    /**
     * Display changes take effect by rebuilding the player and its layout; onPrepared then resumes
     * from whatever position was last saved.
     */
    private void refreshAndRestart() {
        refreshMenu();
        startPlayback(100);
    }

    /**
     * Counts in tenths of a second on a Timer thread, but each tick runs on the UI thread through
     * runOnUiThread, so countDownSecs and the views are touched only there. Example: secs=5 gives
     * 50 steps shown as "Starting in 5.0 secs" down to "0.1", then playback resumes about 5
     * seconds in. A rewind start drops the saved position, so playback begins at 0.
     */
    private void startCountDown(int secs, boolean isRewind) {
        scheduleHideControls(100);
        cancelCountDown();
        // Remembered so that the delay dialog preselects this length next time.
        putInt("COUNTDOWN_SECS", secs);
        countDownSecs = secs * 10;
        countDownTimer = new Timer();
        showViews(txtCountDown);
        TimerTask task = new TimerTask() {
            
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (countDownSecs == 0) {
                            cancelCountDown();
                            if (isRewind) {
                                Globals.resumePosition = -1;
                            }
                            
                            resumePlayback();
                            refreshMenu();
                        } else {
                            txtCountDown.setText("Starting in " + (countDownSecs / 10) + "."
                                    + (countDownSecs % 10) + " secs");
                        }
                        countDownSecs--;
                    }
                    
                });
            }
        };
        countDownTimer.scheduleAtFixedRate(task, 0, 100);
        refreshMenu();
    }

    /**
     * Public and taking a View, the form a layout onClick handler uses; handleBackPress also calls
     * it to skip the countdown.
     */
    public void txtCountDownClicked(View view) {
        cancelCountDown();
        resumePlayback();
    }

    private void showHelp() {
        AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle("iPlay Help")
                .setIcon(R.drawable.ic_launcher)
                .setMessage(Html
                        .fromHtml("<b>ABOUT</b><br>"
                                + "View videos in your phone through a VR headset. It can play normal videos in SBS Dual Mode. If it is a 3D video in side-by-side (SBS) or half-side-by-side (HBS) mode, select the appropriate mode to scale it correctly. For 3D videos, if the 3D does not appear correct, it may be because the right and left eye views are swapped in the video. To correct it, enable the Swap Left-Right option in Settings."
                                + "<br><br><b>FORMATS</b><br>"
                                + "It supports only those video formats that are natively supported by your phone's android version. Almost all android phones would support mp4 videos with stereo aac audio. In case audio or video is not supported, you may have to convert it to mp4 format using a video converter such as Handbrake in your PC/Mac. It supports subtitles in SRT file format. Refer to the subtitle-related help for more info on using subtitles."
                                + "<br><br><b>MULTIPLE VIDEOS</b><br>"
                                + "iPlay supports playing videos sequentially or randomly. To set your preferred mode, use the the 'Action at End of Video' Setting. Auto Next modes are applicable only when multiple files are selected. Select two or more files when picking files. In older version of Android, the player may be able to locate other videos in the same folder even if only one is picked. Do not use external subtitle files when playing multiple videos as it is applicable only for single video playback."
                                + "<br><br><b>CONTROLS</b><br>"
                                + "Use an OTG cable to connect a usb mouse to your phone if you want to control playback while inside the VR Headset. A bluetooth mouse should be fine as well. If using bluetooth headset use play button to play/pause video. The skip next/previous buttons may also be used if present to seek video forward or backward."
                                + "<br><br><b>VR HEADSET</b><br>"
                                + "Side-by-Side (SBS) modes are meant for watching through a VR Headset. Before inserting your phone in the VR Headset, ensure that the SBS mode is turned ON. Align the center line exactly with the center of the VR Headset. Use the zoom in/out buttons to adjust the width of the screen to match your viewer. Press the Play button to start playing the video. If you want to control the navigation manually, connect a OTG usb mouse, a bluetooth mouse or a bluetooth headphone."
                                + "<br><br><b>MORE</b><br>"
                                + "You can open/share videos to be viewed in iPlay Video Player from any app that supports video sharing. To load a video, use a file manager app to select the video file and choose to share/send it to iPlay app. To load multiple videos from outside the app, use a file manager app to select multiple files and choose to share/send it to iPlay Video."))
                .setPositiveButton("CLOSE", null).show();
        ((TextView)dlg.findViewById(android.R.id.message))
                .setMovementMethod(new LinkMovementMethod());
    }

    /**
     * onActivityResult does not test request code 100 by name; it falls through to the final
     * branch, which rebuilds the player so the new subtitle settings apply.
     */
    protected void openSubtitleSettings() {
        savePositionAndPause();
        Intent intent = new Intent(this, VideoSubtitleSettingsActivity.class);
        startActivityForResult(intent, 100);
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share via..."));
    }

    /**
     * Replaces any pending hide with a new one on videoContainer, so only the latest delay counts.
     * Example: a call with 5000 followed 2 s later by a call with 100 hides the controls 100 ms
     * after the second call.
     */
    private void scheduleHideControls(int delay) {
        setImmersiveUi();
        videoContainer.removeCallbacks(hideControlsTask); // Cancel any existing hide ctrl 
        hideControlsTask = new Runnable() {
            
            @Override
            public void run() {
                setImmersiveUi();
                hideControls();
                try {
                    mediaController.hide();
                } catch (Exception ex) {
                    
                }
            }
            
        };
        videoContainer.postDelayed(hideControlsTask, delay);
    }

    /**
     * Clearing wasPlayingBeforeFocusLoss means a later focus gain won't restart a video that was
     * paused on purpose.
     */
    private void releaseAudioFocus() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        try {
            audioManager.abandonAudioFocus(audioFocusListener);
            wasPlayingBeforeFocusLoss = false;
        } catch (Exception e) {
        }
        
    }

    /**
     * Returns positions in the full track array, which is the index form selectTrack expects, not
     * positions counted among the audio tracks.
     */
    private ArrayList<Integer> findTrackIndices(int singleTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        ArrayList<Integer> trackIndices = new ArrayList<>();
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == singleTrackType)
                trackIndices.add(i);
        }
        return trackIndices;
    }

    /**
     * Runs with startOnReady true when the player is prepared, and with false after zoom changes.
     * It measures the screen, picks the zoom, sizes the container through computeVideoSize,
     * creates a new GlVideoView and MediaController, applies or asks for an audio track, restyles
     * and reloads subtitles, then optionally resumes. Any exception ends it quietly; with no
     * player yet, the first size query fails that way.
     */
    private void layoutVideo(final boolean startOnReady) {
        logState("initPlayer " + (startOnReady ? " auto" : ""));
        setImmersiveUi();
        try {
            saveDisplaySize();
            refreshMenu();
            videoContainer.removeAllViews();
            final int w = mediaPlayer.getVideoWidth();
            final int h = mediaPlayer.getVideoHeight();
            int zoom = zoomMax;
            // Zoom narrows only split-screen layouts; every other mode uses the full screen width.
            if (isSideBySideLayout()) { // SBS mode
                zoom = getZoomPercent();
                // Cropped 2D-to-SBS video that already fills the height ignores the zoom
                if (stretchMode == stretchCrop && playbackMode == typeNormalToSbs
                        && screenHeight * 2.0 / screenWidth >= 1.0 * h / w)
                    zoom = zoomMax;
            }
            int width = screenWidth * zoom / 100;
            final int height = screenHeight;
            
            FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams)videoContainer
                    .getLayoutParams();
            containerParams.gravity = Gravity.CENTER;
            // With no video, the container is given zero height and no surface is created.
            if (Globals.videoUri == null) {
                setViewSize(width, 0, 0, videoContainer);
                return;
            }
            
            Double[] dims = computeVideoSize(w, h, width, height);
            width = dims[0].intValue();
            int viewHeight = dims[1].intValue();
            setViewSize(width, viewHeight, 0, videoContainer);
            // computeVideoSize doubles the width for SBS-to-normal modes, and
            // layoutVideosContainer gets half of that width. Example: a doubled frame 2400 wide
            // gives the inner container 1200.
            if (playbackMode == typeHalfSbsToNormal || playbackMode == typeSbsToNormal)
                setViewLayout(width / 2, viewHeight, 0, R.id.layoutVideosContainer);
            else
                setViewLayout(width, viewHeight, 0, R.id.layoutVideosContainer);
            if (playbackMode == typeHalfSbsToNormal || playbackMode == typeSbsToNormal)
                containerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, viewHeight);
            // The GL view receives the mode flags and the crop margins from computeVideoSize. It
            // is built again on every layout because the container's children were removed above.
            videoSurface = new GlVideoView(this, mediaPlayer, isNormalToSbsMode(),
                    isSwapLeftRight(), dims[2].floatValue(), dims[3].floatValue());
            videoContainer.addView(videoSurface, params);
            videoSurface.getHolder().setFixedSize(width, viewHeight);
            mediaController = new MediaController(this);
            mediaController.setMediaPlayer(this);
            mediaController
                    .setAnchorView(findViewById(isSideBySideType() ? R.id.anchorSBS : R.id.anchor));
            // setPrevNextListeners takes the next handler first and the previous handler second.
            mediaController.setPrevNextListeners(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    playNext();
                }
                
            }, new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    playPrevious();
                }
                
            });
            
            // Set Audio
            if (Globals.audioTrack != -1) {
                // A track already chosen for this video is reapplied without asking. playNext,
                // playPrevious and a new pick reset Globals.audioTrack to -1, so the next video
                // can ask again.
                try {
                    mediaPlayer.selectTrack(Globals.audioTrack);
                } catch (Exception e) {
                }
            } else if (prefs.getBoolean("PROMPT_MULTI_AUDIO", true)) {
                // The prompt appears only when more than one audio track exists and
                // PROMPT_MULTI_AUDIO is on; closing it without a choice leaves the player's
                // default track.
                try {
                    final MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
                    final ArrayList<Integer> audioTrackIndices = findTrackIndices(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, trackInfo);
                    if (audioTrackIndices.size() > 1) { // Multiple Audio streams?
                        String[] tracks = new String[audioTrackIndices.size()];
                        for (int i = 0; i < tracks.length; i++) {
                            // Tracks are numbered from 1, and the language code is added unless it
                            // is UND (undetermined). Example: tracks tagged eng and und are listed
                            // as "Audio Track 1 [ENG]" and "Audio Track 2".
                            String lang = trackInfo[audioTrackIndices.get(i)]
                                    .getLanguage().toUpperCase();
                            tracks[i] = "Audio Track " + (i + 1)
                                    + (lang.equals("UND") ? "" : (" [" + lang + "]"));
                        }
                        
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.ic_launcher)
                                .setTitle("Select Audio Track")
                                .setItems(tracks, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stores the full-array index, so later layouts of the
                                        // same video select it again without asking.
                                        Globals.audioTrack = audioTrackIndices.get(which);
                                        try {
                                            mediaPlayer.selectTrack(Globals.audioTrack);
                                        } catch (Exception e) {
                                        }
                                    }
                                }).setPositiveButton("CLOSE", null).show();
                    }
                } catch (Exception e) {
                }
            }
            
            updateSubtitleViews(viewHeight);

            // Load external or embedded subtitles if set
            loadSubtitleFile(Globals.videoUri);
            
            // Start video
            if (startOnReady) {
                // Playback resumes before the controller is re-enabled. Showing it is posted so
                // that it runs after this layout pass returns, when the new surface and anchor are
                // in place.
                resumePlayback();
                // Restore Media Controller
                mainHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mediaController.setEnabled(true);
                        try {
                            mediaController.show();
                        } catch (Exception ex) {
                            
                        }
                    }
                    
                });
            }
        } catch (Exception ex) {
        }
        
    }

    /**
     * Single-picture modes show only the left subtitle view, and split modes show both. Styling
     * comes first; an exception, such as one from an unparsable SUBTITLE_COLOR, skips the rest, so
     * visibility and padding stay as they were.
     */
    private void updateSubtitleViews(int videoHeight) {
        try {
            // Subtitles: Set by user
            applySubtitleStyle(txtSubtitleLeft);
            applySubtitleStyle(txtSubtitleRight);
            hideViews(txtSubtitleLeft, txtSubtitleRight);
            boolean showSubtitles = prefs.getBoolean("SHOW_SUBTITLES", true);
            if (playbackMode == typeSbsToNormal
                    || playbackMode == typeHalfSbsToNormal || playbackMode == typeNormal) {
                if (showSubtitles)
                    showViews(txtSubtitleLeft);
            } else {
                if (showSubtitles)
                    showViews(txtSubtitleLeft, txtSubtitleRight);
            }
            updateSubtitlePadding(videoHeight);
        } catch (Exception e) {
        }
        
    }

    /**
     * MediaSession exists only from API 21, so older versions get no media-button session here. A
     * new session is created for each playback and reports a playing state with the play, pause,
     * skip and play-pause actions.
     */
    private void setupMediaSession() {
        if (Build.VERSION.SDK_INT < 21)
            return;
        if (mediaPlayer == null)
            return;

        // Media session
        mediaSession = new MediaSession(this, "MainActivity");
        mediaSession.setCallback(new MediaSessionCallback());

        PlaybackState state =
        new PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE 
                | PlaybackState.ACTION_SKIP_TO_NEXT 
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS 
                | PlaybackState.ACTION_PLAY_PAUSE
            ).setActiveQueueItemId(0).setState(PlaybackState.STATE_PLAYING, 0, 1.0f)
        .build();

        mediaSession.setPlaybackState(state);

        mediaSession.setActive(true);
    }

    /**
     * Called before each new session is created, so the previous session is deactivated and
     * released rather than replaced while still active.
     */
    private void releaseMediaSession() {
        if (Build.VERSION.SDK_INT < 21)
            return;
        // Release media session
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * Returns {width, height, leftMargin, rightMargin}; the margins are fractions of the scaled
     * width trimmed from each side, and only the crop branch makes them non-zero. Example for crop
     * with Normal-to-SBS on a 2400x1080 screen and a 1920x1080 video: the half width is 1200 and
     * the player aspect 0.9 is not below 0.5625, so the output is 1920x1080 with leftMargin =
     * (1920-1200)/2/1920 = 0.1875 and rightMargin = -0.1875, returned as 3840x1080.
     */
    private Double[] computeVideoSize(int videoWidth, int videoHeight, int width, int height) {
        double playerWidth = width;
        double playerHeight = height;
        // Fill ignores the aspect ratio and uses the whole player area; SBS-to-normal modes double
        // the width so that one half covers that area.
        if (stretchMode == stretchFill) {
            if (playbackMode == typeHalfSbsToNormal || playbackMode == typeSbsToNormal)
                return new Double[] { playerWidth * 2.0, playerHeight, 0.0, 0.0 };
            else
                return new Double[] { playerWidth, playerHeight, 0.0, 0.0 };
        }
        if (playbackMode == typeNormalToSbs)
            playerWidth /= 2.0; // The video is shown once per half of the screen
        // Both ratios are height over width, so a larger value means a taller shape.
        double aspectPlayer = playerHeight / playerWidth;
        double aspectVideo = (double)videoHeight / videoWidth;
        double outWidth;
        double outHeight;
        double leftMargin = 0;
        double rightMargin = 0;
        if (stretchMode == stretchCrop && playbackMode == typeNormalToSbs) {
            // Crop fills the height of each half and trims the sides when the half is relatively
            // taller than the video; otherwise the video is fitted to the half's width.
            if (!(aspectPlayer < aspectVideo)) {
                outHeight = playerHeight;
                outWidth = videoWidth * playerHeight / videoHeight;
                leftMargin = (outWidth - playerWidth) / 2.0 / outWidth;
                rightMargin = -leftMargin;
            } else {
                outWidth = playerWidth;
                outHeight = videoHeight * playerWidth / videoWidth;
            }
        } else {
            // Fit matches the player's width when the player is relatively taller, and its height
            // otherwise. Example: 2400x1080 in 2D-to-SBS gives a 1200x1080 half with 0.9 > 0.5625
            // for a 1920x1080 video, so the output is 1200x675, returned as 2400x675.
            if (aspectPlayer > aspectVideo) {
                outWidth = playerWidth;
                outHeight = videoHeight * playerWidth / videoWidth;
            } else {
                outHeight = playerHeight;
                outWidth = videoWidth * playerHeight / videoHeight;
            }
        }
        // The final size depends on the mode. 2D-to-SBS places two copies side by side, half SBS
        // halves the height, half-SBS-to-normal doubles the width, and SBS-to-normal doubles both
        // sides.
        if (playbackMode == typeNormalToSbs)
            return new Double[] { outWidth * 2.0, outHeight, leftMargin, rightMargin };
        else if (playbackMode == typeHalfSbs)
            return new Double[] { outWidth, outHeight / 2.0, leftMargin, rightMargin };
        else if (playbackMode == typeHalfSbsToNormal)
            return new Double[] { outWidth * 2.0, outHeight, leftMargin, rightMargin };
        else if (playbackMode == typeSbsToNormal)
            return new Double[] { outWidth * 2.0, outHeight * 2.0, leftMargin, rightMargin };
        else
            return new Double[] { outWidth, outHeight, leftMargin, rightMargin };
    }

    /**
     * The adapter highlights the current mode. The clicked row number goes straight to
     * setPlaybackMode, which relies on the rows following the type constants.
     */
    private void showModeDialog() {
        savePositionAndPause();
        ModeAdapter adapter = new ModeAdapter(this, typeLabels, typeIcons, screenUnit / 20, screenUnit / 10,
                playbackMode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Video Input/Output Type");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setPlaybackMode(which);
            }
            
        });
        builder.show();
    }

    /**
     * START counts down and resumes at the saved position, and REWIND START counts down and begins
     * at 0. Both CANCEL and dismissing the dialog resume only if the video was playing when the
     * dialog opened.
     */
    private void showDelayDialog() {
        if (Globals.videoUri == null) {
            showMessage("No Video Loaded!");
            return;
        }
        savePositionAndPause();
        final String[] options = new String[] { "After 5 secs", "After 10 secs", "After 20 secs",
            "After 30 secs", "After 1 min" };
        final int[] times = new int[] { 5, 10, 20, 30, 60 };
        // The default of 20 gives index 2. A stored length that is not one of the five options
        // gives -1, so no row is preselected.
        delayIndex = indexOfValue(times, prefs.getInt("COUNTDOWN_SECS", 20));
        new AlertDialog.Builder(context).setIcon(R.drawable.ic_timer).setTitle("Delayed Start")
                .setSingleChoiceItems(options, delayIndex, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delayIndex = which;
                    }
                    
                }).setPositiveButton("START", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCountDown(times[delayIndex], false);
                    }
                    
                }).setNeutralButton("REWIND START", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startCountDown(times[delayIndex], true);
                    }
                    
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (wasPlayingBeforePause)
                            resumePlayback();
                    }
                    
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (wasPlayingBeforePause)
                            resumePlayback();
                    }
                    
                }).show();
    }

    /**
     * small and large map to the platform's small and large text appearances, and any other value
     * maps to medium. Color.parseColor throws IllegalArgumentException on a color string it cannot
     * parse.
     */
    private void applySubtitleStyle(TextView txtSubtitle) {
        String fontSizeName = prefs.getString("SUBTITLE_FONT_SIZE", "medium");
        int style;
        if (fontSizeName.equals("small")) {
            style = android.R.style.TextAppearance_Small;
        } else if (fontSizeName.equals("large")) {
            style = android.R.style.TextAppearance_Large;
        } else {
            style = android.R.style.TextAppearance_Medium;
        }
        txtSubtitle.setTextAppearance(context, style);
        String colorname = prefs.getString("SUBTITLE_COLOR", "#ffffff");
        txtSubtitle.setTextColor(Color.parseColor(colorname));
        Typeface tf;
        if (prefs.getBoolean("BOLD_SUBTITLE", true))
            tf = Typeface.DEFAULT_BOLD;
        else
            tf = Typeface.DEFAULT;
        txtSubtitle.setTypeface(tf);
    }

    /**
     * Looks for an .srt with the video's base name in the same folder, and accepts it only if the
     * system identifies it as text. Example: /storage/Movies/clip.mp4 is checked against
     * /storage/Movies/clip.srt. A null path from getPathFromUri throws at lastIndexOf and also
     * ends in null.
     */
    private String getSubtitlePath(Uri videoUri) {
        if (videoUri == null) { // Defensive
            return null;
        }
        
        try {
            String videoPath = BaseActivity.getPathFromUri(this, videoUri);
            int pos = videoPath.lastIndexOf(".");
            if (pos > -1) {
                // Subtitle file next to the video with the same base name
                String subtitleFile = videoPath.substring(0, pos) + ".srt";
                File test = new File(subtitleFile);
                if (test.exists() && isTextFile(test))
                    return subtitleFile;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * probeContentType can return null when it cannot tell the type; the exception that follows
     * makes this return false.
     */
    boolean isTextFile(File file) {
        try {
            String mimetype = Files.probeContentType(file.toPath());
            return mimetype.startsWith("text");
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Returns the first matching position, or -1 when the value is absent.
     */
    private int indexOfValue(int[] times, int value) {
        for (int i = 0; i < times.length; i++) {
            if (times[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Hides every control group first, then shows the one for the current layout. Split layouts
     * get the SBS grid with zoom; other layouts get the normal grid, with zoom only in landscape.
     */
    private void showControlsLayout() {
        hideControls();
        if (menuLocked) {
            return;
        }
        if (isSideBySideLayout())
            showViewIds(R.id.gridButtonsSBS, R.id.layoutZoom);
        else {
            showViewIds(R.id.gridButtons);
            if (isLandscapeMode())
                showViewIds(R.id.layoutZoom);
        }
    }

    private void showStoreDialog(final String storePageUrl, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title)
            .setMessage(message)
            .setPositiveButton("GET IT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openStorePage(storePageUrl);
                    exitApp();
                }
            })
            .setNeutralButton("EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            })
            .setNegativeButton("CANCEL", null)
            .show();
    }

    /**
     * The intent is bound to the store app's package; if no activity handles it, startActivity
     * throws, the catch ignores it and nothing opens.
     */
    public void openStorePage(String storePageUrl) {
        try {
            Uri uri = Uri.parse(storePageUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Listeners

    public void btnZoomOutClicked(View v) {
        // Stops at 60. From 100 the first press gives 95, and eight presses reach 60.
        // layoutVideo(false) applies the new width without restarting playback.
        int currentZoom = prefs.getInt("VIDEO_ZOOM", zoomMax);
        if (currentZoom <= zoomMin)
            return;
        currentZoom -= zoomStep;
        putInt("VIDEO_ZOOM", currentZoom);
        layoutVideo(false);
    }

    /**
     * Stops at 100, so at most eight presses return the zoom from 60 to full width.
     */
    public void btnZoomInClicked(View v) {
        int currentZoom = prefs.getInt("VIDEO_ZOOM", zoomMax);
        if (currentZoom >= zoomMax)
            return;
        currentZoom += zoomStep;
        putInt("VIDEO_ZOOM", currentZoom);
        layoutVideo(false);
    }

    public void btnFullscreenClicked(View v) {
        putInt("VIDEO_ZOOM", zoomMax);
        layoutVideo(false);
    }

    /**
     * Pausing saves the position, and playing seeks back to it through resumePlayback, so pause
     * followed by play continues where playback stopped.
     */
    public void btnPlayPauseClicked(View v) {
        setImmersiveUi();

        if (Globals.videoUri == null) {
            showControls(false);
            showMessage("Please click \"open\" button to load a video.");
            return;
        }
        if (isPlaying()) {
            pause();
            saveResumePosition(); // In case about to close
            showControls(false);
        } else {
            resumePlayback(); // Play from last saved position
        }
    }

    /**
     * Generic motion events, such as those from joysticks or pointing devices, go to
     * handleInputEvent first and reach the default dispatch only when it doesn't consume them.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (handleInputEvent(event))
            return true;
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Every key event first reapplies immersive mode. Back is consumed here on both down and up,
     * which is why onBackPressed is empty. Volume keys seek only when VIDEO_VOLUME_KEY_NAV is set;
     * otherwise they, like all other keys, pass through handleInputEvent and then the default
     * dispatch, which adjusts the music stream chosen in onCreate.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        setImmersiveUi();
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
                || !prefs.getBoolean("VIDEO_VOLUME_KEY_NAV", false)) {
            if (handleInputEvent(event))
                return true;
            return super.dispatchKeyEvent(event);
        }
        // Volume keys seek when enabled in settings
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            seekRelative(false);
        else
            seekRelative(true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    /**
     * The position is saved before the window is refreshed. If a player exists and the activity
     * was not paused, playback is rebuilt, and onPrepared resumes at the saved point. The flag is
     * then cleared, so the next change restarts normally.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        logState("onConfigurationChanged");
        savePositionAndPause();
        super.onConfigurationChanged(conf);
        refreshWindow();
        if (mediaPlayer != null && !pausedForConfig)
            startPlayback(100);
        pausedForConfig = false;
        refreshMenu();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        
    }

    /**
     * These, like getAudioSessionId and the can-methods below, give fixed answers to the
     * MediaController: no buffering figure, and pause and seeking in both directions are allowed.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * After onError it returns 0 without querying the player; a null player throws here and also
     * gives 0.
     */
    @Override
    public int getCurrentPosition() {
        try {
            if (playbackError)
                return 0;
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public int getDuration() {
        try {
            if (playbackError)
                return 0;
            return mediaPlayer.getDuration();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (Globals.videoUri != null && mediaPlayer != null)
            if (mediaPlayer.isPlaying())
                return true;
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Setting the position to 0 first makes each restart begin at the start: LOOP replays, and
     * NEXT or RANDOM move on through playNext, which replays this video when the playlist holds
     * fewer than two items. Any other END_ACTION stops playback, lets the screen sleep, drops
     * audio focus and shows the controls.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        String endAction = prefs.getString("END_ACTION", "NEXT");
        Globals.resumePosition = 0;
        if (endAction.equals("LOOP")) {
            resumePlayback();
        } else if (endAction.equals("NEXT") || endAction.equals("RANDOM")) {
            playNext();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            wasPlayingBeforePause = false;
            releaseAudioFocus();
            showControls(false);
        }
    }

    /**
     * A single pick is turned into a file Uri when it has an existing path, then expanded to its
     * folder's videos, and playback starts with the picked Uri. A multiple pick is used as given
     * and starts at its first item. In both cases the saved position and audio track are reset
     * before playback starts.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        setImmersiveUi();
        if (requestCode == requestOpenFile) {
            if (responseCode == RESULT_OK) {
                if (intent == null)
                    return;
                ArrayList<Uri> uris = new ArrayList<>();
                ClipData cd = intent.getClipData();
                if (cd == null || cd.getItemCount() <= 0) { // Load a single file.
                    Globals.videoUri = intent.getData();
                    String path = BaseActivity.getPathFromUri(context, Globals.videoUri);
                    if (path != null && new File(path).exists())
                        uris.add(Uri.fromFile(new File(path)));
                    else
                        uris.add(Globals.videoUri);
                    playlist = expandPlaylist(uris, false);
                } else { // Multi-selection of files
                    for (int i = 0; i < cd.getItemCount(); i++)
                        uris.add(cd.getItemAt(i).getUri());
                    playlist = uris;
                    Globals.videoUri = playlist.get(0);
                }
                refreshMenu();
                Globals.resumePosition = -1;
                Globals.audioTrack = -1;
                startPlayback(100);
            }
        } else if (requestCode == requestSettings) {
            // Settings can change the mode, stretch or subtitle options, so the player is rebuilt.
            // The subtitle settings screen, opened with code 100, reaches the final branch
            // instead.
            refreshMenu();
            refreshAndRestart();
        } else // Subtitles
            refreshAndRestart();
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logState("onCreate");
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.video_activity_main);
        setImmersiveUi();
        // This listener reapplies immersive mode at once; at the end of onCreate,
        // UiVisibilityListener replaces it and waits before hiding the bars again.
        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            setImmersiveUi();
                        }
                    }
                    
                });
        // The defaults are the 2D-to-SBS mode and no stretch.
        playbackMode = prefs.getInt("TYPE", typeNormalToSbs);
        stretchMode = prefs.getInt("STRETCH", stretchNone);
        // Save initial layout for restoring later
        saveDisplaySize();
        
        // The views are looked up before any playback starts below, because startPlayback and
        // releasePlayer use videoContainer.
        txtCountDown = findViewById(R.id.txtCountDown);
        videoContainer = findViewById(R.id.layoutVideos);
        txtSubtitleLeft = findViewById(R.id.txtSubtitleLeft);
        txtSubtitleRight = findViewById(R.id.txtSubtitleRight);
        uiHandler = new Handler();
        
        updateOrientation();
        
        // Are we playing from the intent?
        boolean handledIntent = false;
        try {
            Intent i = getIntent();
            String type = i.getType();
            // Only video shares and typeless browsable links are handled. SEND_MULTIPLE supplies a
            // list, while SEND and VIEW each supply one Uri.
            if ((type != null && type.startsWith("video/"))
                || (type == null && i.hasCategory(Intent.CATEGORY_BROWSABLE))) {
                String action = i.getAction();
                playlist = new ArrayList<>();
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) { // Independent multiple files
                    playlist = i
                            .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                } else if (Intent.ACTION_SEND.equals(action)) { // Usually single
                    Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
                    playlist.add(uri);
                } else if (Intent.ACTION_VIEW.equals(action)) { // Usually single
                    Uri uri = i.getData();
                    playlist.add(uri);
                }
                if (!playlist.isEmpty()) {
                    // Without permission the request is sent, and handleIntentVideos runs later
                    // from onRequestPermissionsResult. The intent still counts as handled, so the
                    // last-video branch below is skipped.
                    if (checkStoragePermission(requestStorageAccess))
                        handleIntentVideos();
                    handledIntent = true;
                }
            }
        } catch (Exception e) {
        }
        
        // No intent video, so are we resuming this activity with the last video?
        if (!handledIntent && Globals.videoUri != null) {
            // Globals.videoUri is static and outlives this activity within the process, so a new
            // instance rebuilds a folder playlist if it has none and restarts the same video from
            // the beginning.
            if (playlist == null || playlist.isEmpty()) {
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(Globals.videoUri);
                playlist = expandPlaylist(uris, false);
            }
            // Reset resume position for new instance
            Globals.resumePosition = -1;
            startPlayback(100);
        }
        
        registerNoisyReceiver();
        
        gestureDetector = new GestureDetector(this, new GestureHandler());
        
        // Lays out the current state; onPrepared runs it again with startOnReady once a video is
        // prepared.
        layoutVideo(false);
        
        getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(new UiVisibilityListener());
    }

    /**
     * Code 101 (requestStorageAccess) continues the intent handling. Code 100, sent by
     * openFilePicker as requestVideoPermission, equals requestStartPermission and reopens the
     * picker. A refused request does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logState("onRequestPermissionsResult");
        if (Build.VERSION.SDK_INT < 23)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == requestStorageAccess)
                handleIntentVideos();
            else if (requestCode == requestStartPermission)
                openFilePicker();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * API 33 and later asks for READ_MEDIA_VIDEO, and 23 through 32 asks for
     * READ_EXTERNAL_STORAGE; older versions grant at install time, so it returns true. false means
     * a request is pending and the caller must stop.
     */
    private boolean checkStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {
                    android.Manifest.permission.READ_MEDIA_VIDEO
                }, requestCode);
                return false;
            }
        } else  if (Build.VERSION.SDK_INT >= 23) {
            if ( checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                }, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the subtitle loop, then releases audio focus, the countdown, the player and the
     * session. Unregistering is wrapped in a try because it throws if the receiver was never
     * registered.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacks(subtitleUpdater);
        releaseAudioFocus();
        cancelCountDown();
        releasePlayer();
        releaseMediaSession();
        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
        }
        
        super.onDestroy();
    }

    private void registerNoisyReceiver() {
        try {
            noisyReceiver = new NoisyReceiver();
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(noisyReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * and the playlist does not advance on a broken file.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        playbackError = true;
        
        if (Globals.videoUri != null) // Report each failing video only once
            if (!Globals.videoUri.equals(lastErrorUri)) {
                showMessage("This video format may not be fully supported!");
                lastErrorUri = Globals.videoUri;
            }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back key is handled in dispatchKeyEvent
    }

    /**
     * The flag keeps onConfigurationChanged from restarting playback while the activity is in the
     * background. The saved position lets playback continue after returning from another screen.
     */
    @Override
    protected void onPause() {
        logState("onPause");
        pausedForConfig = true;
        savePositionAndPause();
        super.onPause();
    }

    /**
     * layoutVideo needs the video's dimensions, which the player reports only after preparation.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        layoutVideo(true);
    }

    @Override
    protected void onResume() {
        logState("onResume");
        setImmersiveUi();
        pausedForConfig = false;
        super.onResume();
        
    }

    /**
     * Besides pausing, it lets the screen sleep and abandons audio focus; start undoes all three.
     */
    @Override
    public void pause() {
        logState("pause");
        try {
            if (Globals.videoUri != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                releaseAudioFocus();
            }
        } catch (Exception e) {
        }
        
    }

    /**
     * The 500 ms autoAdvancing window keeps the control grid and the system bars hidden while the
     * next video starts. With no next video, the current one resumes from the saved position,
     * which onCompletion has set to 0.
     */
    void playNext() {
        autoAdvancing = true;
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                autoAdvancing = false;
            }
            
        }, 500);
        String endAction = prefs.getString("END_ACTION", "NEXT");
        Uri nextUri = getNextUri(Globals.videoUri, endAction.equals("RANDOM"));
        if (nextUri != null) {
            Globals.videoUri = nextUri;
            Globals.audioTrack = -1;
            startPlayback(100);
        } else
            resumePlayback();
    }

    /**
     * The previous entry is converted to a file Uri when it has a path. With fewer than two
     * videos, the current one resumes instead.
     */
    void playPrevious() {
        Uri prevUri = getPreviousUri(Globals.videoUri);
        if (prevUri != null) {
            Globals.videoUri = resolveFileUri(prevUri);
            Globals.audioTrack = -1;
            startPlayback(100);
        } else
            resumePlayback();
    }

    Uri resolveFileUri(Uri uriArg) {
        String path = BaseActivity.getPathFromUri(context, uriArg);
        if (path == null)
            return uriArg;
        return Uri.fromFile(new File(path));
    }

    /**
     * Matches either the same Uri object or an equal file path, so a content Uri finds its
     * file-Uri entry; it returns 0 when nothing matches.
     */
    int indexOfCurrentVideo() {
        int index = 0;
        String currentPath = BaseActivity.getPathFromUri(context, Globals.videoUri);
        for (int i = 0; i < playlist.size(); i++) {
            Uri uri = playlist.get(i);
            if (uri == Globals.videoUri
                    || (currentPath != null && currentPath.equals(BaseActivity.getPathFromUri(context, uri)))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * listFiles returns null for a non-directory or an I/O error; the exception that follows makes
     * this return null, which expandPlaylist skips. The order is that of listFiles, which is not
     * sorted.
     */
    ArrayList<Uri> listVideoFiles(File dir) {
        try {
            ArrayList<Uri> files = new ArrayList<>();
            File[] array = dir.listFiles(new VideoFileFilter());
            for (int i = 0; i < array.length; i++) {
                files.add(Uri.fromFile(array[i]));
            }
            return files;
        } catch (Exception ex) {
            return null;
        }
        
    }

    /**
     * In explicit mode the Uris are kept unchanged. Otherwise each Uri with a file path
     * contributes every matching video in its folder, with each folder and each file added once.
     * The picked file is included only if its extension passes VideoFileFilter. Example: picking
     * a.mp4 and b.mp4 from a folder holding a.mp4, b.mp4 and c.mkv gives three items.
     */
    ArrayList<Uri> expandPlaylist(ArrayList<Uri> uris, boolean explicitMode) {
        try {
            ArrayList<Uri> newUris = new ArrayList<>();
            if (uris == null)
                return null;
            ArrayList<File> dirs = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                if (explicitMode) {
                    // Play only the selected files, in the given order
                    newUris.add(uris.get(i));
                    continue;
                }
                
                // Add all videos from the parent folder of each selected file
                String path = BaseActivity.getPathFromUri(context, uris.get(i));
                if (path == null)
                    continue;
                File dir = new File(path).getParentFile();
                if (dir != null && !dirs.contains(dir)) {
                    ArrayList<Uri> files = listVideoFiles(dir);
                    if (files == null)
                        continue;
                    dirs.add(dir);
                    for (Uri file : files) {
                        if (!newUris.contains(file))
                            newUris.add(file);
                    }
                }
            }
            return newUris;
        } catch (Exception e) {
            return null;
        }
        
    }

    /**
     * Random mode draws uniformly and falls back to the next item when the draw hits the current
     * one. A content Uri is looked up by its file Uri, as the folder list holds those. If currentUri
     * is not in the list, indexOf gives -1 and (−1+1) % count picks the first item.
     */
    Uri getNextUri(Uri currentUri, boolean random) {
        if (playlist == null || playlist.size() < 2)
            return null;

        try {
            int count = playlist.size();
            int i = playlist.indexOf(resolveFileUri(currentUri));
            // Randomize and avoid picking the current one for random mode
            if (random) {
                int num = randomGenerator.nextInt(count);
                if (num != i)
                    return playlist.get(num % count);
            }

            // Otherwise use the next one (circular)
            return playlist.get((i + 1) % count);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Random mode applies to stepping backward too. Otherwise the index wraps backward: i=0 with
     * count 5 gives (0+5-1) % 5 = 4, the last item.
     */
    Uri getPreviousUri(Uri currentUri) {
        if (playlist == null || playlist.size() < 2)
            return null;

        try {
            int count = playlist.size();
            
            // Recover current index by comparing file paths too
            int i = indexOfCurrentVideo();
            // Randomize and avoid picking the current one for random mode
            if (prefs.getString("END_ACTION", "NEXT").equals("RANDOM")) {
                int num = randomGenerator.nextInt(count);
                if (num != i)
                    return playlist.get(num % count);
            }
            
            // Otherwise use the previous one (circular)
            return playlist.get(((i + count) - 1) % count);
        } catch (Exception ex) {
        }
        
        return null;
    }

    @Override
    public void seekTo(int pos) {
        logState("seekTo");
        try {
            if (playbackError)
                return;
            mediaPlayer.seekTo(pos);
        } catch (Exception e) {
        }
    }

    @Override
    public void start() {
        logState("start");
        try {
            if (Globals.videoUri != null && mediaPlayer != null) {
                mediaPlayer.start();
                requestAudioFocus();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    /**
     * Copies screenWidth, screenHeight and screenUnit after measureDisplay; layoutVideo calls this
     * so each layout starts from a fresh measurement.
     */
    void saveDisplaySize() {
        measureDisplay(0, 0);
        savedWidth = screenWidth;
        savedHeight = screenHeight;
        savedUnit = screenUnit;
    }

    /**
     * SBS source types lock the screen to sensor landscape and show the divider line between the
     * halves; other types hide the line and release the lock.
     */
    void updateOrientation() {
        if (isSideBySideType()) {
            showViewIds(R.id.dividerLine);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            hideViewIds(R.id.dividerLine);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Rebuilds the adapter on each call, so the icons match the current mode and stretch, and the
     * highlight shows stretch and subtitles when on. Split layouts use a three-column grid one
     * third of the screen wide, and other layouts use a single row of nine. Click positions follow
     * MENU_IDS order, and the method ends by showing the controls when nothing is playing and no
     * auto-advance is under way.
     */
    private void refreshMenu() {
        
        final String[] MENU_IDS = { 
            "open", "mode", "stretch",  
            "delay", "subtitle", "help",
            "prefs", "share", "exit"
        };
        int[] icons = new int[] {
            R.drawable.ic_folder_open, // file open
            typeIcons[playbackMode], // Mode
            stretchIcons[stretchMode], // stretch
            R.drawable.ic_timer, // delayed start
            R.drawable.ic_subtitles, // subtitle 
            R.drawable.ic_help, // help
            R.drawable.ic_settings,
            R.drawable.ic_share,
            R.drawable.ic_exit
        };
        boolean isSubtitleSet = prefs.getBoolean("SHOW_SUBTITLES", true);
        boolean[] states = new boolean[] {
            false, false, stretchMode > stretchNone,
            false, isSubtitleSet, false,
            false, false, false
        };
        
        boolean isSbs = isSideBySideLayout();
        GridView grid = findViewById(isSbs ? R.id.gridButtonsSBS : R.id.gridButtons);
        if (isSbs) {
            setViewLayout(screenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT, 0, R.id.gridButtonsSBS);
            grid.setNumColumns(3);
        } else
            grid.setNumColumns(9);
        boolean showMenuText = prefs.getBoolean("SHOW_MENU_TEXT_VIDEO", true);
        grid.setAdapter(new MenuAdapter(context, MENU_IDS, icons, states, showMenuText, true));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        openFilePicker();
                        break;
                        
                    case 1:
                        showModeDialog();
                        break;
                        
                    case 2:
                        cycleStretch();
                        break;
                        
                    case 3:
                        showDelayDialog();
                        break;
                        
                    case 4:
                        openSubtitleSettings();
                        break;
                        
                    case 5:
                        showHelp();
                        break;
                        
                    case 6:
                        openSettings();
                        break;

                    case 7:
                        shareApp();
                        return;

                    case 8:
                        showPromoDialog();
                        return;
                        
                }
                // Most actions rebuild the menu afterwards to show their changes; share and exit
                // return before this.
                refreshMenu();
            }
            
        });
        if (!isPlaying() && !autoAdvancing)
            showControlsLayout();
    }

    private void openSettings() {
        Intent intent = new Intent(this, VideoSettingsActivity.class);
        startActivityForResult(intent, requestSettings);
    }

}
