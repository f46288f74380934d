/*
 * Abstracts playback control: pausing, resuming, seeking to a position and reading playback state.
 */
package com.lanmezo.universal.internal.view;

public interface MediaPlayerController {
    void pause();

    void resume();

    void startSeek();

    void seekTo(int position);

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();
}
