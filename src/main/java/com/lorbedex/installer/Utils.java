package com.lorbedex.installer;

import javax.swing.ImageIcon;

final class Utils {

    /**
     * Loads a class-path resource as an icon. A missing resource throws, and callers log it.
     */
    static ImageIcon getImageIcon(String path) {
        return new ImageIcon(Utils.class.getResource(path));
    }
}
