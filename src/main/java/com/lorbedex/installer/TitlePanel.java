/*
 * Header panel with the window title in bold 20-point type on top and the given subtitle below it,
 * both centred and padded by 10 pixels.
 */
package com.lorbedex.installer;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class TitlePanel extends JPanel {

    final JLabel title = new JLabel(), subtitle = new JLabel();
    private final EmptyBorder border = new EmptyBorder(10,10,10,10);

    TitlePanel(String sub) {
        super(new BorderLayout());
        add(title, BorderLayout.NORTH);
        add(subtitle, BorderLayout.CENTER);
        // The top line is always the same resolved window title; only the subtitle differs between
        // panels.
        title.setText(ResolveMessage.resolve("WINDOW_TITLE"));
        title.setFont(new Font("SansSerif", Font.BOLD, 20));
        subtitle.setFont(new Font("Serif", Font.BOLD, 16));
        title.setHorizontalAlignment(JLabel.CENTER);
        subtitle.setHorizontalAlignment(JLabel.CENTER);
        subtitle.setText(sub);
        title.setBorder(border);
        subtitle.setBorder(border);
    }
}
