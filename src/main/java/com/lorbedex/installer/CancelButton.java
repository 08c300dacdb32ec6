/*
 * A red cancel button. Its canceled flag is set by a click or by cancel(), and while set it keeps
 * the button disabled. The install loop polls isCanceled() from outside the Swing thread, which is
 * why the flag's accessors are synchronized.
 */
package com.lorbedex.installer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.JButton;

public final class CancelButton extends JButton {
    private boolean canceled = false;

    CancelButton() {
        super(ResolveMessage.resolve("CANCEL"));
        this.setForeground(Color.RED);
        this.setFont(new Font("SansSerif", Font.PLAIN, 15));
        this.setCursor(Cursor.getDefaultCursor());
        this.addActionListener((i)->{
            this.cancel();
        });
    }

    public synchronized void cancel() {
        this.canceled = true;
        super.setEnabled(false);
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Any request to enable is ignored while canceled, so only setCanceled(false) can bring
        // the button back.
        super.setEnabled(!canceled && enabled);
    }

    /**
     * Clearing the flag first lets the setEnabled override below actually re-enable the button.
     */
    public synchronized void setCanceled(boolean canceled) {
        this.canceled = canceled;
        setEnabled(!canceled);
    }
}
