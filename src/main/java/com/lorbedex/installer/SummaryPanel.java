/*
 * Shows a summary text with Restart and Confirm buttons and reports the answer as a Boolean
 * through a shared DynamicValue: false for the back button, true for the next one.
 */
package com.lorbedex.installer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public final class SummaryPanel extends JPanel {

    final TitlePanel title = new TitlePanel(ResolveMessage.resolve("SUMMARY"));
    final TextArea area = new TextArea();
    final SouthBar bar = new SouthBar();
    private final DynamicValue<Boolean> result;

    SummaryPanel(DynamicValue<Boolean> result) {
        super(new BorderLayout());
        this.result = result;
        add(title, BorderLayout.NORTH);
        add(area, BorderLayout.CENTER);
        add(bar, BorderLayout.SOUTH);
        bar.backButton.setText(ResolveMessage.resolve("RESTART"));
        bar.nextButton.setText(ResolveMessage.resolve("CONFIRM"));
        bar.backButton.addActionListener(e -> setResult(false));
        bar.nextButton.addActionListener(e -> setResult(true));
    }

    /**
     * Both buttons are disabled first so only one answer is given, and waiters on result are woken
     * after the value is stored.
     */
    private void setResult(boolean bool) {
        bar.disableAll();
        result.value = bool;
        synchronized (result) {
            result.notifyAll();
        }
    }
}
