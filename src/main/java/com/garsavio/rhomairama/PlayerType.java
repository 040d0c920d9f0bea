/*
 * Names the single way a track reaches the player; the preferences store and read its name.
 */
package com.garsavio.rhomairama;

// How the audio of a track reaches the player.
enum PlayerType {
    STREAM
}
