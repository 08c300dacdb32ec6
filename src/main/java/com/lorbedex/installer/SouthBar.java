/*
 * Bottom bar with a back and a next button, centred with 50-pixel gaps, that other panels reuse
 * and relabel.
 */
package com.lorbedex.installer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public final class SouthBar extends JPanel {

    static final Dimension dim = new Dimension(150, 40);

    final JButton backButton = new JButton(), nextButton = new JButton();

    /**
     * Every component added here, both buttons included, gets the shared 150 by 40 preferred size.
     */
    @Override
    public Component add(Component component) {
        component.setPreferredSize(dim);
        return super.add(component);
    }

    SouthBar() {
        super(new FlowLayout(FlowLayout.CENTER, 50, 10));
        backButton.setText(ResolveMessage.resolve("BACK"));
        nextButton.setText(ResolveMessage.resolve("NEXT"));
        add(backButton);
        add(nextButton);
    }

    /**
     * Disables each child, so neither button takes further clicks.
     */
    void disableAll() {
        for(Component c : getComponents()) {
            c.setEnabled(false);
        }
    }

}
