package com.lorbedex.installer;

/**
 * Marker-Exception that is used to restart the installer.
 */
final class Restart extends Throwable {
    Restart() {
        super("Restart required");
    }
}
