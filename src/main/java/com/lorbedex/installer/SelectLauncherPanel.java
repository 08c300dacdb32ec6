/*
 * Shows a title and two launcher buttons and passes the user's pick to whichever thread waits on
 * the shared DynamicValue. A click disables every button, writes the chosen Options constant into
 * the shared value and wakes its waiters, so a second click cannot follow the first. enableButtons
 * undoes that lock when the same panel has to offer the choice again.
 */
package com.lorbedex.installer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class SelectLauncherPanel extends JPanel {

    /**
     * Shared with the waiting side; its monitor guards both the write and the notify.
     */
    private final DynamicValue<Options> selected;
    private final JPanel buttons = new JPanel(new FlowLayout());
    private final JButton buttonTLauncher = new JButton("TLauncher"), buttonOtherLauncher = new JButton();
    private final JPanel buttonTLauncherPanel = new JPanel(), buttonOtherLauncherPanel = new JPanel();
    final TitlePanel titlePanel = new TitlePanel(ResolveMessage.resolve("LAUNCHER_SELECT"));
    private final EmptyBorder border = new EmptyBorder(10,10,10,10);
    private final Dimension buttonsSize = new Dimension(200, 50);
    private final Font buttonsFont = new Font("SansSerif", Font.BOLD, 16);

    SelectLauncherPanel(DynamicValue<Options> selected) {
        super(new BorderLayout());
        this.selected = selected;
        add(buttons, BorderLayout.SOUTH);
        add(titlePanel, BorderLayout.NORTH);
        buttonTLauncherPanel.setBorder(border);
        buttonOtherLauncherPanel.setBorder(border);
        buttonTLauncherPanel.add(buttonTLauncher);
        buttonOtherLauncherPanel.add(buttonOtherLauncher);
        buttons.add(buttonTLauncherPanel);
        buttons.add(buttonOtherLauncherPanel);
        buttonOtherLauncher.setText(ResolveMessage.resolve("BUTTON_OTHER_LAUNCHER"));
        buttonTLauncher.addActionListener(ignore -> select(Options.TLauncher));
        buttonOtherLauncher.addActionListener(ignore -> select(Options.Other));
        buttonTLauncher.setPreferredSize(buttonsSize);
        buttonOtherLauncher.setPreferredSize(buttonsSize);
        buttonTLauncher.setFont(buttonsFont);
        buttonOtherLauncher.setFont(buttonsFont);
        // A failed icon load only prints the trace, and the button still works with its text
        // alone.
        try {
            buttonTLauncher.setIcon(Utils.getImageIcon("/assets/TLauncher.png"));
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    private void select(Options option) {
        // Each child of buttons is one of the two bordered wrapper panels, so the cast holds and
        // the inner loop reaches the actual buttons.
        for(Component panel : buttons.getComponents()) {
            for(Component button : ((JPanel)panel).getComponents()) {
                button.setEnabled(false);
            }
        }
        // Writing and notifying while holding the lock lets a thread blocked in selected.wait()
        // wake up and see the new option.
        synchronized (selected) {
            selected.value = option;
            selected.notifyAll();
        }
    }

    void enableButtons() {
        for(Component panel : buttons.getComponents()) {
            for(Component button : ((JPanel)panel).getComponents()) {
                button.setEnabled(true);
            }
        }
    }
}
