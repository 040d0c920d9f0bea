/*
 * Wraps one MediaPlayer with two facts that the player does not report on its own: whether it has
 * been prepared, which the owner records through setPrepared, and whether it plays a live stream.
 * isSupported, getCurrentPosition and getDuration read these facts, so callers can offer only
 * valid commands and get -1 instead of querying a player that is not ready.
 */
package com.garsavio.rhomairama;

import android.media.MediaPlayer;

// Drives the MediaPlayer of one track and tells which commands it takes: none before the player
// is prepared, and a live stream cannot seek.
public class PlayerController {

    public enum PlayerCommand { START, PAUSE, SEEK_TO }

    final MediaPlayer player;
    private final boolean liveStream;
    private boolean prepared;

    PlayerController(MediaPlayer player, boolean liveStream) {
        this.player = player;
        this.liveStream = liveStream;
    }

    void setPrepared() {
        prepared = true;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isSupported(PlayerCommand command) {
        if(!prepared) {
            return false;
        }
        // Once prepared, START and PAUSE always pass, and SEEK_TO passes only when the track is
        // not a live stream.
        return command != PlayerCommand.SEEK_TO || !liveStream;
    }

    void start() {
        player.start();
    }

    void pause() {
        if(player.isPlaying()) {
            player.pause();
        }
    }

    void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    void seekTo(int position) {
        player.seekTo(position);
    }

    // -1 when the player is not prepared.
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    // -1 when unknown: not prepared yet, or a live stream, which has no end.
    int getDuration() {
        return prepared && !liveStream ? player.getDuration() : -1;
    }

    void release() {
        player.release();
    }
}
