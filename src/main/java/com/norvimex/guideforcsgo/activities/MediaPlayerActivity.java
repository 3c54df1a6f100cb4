/*
 * Lists the file names under assets/sounds and drives the single MusicPlayer held by
 * MusicPlayerHelper, which outlives this screen. On first creation it builds the player, hands it
 * the sounds and starts it with play(null). On later creations it reuses the running player and
 * only redraws its state. The activity registers itself as the player's listener, so track and
 * pause changes made elsewhere, such as from the notification, reach onTrackChanged and
 * onStateChanged.
 */
package com.norvimex.guideforcsgo.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norvimex.guideforcsgo.R;
import com.norvimex.guideforcsgo.db.tables.items.Sound;
import com.norvimex.guideforcsgo.mediaplayer.MusicPlayer;
import com.norvimex.guideforcsgo.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the app's sounds from assets/sounds, and the controls of the shared player.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private MusicPlayer musicPlayer;
    /**
     * Holds the asset file names in list order; a row position indexes this list to pick the id
     * passed to MusicPlayer.init.
     */
    private List<String> soundIds = new ArrayList<>();
    private TextView playerTitle;
    private TextView playerArtist;
    private Button playerPlay;
    private Button playerRepeat;
    private Button playerShuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        playerTitle = (TextView) findViewById(R.id.playerTitle);
        playerArtist = (TextView) findViewById(R.id.playerArtist);
        playerPlay = (Button) findViewById(R.id.playerPlay);
        playerRepeat = (Button) findViewById(R.id.playerRepeat);
        playerShuffle = (Button) findViewById(R.id.playerShuffle);
        findViewById(R.id.playerBack).setOnClickListener(this);
        findViewById(R.id.playerNext).setOnClickListener(this);
        playerPlay.setOnClickListener(this);
        playerRepeat.setOnClickListener(this);
        playerShuffle.setOnClickListener(this);
        List<Sound> sounds = new ArrayList<>();
        try {
            // list returns names relative to the folder, so each one is prefixed to form the asset
            // path. If listing throws, no sounds are collected and soundEmpty shows.
            for (String fileName : getAssets().list("sounds")) {
                sounds.add(new Sound(fileName, "sounds/" + fileName));
                soundIds.add(fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListView soundList = (ListView) findViewById(R.id.soundList);
        soundList.setEmptyView(findViewById(R.id.soundEmpty));
        soundList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, soundIds));
        soundList.setOnItemClickListener(this);

        // created is captured before initMusicPlayer so later steps know whether this call made
        // the player. Only a new player gets the sounds and an automatic start, so a screen
        // reopened from the notification keeps the current track.
        boolean created = MusicPlayerHelper.getMusicPlayer() == null;
        if (created) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            MusicPlayerHelper.getMusicPlayer().setSounds(sounds);
        }
        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        musicPlayer.setMusicPlayerListener(this);
        // With no sounds, the controls are hidden and this return skips both the automatic start
        // and showState, so nothing plays.
        if (musicPlayer.isEmpty()) {
            findViewById(R.id.playerControls).setVisibility(View.GONE);
            return;
        }
        if (created) {
            // A null id starts the player's default track; the tests expect this to be the first
            // listed sound.
            play(null);
        }
        showState();
    }

    /**
     * init's IOException is only logged, so the screen stays up with whatever state the player is
     * left in.
     */
    private void play(String id) {
        try {
            musicPlayer.init(id);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showState() {
        onTrackChanged();
        // onStateChanged takes a paused flag, so the playing state is negated: a playing player
        // shows Pause, a stopped one shows Play.
        onStateChanged(!musicPlayer.isPlaying());
        // Any mode other than the two named ones is labelled repeat_off.
        switch (musicPlayer.getRepeateMode()) {
            case MusicPlayer.REPEATE_ALL:
                playerRepeat.setText(R.string.repeat_all);
                break;
            case MusicPlayer.SINGLE_TRACK_REPEATE:
                playerRepeat.setText(R.string.repeat_one);
                break;
            default:
                playerRepeat.setText(R.string.repeat_off);
                break;
        }
        playerShuffle.setText(musicPlayer.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // reset runs before init so the player drops the current track before loading the chosen
        // one. The position maps straight into soundIds because the adapter was built from that
        // same list.
        musicPlayer.reset();
        play(soundIds.get(position));
        showState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playerBack:
                // Back and next do not call showState, so the title and play label are redrawn
                // only through the player's listener callbacks.
                musicPlayer.back();
                break;
            case R.id.playerNext:
                musicPlayer.next();
                break;
            case R.id.playerPlay:
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stopPlay();
                } else {
                    musicPlayer.startPlay();
                }
                break;
            case R.id.playerRepeat:
                int mode = musicPlayer.getRepeateMode();
                // Cycles from NO_REPEATE to REPEATE_ALL to SINGLE_TRACK_REPEATE and back to
                // NO_REPEATE; any other value also falls back to NO_REPEATE.
                musicPlayer.setRepeateMode(mode == MusicPlayer.NO_REPEATE ? MusicPlayer.REPEATE_ALL
                        : mode == MusicPlayer.REPEATE_ALL ? MusicPlayer.SINGLE_TRACK_REPEATE
                        : MusicPlayer.NO_REPEATE);
                showState();
                break;
            case R.id.playerShuffle:
                musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
                showState();
                break;
        }
    }

    @Override
    public void onTrackChanged() {
        // Title and artist come from the retriever the player holds for its current track.
        // extractMetadata returns null for a missing tag, which setText shows as empty.
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        playerTitle.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        playerArtist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
    }

    @Override
    public void onStateChanged(boolean isPaused) {
        playerPlay.setText(isPaused ? R.string.play : R.string.pause);
    }
}
