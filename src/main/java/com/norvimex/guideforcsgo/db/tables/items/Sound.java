package com.norvimex.guideforcsgo.db.tables.items;

/**
 * One of the app's sounds: its id and the asset path that MusicPlayer opens.
 */
public class Sound {

    private final String soundId;
    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
