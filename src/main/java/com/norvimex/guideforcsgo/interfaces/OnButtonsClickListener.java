/*
 * Five no-argument player commands; MusicPlayer implements them and its notification receiver
 * calls them.
 */
package com.norvimex.guideforcsgo.interfaces;

public interface OnButtonsClickListener {

    void next();

    void back();

    void startPlay();

    void stopPlay();

    void pause();
}
