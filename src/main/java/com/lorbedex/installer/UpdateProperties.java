/*
 * Fetches a remote properties file into one shared instance and compares its version entry with
 * the built-in VERSION. The base address can be overridden through the downloadUrl system
 * property.
 */
package com.lorbedex.installer;

import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

public final class UpdateProperties extends Properties {

    public static final int VERSION = 1;
    public static final String URL_BASE = System.getProperty("downloadUrl", "https://downloads.example");
    public static final String URL = URL_BASE + "/update.properties";

    static final UpdateProperties INSTANCE = new UpdateProperties();

    private boolean loaded = false;

    /**
     * Returns false on any failure and prints only a short line for an unresolvable host; loaded
     * becomes true only after a complete read.
     */
    static boolean load() {
        URL url = null;
        try {
            url = new URL(URL);
            try (InputStream stream = url.openStream()) {
                INSTANCE.load(stream);
            }
        } catch (UnknownHostException ignore) {
            System.err.println("Unable to resolve : " + url);
            return false;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
        INSTANCE.loaded = true;
        return true;
    }

    // True when the remote version is newer than this installer's VERSION
    static boolean checkVersion() {
        // A failed load leaves loaded false, so the next call tries again.
        if(!INSTANCE.loaded) {
            if(!load()) return false;
        }
        // A missing or non-numeric version entry is caught and counts as no update; for example,
        // version=2 against VERSION 1 returns true.
        try {
            int version = Integer.parseInt(INSTANCE.getProperty("version").trim());
            return version > VERSION;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }
}
