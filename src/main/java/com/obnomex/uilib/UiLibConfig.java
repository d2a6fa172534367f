package com.obnomex.uilib;

/**
 * Settings of the ui library shared by the readers.
 */
public class UiLibConfig {

    /** The display mode of the readers; 0 is the default. */
    public static int mode = 0;
}
