package com.E.L.I.lab.dev3939.andapps071;

/**
 * How the audio screens play: STREAM stays first, as the screens send its ordinal 0.
 */
public enum PlayerType {
    /**
     * New constants go after STREAM, so its ordinal stays 0.
     */
    STREAM
}
