/*
 * Launcher choices, plus Back, which the path panels store to return to the choice step.
 */
package com.lorbedex.installer;

public enum Options {
    TLauncher,
    Other,
    Back
}
