/*
 * Drives MediaPlayerActivity and the shared MusicPlayer under Robolectric's shadow media player
 * and metadata retriever, checking the screen, the notification and its broadcast buttons. Before
 * each test, MusicPlayerHelper's static player is cleared by reflection; otherwise it would carry
 * over and onCreate would skip its first-start branch. The titles asserted show that the sounds
 * folder lists alpha.ogg, bravo.ogg and charlie.ogg in that order. open builds a fresh activity
 * and takes the helper's player, and the small helpers tap views, click rows, send broadcasts and
 * read posted notifications.
 */
package com.norvimex.guideforcsgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvimex.guideforcsgo.Launch;
import com.norvimex.guideforcsgo.R;
import com.norvimex.guideforcsgo.mediaplayer.MusicPlayer;
import com.norvimex.guideforcsgo.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private Application app;
    private NotificationManager notificationManager;
    private MediaPlayerActivity activity;
    private MusicPlayer player;

    @Before
    public void setUp() throws Exception {
        Field helperPlayer = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        helperPlayer.setAccessible(true);
        // For a static field, set takes null as its target object.
        helperPlayer.set(null, null);
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every data source reports a 1000 ms duration and no preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Descriptor sources are keyed by their start offset, which gives each asset a distinct
        // data source string to register metadata under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Robolectric reads no tags: each sound's title is its file name, its artist "Guide".
        for (String name : app.getAssets().list("sounds")) {
            AssetFileDescriptor afd = app.getAssets().openFd("sounds/" + name);
            // Builds the same key the transform produces when a descriptor at this offset becomes
            // a data source, so the retriever finds this sound's tags.
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            afd.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, name);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Guide");
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        player = MusicPlayerHelper.getMusicPlayer();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void tapSound(int position) {
        shadowOf((ListView) activity.findViewById(R.id.soundList)).performItemClick(position);
    }

    private void press(String action) {
        // Broadcasts are delivered on the main looper, so it is idled before any assertion reads
        // the result.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void playsTheChosenSoundAndPostsItsNotification() {
        open();
        // The first-start branch began the first sound without any tap.
        assertEquals("alpha.ogg", text(R.id.playerTitle));
        assertTrue(player.isPlaying());

        tapSound(1);
        assertEquals("bravo.ogg", text(R.id.playerTitle));
        assertEquals("Guide", text(R.id.playerArtist));
        assertTrue(player.isPlaying());
        assertEquals("Pause", text(R.id.playerPlay));
        // A single notification is expected, with its text built as artist, a dash, then title.
        Notification notification = notifications().get(0);
        assertEquals("Now playing:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Guide - bravo.ogg", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tap(R.id.playerPlay);
        assertFalse(player.isPlaying());
        assertEquals("Play", text(R.id.playerPlay));
        tap(R.id.playerPlay);
        assertTrue(player.isPlaying());
    }

    @Test
    public void backAndNextWrapAtBothEndsUnlessShuffled() {
        open();
        // Back from the first sound wraps to the last, and next from the last wraps to the first.
        tap(R.id.playerBack);
        assertEquals("charlie.ogg", text(R.id.playerTitle));
        tap(R.id.playerNext);
        assertEquals("alpha.ogg", text(R.id.playerTitle));
        tap(R.id.playerNext);
        assertEquals("bravo.ogg", text(R.id.playerTitle));
        assertTrue(player.isPlaying());

        tap(R.id.playerShuffle);
        assertEquals("Shuffle: on", text(R.id.playerShuffle));
        Set<String> picked = new HashSet<>();
        // Thirty taps make repeated identical picks very unlikely, so more than one distinct title
        // shows that shuffle took effect.
        for (int i = 0; i < 30; i++) {
            tap(R.id.playerNext);
            picked.add(text(R.id.playerTitle));
        }
        assertTrue(picked.size() > 1);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        open();
        // invokeCompletionListener fakes the end of a track; with repeat off, the end of the first
        // sound advances to the next and keeps playing.
        shadowOf(player).invokeCompletionListener();
        assertEquals("bravo.ogg", text(R.id.playerTitle));
        assertTrue(player.isPlaying());
        tapSound(2);
        // At the last sound with repeat off, completion moves to the first sound but stops
        // playback.
        shadowOf(player).invokeCompletionListener();
        assertEquals("alpha.ogg", text(R.id.playerTitle));
        assertFalse(player.isPlaying());

        // With repeat all, the last sound's end wraps to the first and keeps playing.
        tap(R.id.playerRepeat);
        assertEquals("Repeat: all", text(R.id.playerRepeat));
        tapSound(2);
        shadowOf(player).invokeCompletionListener();
        assertEquals("alpha.ogg", text(R.id.playerTitle));
        assertTrue(player.isPlaying());

        tap(R.id.playerRepeat);
        assertEquals("Repeat: one", text(R.id.playerRepeat));
        // Single-track repeat is expected to set the platform looping flag, so completion keeps
        // the same sound.
        assertTrue(player.isLooping());
        shadowOf(player).invokeCompletionListener();
        assertEquals("alpha.ogg", text(R.id.playerTitle));

        tap(R.id.playerRepeat);
        assertEquals("Repeat: off", text(R.id.playerRepeat));
        assertFalse(player.isLooping());
    }

    @Test
    public void notificationButtonsControlThePlayer() {
        open();
        // WIDGET_BUTTON toggles between pause and play, and the screen's label follows through the
        // listener callback.
        press(MusicPlayer.WIDGET_BUTTON);
        assertFalse(player.isPlaying());
        assertEquals("Play", text(R.id.playerPlay));
        assertEquals(1, notifications().size());
        press(MusicPlayer.WIDGET_BUTTON);
        assertTrue(player.isPlaying());
        assertEquals("Pause", text(R.id.playerPlay));
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertEquals("bravo.ogg", text(R.id.playerTitle));
        press(MusicPlayer.WIDGET_BUTTON_BACK);
        assertEquals("alpha.ogg", text(R.id.playerTitle));
        // Close stops playback and removes the notification.
        press(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertFalse(player.isPlaying());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationOpensThePlayerScreenOnTheCurrentSound() {
        open();
        tap(R.id.playerNext);
        // The content intent is a PendingIntent, and the last of its saved intents is the one that
        // opens the player screen.
        Intent[] intents = shadowOf(notifications().get(0).contentIntent).getSavedIntents();
        Intent intent = intents[intents.length - 1];
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());

        // A second activity built from that intent must reuse the running player without
        // restarting it, and show the track that was current.
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        assertEquals(player, MusicPlayerHelper.getMusicPlayer());
        assertEquals("bravo.ogg", text(R.id.playerTitle));
        assertTrue(player.isPlaying());
    }

    @Test
    public void leavingTheAppStopsTheMusic() throws InterruptedException {
        // The feed result is not checked here; MainActivity is only needed so it can be finished.
        ActivityController<MainActivity> main = Launch.start("http://127.0.0.1:1/feed");
        open();
        assertTrue(player.isPlaying());
        // Calling finish before destroy makes isFinishing true, which MainActivity.onDestroy
        // requires before it stops the player.
        main.get().finish();
        main.pause().stop().destroy();
        assertFalse(player.isPlaying());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void showsOnlyNoSoundsWhenTheListIsEmpty() {
        // Creating the helper's player with an empty list beforehand sends onCreate down the reuse
        // path, so only the emptiness check decides what shows.
        MusicPlayerHelper.initMusicPlayer(app);
        MusicPlayerHelper.getMusicPlayer().setSounds(new ArrayList<>());
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.playerControls).getVisibility());
        assertFalse(player.isPlaying());
        assertTrue(notifications().isEmpty());
    }
}
