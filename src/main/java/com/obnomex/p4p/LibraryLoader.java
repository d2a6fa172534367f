/*
 * Loads the native libraries listed in LIBRARIES, at most once per process. The first init call
 * loads each name in order and then sets instance, which marks the work as done. Every later call
 * returns at once.
 */
package com.obnomex.p4p;

import android.util.Log;

/**
 * Loads the app's native libraries, once per process. The app has no native code of its own: the
 * list names the libraries of the bundled engines and is empty while none is bundled.
 */
public class LibraryLoader {

    static final String[] LIBRARIES = {};

    /** Set once init has run. */
    public static volatile LibraryLoader instance;

    /**
     * Synchronized, so two threads that call init together cannot load the libraries twice.
     */
    public static synchronized void init() {
        if (instance != null) {
            return;
        }
        for (String name : LIBRARIES) {
            try {
                System.loadLibrary(name);
            } catch (UnsatisfiedLinkError e) {
                Log.e("LibraryLoader", "cannot load " + name, e);
            }
        }
        instance = new LibraryLoader();
    }
}
