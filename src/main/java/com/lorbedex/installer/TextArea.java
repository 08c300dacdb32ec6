/*
 * A read-only, borderless, transparent text area that wraps at word boundaries and never takes
 * focus, used only for display.
 */
package com.lorbedex.installer;

import java.awt.Font;

import javax.swing.JTextArea;

public final class TextArea extends JTextArea {
    TextArea() {
        setEditable(false);
        setCursor(null);
        setOpaque(false);
        setFocusable(false);
        setFont(new Font("Serif", Font.PLAIN, 15));
        setWrapStyleWord(true);
        setLineWrap(true);
        setBorder(null);
    }
}
