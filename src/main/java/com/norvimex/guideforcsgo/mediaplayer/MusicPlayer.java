/*
 * Plays a list of Sound assets by index on a MediaPlayer subclass, reads each asset's title,
 * artist and embedded cover, and mirrors the current track in an ongoing notification. The
 * constructor registers a SwitchButtonListener receiver for four notification actions and makes
 * this player its static target, so notification taps reach startPlay, stopPlay, next, back and
 * pause. Callers must call setSounds with a non-empty list, then init, which picks and starts the
 * first track. After that, loadTrack swaps tracks and resumes playback only when the static
 * started flag is set. A MusicPlayerListener must be set before any track change or pause, because
 * it is called without a null check.
 */
package com.norvimex.guideforcsgo.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.norvimex.guideforcsgo.R;
import com.norvimex.guideforcsgo.activities.MediaPlayerActivity;
import com.norvimex.guideforcsgo.db.tables.items.Sound;
import com.norvimex.guideforcsgo.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Static so the static receiver can read it. Set by start and startPlay, cleared by stop,
     * pause, stopPlay and at the end of the list in NO_REPEATE; loadTrack autoplays only while it
     * is true.
     */
    private static boolean started;
    public static final String WIDGET_BUTTON = "com.norvimex.guideforcsgo.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.norvimex.guideforcsgo.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK = "com.norvimex.guideforcsgo.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE = "com.norvimex.guideforcsgo.WIDGET_BUTTON_CLOSE";
    /**
     * Repeat modes. Only SINGLE_TRACK_REPEATE changes the player itself, by turning on looping in
     * setRepeateMode.
     */
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    public static final int NO_REPEATE = 0;
    private final Context context;
    private List<Sound> sounds;
    /**
     * Index into sounds. It is changed by getSound, next, back and onCompletion, and read by
     * loadTrack and init.
     */
    private int currentSound = 0;
    private MediaMetadataRetriever mmr;
    private int repeateMode = NO_REPEATE;
    private MusicPlayerListener musicPlayerListener;
    /**
     * When set, next, back and onCompletion pick a uniformly random index, which can be the
     * current track again.
     */
    public boolean shuffleEnabled = false;
    private Random r = new Random();
    private String name;
    private Notification musicNotification;
    private NotificationManager mNotificationManager;
    private RemoteViews view;
    /**
     * Filled from the asset metadata; setName replaces empty values with placeholders before they
     * reach the notification.
     */
    private String track;
    private String artist;
    /**
     * Built once here and used as the content intent of every notification, opening
     * MediaPlayerActivity with its parent stack.
     */
    private PendingIntent resultPendingIntent;

    public MusicPlayer(Context context) {
        super();
        this.context = context;
        this.mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WIDGET_BUTTON);
        intentFilter.addAction(WIDGET_BUTTON_NEXT);
        intentFilter.addAction(WIDGET_BUTTON_BACK);
        intentFilter.addAction(WIDGET_BUTTON_CLOSE);
        // The listener is static, so the most recently constructed player receives every
        // notification button broadcast.
        SwitchButtonListener receiver = new SwitchButtonListener();
        SwitchButtonListener.setListener(this);
        context.registerReceiver(receiver, intentFilter);
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // One RemoteViews reused for all notifications: loadTrack and init update its cover and
        // text, and addNotification16 attaches the buttons.
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With SINGLE_TRACK_REPEATE, looping is on and this method does nothing.
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            if (shuffleEnabled) {
                // Shuffle ignores the repeat mode and never stops at the end of the list.
                currentSound = r.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE:
                        // Advances while a later track exists; for example, with 3 sounds, index 1
                        // finishing loads index 2.
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Past the last track, the player wraps to index 0 but clears started
                            // first, so loadTrack prepares the first track without playing it.
                            currentSound = 0;
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Unlike NO_REPEATE, started stays true, so loadTrack restarts
                            // playback from the first track.
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }

    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search by sound id. The first match wins, and an unknown id leaves currentSound
     * unchanged.
     */
    private void getSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Opens the asset named by the current Sound's value, reads metadata with a fresh retriever
     * (releasing the old one), resets and synchronously re-prepares the player, and updates the
     * notification view. It does not post the notification; only start and startPlay do.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The player already holds a source here, so reset is needed before setDataSource to
        // return it to the idle state.
        this.reset();
        this.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        this.prepare();
        // Closed only after both the retriever and the player have taken their data from the
        // descriptor.
        afd.close();
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover,
                    R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // Playing again only when the previous track was playing keeps paused or finished playback
        // paused across track changes.
        if (started) {
            this.start();
        }
    }

    /**
     * A null or empty id keeps the current index. This method calls setDataSource without reset,
     * so it relies on the player still being idle, as after construction. It always starts
     * playback at full volume.
     */
    public void init(String id) throws IOException {
        if (!TextUtils.isEmpty(id)) {
            getSound(id);
        }
        // sounds.get throws on an empty list, so setSounds must supply at least one sound before
        // this call.
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover,
                    R.drawable.music_disk);
        }
        setName();
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        this.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        this.prepare();
        afd.close();
        setVolume(1, 1);
        this.start();
    }

    /**
     * The returned retriever belongs to the current track and is released when the next track
     * loads.
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Overwrites the fields themselves, so the notification text shows the placeholders too; for
     * example, a null artist and the track "Intro" give "Unknown artist - Intro".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist +
                " - " + track;
    }

    /**
     * Only SINGLE_TRACK_REPEATE enables looping. Any other value disables it, and a value outside
     * the three constants makes onCompletion do nothing.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    public void enableShuffleRepeate(boolean enabled) {
        shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Rebuilds and posts the notification on every start, using the button layout from API 16 up.
     * started is set after super.start, so a start that throws leaves the flag unchanged.
     */
    @Override
    public void start() throws IllegalStateException {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    /**
     * Each button gets a broadcast with its own action; the shared request code 0 does not merge
     * them because the actions differ. The RemoteViews becomes the expanded view, and id 0
     * replaces any earlier player notification.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        Intent intent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);
        intent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext,
                pendingIntent);
        intent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose,
                pendingIntent);
        intent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack,
                pendingIntent);
        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true).build();
        // While playing, the play button shows the pause icon.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Below API 16 there are no notification buttons, only the text and the activity intent.
     */
    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() throws IllegalStateException {
        // cancelAll removes every notification this app has shown, not only id 0.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Called by the notification's close button. It pauses and removes the notification, unlike
     * stopPlay, which keeps it visible.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Wraps after the last track; for example, with 4 sounds, index 3 goes to 0. The listener is
     * notified even when loading fails.
     */
    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else if (currentSound < sounds.size() - 1) {
            currentSound++;
        } else {
            currentSound = 0;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Wraps before the first track, so index 0 goes to sounds.size() - 1.
     */
    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else if (currentSound > 0) {
            currentSound--;
        } else {
            currentSound = sounds.size() - 1;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Resumes through super.start, skipping the notification rebuild in start, and reposts the
     * stored notification with the pause icon.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Pauses but keeps the notification, reposting it with the play icon. Below API 16 the
     * notification is left as it was.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Forwards the four notification actions to the static clickListener. The play action toggles
     * on the shared started flag, and a missing listener makes every action a no-op.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT", intent.getAction());
        }

        /**
         * Called only from the MusicPlayer constructor, so each new player replaces the previous
         * target.
         */
        private static void setListener(OnButtonsClickListener clickListener) {
            SwitchButtonListener.clickListener = clickListener;
        }
    }

    /**
     * onTrackChanged follows every index change; onStateChanged receives true on pause and
     * stopPlay and false on startPlay.
     */
    public interface MusicPlayerListener {

        void onTrackChanged();

        void onStateChanged(boolean isPaused);
    }
}
