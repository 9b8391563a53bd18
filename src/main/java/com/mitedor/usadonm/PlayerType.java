package com.mitedor.usadonm;

/**
 * How audio is played; stored by name in the "player_type" preference.
 */
public enum PlayerType {
    STREAM
}
