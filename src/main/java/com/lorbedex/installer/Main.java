/*
 * Runs the installer until it finishes without a Restart, building a fresh window each time
 * Restart is thrown. Any other failure queues an error dialog and is rethrown.
 */
package com.lorbedex.installer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Main {
    public static void main(String[] args) {
        try {
            boolean restart=true;
            do {
                try {
                    // The window is closed before the Restart handler runs, so only one Installer
                    // exists at a time.
                    try(Installer installer = new Installer(args)) {
                        installer.run();
                        restart=false;
                    }
                } catch (Restart ignore) {
                    System.out.println("Restarting...");
                    System.gc();
                }
            } while (restart);
        } catch (RuntimeException e) {
            System.gc();
            fatal(e);
            throw e;
        } catch (Exception e) {
            System.gc();
            fatal(e);
            // Checked exceptions are wrapped because main declares none.
            throw new RuntimeException(e);
        } catch (Throwable e) {
            System.gc();
            fatal(e);
            throw e;
        }
    }

    private static void fatal(Throwable e) {
        // The dialog is queued on the Swing thread while main goes on to rethrow.
        SwingUtilities.invokeLater(()->{
            JOptionPane.showMessageDialog(
                    null,
                    ResolveMessage.resolve("FATAL_ERROR_MSG",e.getClass().getName(),e.getMessage()),
                    ResolveMessage.resolve("FATAL_ERROR_TITLE"),
                    JOptionPane.ERROR_MESSAGE
            );
        });
    }
}
