/*
 * Declares the transport calls a mix player must provide; play, pause and skip return a success
 * flag, the rest return nothing.
 */
package com.quamevio.sdk.playback;

/**
 * Transport controls of a mix player.
 */
public interface Player {

    boolean play();

    boolean pause();

    void stop();

    void restart();

    void seekTo(double seconds);

    boolean skip();

    void updateTempo(int percentage);

    void changeVolume(float vol);
}
